/*
 * Exposes the WebView's cookie store to JavaScript as a Cordova plugin. execute dispatches on the
 * action name to read, set, test or clear cookies, and to clear the app cache. All cookie work
 * goes through the static CookieManager cm, which Cybo.onCreate installs through setCookieManager
 * before the start page loads. Until then cm is null, and each action that uses it catches the
 * resulting exception and reports it as an error. Results go back as success or error strings on
 * the CallbackContext, some of them JSON-shaped text built with String.format.
 */
package com.meldaro.directory;

import android.util.Log;
import android.webkit.CookieManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin for reading, setting and clearing WebView cookies.
 */
public class CookieJar extends CordovaPlugin {
	String TAG = "CookieJar";
	private static CookieManager cm;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext cbcon) throws JSONException {
		// Returning false tells Cordova the action is not handled, so a get_cookie call gets no
		// cookie back.
		if (action.equals("get_cookie")) {
			return false;
		} else if (action.equals("has_cybo_cookie")) {
			String cookie_name = args.getString(0);
			
			try {
				
				if (BuildConfig.DEBUG) {
					Log.d(TAG,cm.getCookie("https://directory.example"));
				}
				// hasCookies and the substring test on name plus '=' reject quickly. A substring
				// hit can also come from a longer name that ends the same way, so the loop below
				// compares whole names. Example: for cookie_name 'sid', the text 'xsid=1' passes
				// here, fails the loop's equals check and ends in FAIL.
				if (cm.hasCookies() && cm.getCookie("https://directory.example").contains(cookie_name + "=")) {
					// The cookies come back as one 'a=1; b=2' string, so splitting on '; ' yields
					// one name=value pair per element.
					String[] cookies = cm.getCookie("https://directory.example").split("; ");
					String cookie;
					for (int i = 0; i < cookies.length; i++) {
						cookie = cookies[i];
						String name = cookie.split("=")[0];
						// The value is the text between the first and second '='; it may be empty.
						String value = cookie.split("=", -1)[1];
						if (name.equals(cookie_name)) {
							// The reply is JSON text such as {"status":"SUCCESS","sid":"abc"}.
							cbcon.success(String.format("{\"status\":\"SUCCESS\",\"%s\":\"%s\"}", name,value));
							return true;
						}
					}
					cbcon.error("{\"status\":\"FAIL\"}");
				} else {
					// When there are no cookies, or the name appears nowhere, the error message is
					// empty, unlike the FAIL payload above.
					cbcon.error("");
				}
				
			
			} catch (NullPointerException e) {
				cbcon.error(e.toString());
			}
			return true;
		} else if (action.equals("clear_sessions")) {
			try {
				// Only session cookies, the ones without an expiry, are dropped; persistent
				// cookies stay.
				cm.removeSessionCookie();
				cbcon.success();
			} catch (Exception e) {
				cbcon.error(e.toString());
			}
			return true;
		} else if (action.equals("clear_all_cookies")) {
			try {
				cm.removeAllCookie();
				cbcon.success();
			} catch (Exception e) {
				cbcon.error(e.toString());
			}
			return true;
		} else if (action.equals("set_cookie")) {
			String domain = args.getString(0);
			String cookie_str = args.getString(1);
			try {
					// The domain argument is used as the URL the cookie is stored for. cookie_str
					// is passed through unchanged and echoed back on success.
					cm.setCookie(domain, cookie_str);
					cbcon.success(cookie_str);
			} catch (NullPointerException e) {
				cbcon.error(e.toString());
			}
			return true;
		} else if (action.equals("has_cookie")) {
			String domain = args.getString(0);
			String cookie_name = args.getString(1);
			try {
					// When the domain has no cookies, getCookie returns null and the split throws;
					// the catch turns that into an error.
					String[] cookies = cm.getCookie(domain).split("; ");
					String cookie;
					for (int i = 0; i < cookies.length; i++) {
						cookie = cookies[i];
						String name = cookie.split("=")[0];
						String value = cookie.split("=", -1)[1];
						if (name.equals(cookie_name)) {
							// Unlike has_cybo_cookie, this action returns only the bare value.
							cbcon.success(value);
							return true;
						}
					}
					cbcon.error("cookie not found");
			} catch (NullPointerException e) {
				cbcon.error(e.toString());
			}
			return true;
		} else if (action.equals("clear_cache")) {
			try {
				// Clearing the cache touches the WebView, so the work is posted to the UI thread,
				// and success is sent from there after the clear.
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Cybo.clear_cache();
						cbcon.success();
					}
			    });
			} catch (Exception e) {
				cbcon.error(e.toString());
			}
			return true;
			
		} 
			
		
		return false;
	}

	public static String get_cookies() {
		return cm.getCookie("https://directory.example");
	}
	/**
	 * Called from Cybo.onCreate. It also purges expired cookies at that moment, so later lookups
	 * do not see them.
	 */
	public static void setCookieManager(CookieManager cookieManager) {
		cm = cookieManager;
		cm.removeExpiredCookie();
	}
}
