package com.meldaro.directory;

import android.content.Intent;
import android.net.Uri;

public class DeepLinkHandler {
	private static String TAG = "DeepLinkHandler";
	/**
	 * Returns the intent's data URI, or null when there is none. The intent itself must not be
	 * null.
	 */
	public static Uri processIntent(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		final boolean isExternal = Intent.ACTION_GET_CONTENT.equals(intent.getAction());
		String scheme = null;
		String host = null;
		String path = null;
		if (data != null) {
			 host = data.getHost();
			 path = data.getPath();
			 scheme = data.getScheme();
			
		} else {
			data = null;
			
		}
		
		return data;
	}
	
}
