/*
 * Returns the data URI of an intent, or null when it carries none.
 */
package com.meldaro.directory;

import android.content.Intent;
import android.net.Uri;

public class DeepLinkHandler {
	private static String TAG = "DeepLinkHandler";
	public static Uri processIntent(Intent intent) {
		return intent.getData();
	}
	
}
