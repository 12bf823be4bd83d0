/*
 * Cordova plugin that answers checkLocationServices by rerunning Cybo.gps_check and returning
 * {"status":"true"} or {"status":"false"}. init must run first, from Cybo.onCreate.
 */
package com.meldaro.directory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GPSChecker extends CordovaPlugin {
	private static Cybo app;
	
	public static void init(Cybo app) {
		GPSChecker.app = app;
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext cbcon) throws JSONException {
		if (action.equals("checkLocationServices")) {
			app.gps_check();
			cbcon.success(String.format("{\"status\":\"%b\"}",app.location_enabled));
			return true;
		}
		return false;
	}
}
