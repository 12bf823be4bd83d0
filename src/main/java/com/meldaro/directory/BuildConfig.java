package com.meldaro.directory;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
