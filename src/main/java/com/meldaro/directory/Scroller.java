/*
 * Cordova plugin that forwards scrollTo(x, y) from JavaScript to the CyboWebView set by
 * Cybo.onCreate. This is the path that opens that view's scroll gate.
 */
package com.meldaro.directory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Scroller extends CordovaPlugin {
	static CyboWebView webview;
	
	@Override 
	public boolean execute(String action, JSONArray args,
			CallbackContext con) throws JSONException {
		if (action.equals("scrollTo")) {
			try {
				
				webview.cyboScrollTo(args.getInt(0), args.getInt(1));
				return true;
			} catch (Exception e) {
				// Any failure, such as a missing argument or no web view set yet, shows up only as
				// a false return.
				return false;
			}
		}
		return false;
	}
	
	public static void setWebView(CyboWebView view) {
		webview = view;
	}
}
