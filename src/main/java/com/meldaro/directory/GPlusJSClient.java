/*
 * Cordova plugin bridging JavaScript to Cybo's Google sign-in. connect, logout and get_token call
 * into the activity set by init, and check_login reports whether the client is connected. Token
 * results reach the page later through sendJavascript, not through this callback, and setToken
 * keeps the last token for getToken.
 */
package com.meldaro.directory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GPlusJSClient extends CordovaPlugin {
	private static Cybo app;
	private static String token;
	public static void init(Cybo app) {
		GPlusJSClient.app = app;
	}
	
	public static void setToken(String t) {
		token = t;
	}
	public static String getToken() {
		return token;
	}
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext cbcon) throws JSONException {
		if (action.equals("connect")) {
			app.google_sign_in();
			cbcon.success();
			return true;
		} else if (action.equals("logout")) {
			app.google_sign_out();
			cbcon.success();
			return true;
		} else if (action.equals("get_token")) {  
			if (!Cybo.google_api.isConnected()) {
				cbcon.error("Not connected to google api");
			}
			app.get_google_access_token();
			return true;
		} else if (action.equals("check_login")) {
			
			String payload = "{logged_in:%s}"; 
			cbcon.success(Cybo.google_api.isConnected() ? String.format(payload, true) : String.format(payload, false));
			return false;
		}
		return false;
	}
}
