/*
 * Hosts the Cordova WebView and wires native helpers to it. onCreate configures the WebView,
 * installs the cookie manager, hands the activity or web view to the static plugin classes, loads
 * the start page and builds a Google API client for Plus sign-in. The static app field holds this
 * instance so plugins and static helpers can call back into it, and sendJavaScript is the common
 * route for pushing results to the page. Sign-in runs over mSignInClicked, mIntentInProgress and
 * mConnectionResult: a request marks the click, a resolvable failure launches its resolution, the
 * activity result reconnects, and onConnected fetches an OAuth token in the background.
 */
package com.meldaro.directory;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import org.apache.cordova.Config;
import org.json.JSONObject;
import org.apache.cordova.CordovaActivity;

public class Cybo extends CordovaActivity implements
	GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	
	public static LayoutChangeManager layoutManager = LayoutChangeManager.getInstance();
	/**
	 * Set in onCreate. clear_cache and the plugin callbacks go through it, so they depend on
	 * onCreate having run.
	 */
	public static Cybo app; 
	public static Context con;
	
	public static GoogleApiClient google_api;
	/**
	 * True from a sign-in request until onConnected handles it or the resolution is cancelled. It
	 * decides whether a failed connection opens the resolution UI.
	 */
	private static boolean mSignInClicked;
	/**
	 * True while a resolution activity is on screen, so further failures do not start a second
	 * one.
	 */
	private static boolean mIntentInProgress;
	/**
	 * The last connection failure that has a resolution, kept for resolveSignInError.
	 */
	private static ConnectionResult mConnectionResult;
	private static final int RC_SIGN_IN = 0;
	public static PackageManager pm;
	/**
	 * Request code for the token-recovery activity, apart from RC_SIGN_IN so its result is not
	 * taken for a sign-in.
	 */
	private static final int REQUEST_CODE_TOKEN_AUTH = 1;
	
	/*
	 * GPS observation
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	/**
	 * gps_check sets this to whether GPS or network location is on, and GPSChecker reads it.
	 */
	boolean location_enabled = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // init creates appView, which every following use of appView depends on.
        super.init();
        
        gps_check();
        
        
        this.app = this;
        WebSettings settings = appView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        /*
         * Remove internal browser cache so that the app always downloads new versions of javascript and css files
         */
        
        CookieSyncManager.createInstance(this);
        
        // Must come before any CookieJar action, since the plugin's cookie manager is null until
        // here.
        CookieJar.setCookieManager(CookieManager.getInstance());
        InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Hides a soft keyboard that was shown implicitly at start-up.
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
			    InputMethodManager.HIDE_IMPLICIT_ONLY);
			    
	    Intent startIntent = getIntent();
	    if (startIntent != null) {
	    	DeepLinkHandler.processIntent(startIntent);
	    }
        
        super.loadUrl(Config.getStartUrl());
        
        // root is the Cordova layout that holds the WebView. LayoutChangeManager measures it and
        // watches it for keyboard-driven size changes.
        layoutManager.initialize(root,this);
        pm = getPackageManager();
        con = getContext();
        
        // The cast holds because makeWebView below creates appView as a CyboWebView.
        Scroller.setWebView((CyboWebView) appView);
        // The plugin classes keep the activity in static fields set here, and their execute calls
        // depend on this having run.
        GPlusJSClient.init(this.app);
        GPSChecker.init(this.app);

        	// Initializing google plus api client
        google_api = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();
        
    }
    
    @Override
	public void onStart() {
    	super.onStart();
		// Connecting on every start lets onConnected and onConnectionFailed drive the sign-in
		// state. A failure without a pending click only stores the result.
		google_api.connect();
	}
    
    @Override
	public void onStop() {
		super.onStop();
		// Disconnects only an established connection; a client still connecting is left alone.
		if (google_api.isConnected()) {
			google_api.disconnect();
		}
	}
  
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    public void sendJavaScript(String js) {
    	appView.sendJavascript(js);	
    	
    }
       
    
    
    public static void clear_cache() {
    	// Relies on app being set in onCreate. CookieJar calls this on the UI thread.
    	Cybo.app.clearCache();
    }
    
    public static Context getCon() {
    	return con;
    }
    @Override
    protected CyboWebView makeWebView() {
    	// Cordova calls this to create appView, so the WebView used everywhere is a CyboWebView
    	// with its scroll gate.
    	return new CyboWebView(this);
    }
    
    
    /*
	 * Google plus for android callbacks+logic. 
     */
    
    public void google_sign_out() {
    	// Acts only when connected. It clears the default account, disconnects, tells the page
    	// through the google_logout document event, then connects again.
    	if (google_api.isConnected()) {
			
			Plus.AccountApi.clearDefaultAccount(google_api);
			google_api.disconnect();
			Cybo.app.sendJavascript("cordova.fireDocumentEvent('google_logout')");
			google_api.connect();
		}
	}
    

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Ignored while a resolution is already showing or when the error has no resolution.
		// Otherwise the result is kept, and its resolution is launched now only if sign-in was
		// requested.
		if (!mIntentInProgress && result.hasResolution()) {
			mConnectionResult = result;
			if (mSignInClicked) {
				resolveSignInError();
			}
		}
	}
    
    
    public void google_sign_in() {
		
		// When connected, goes straight to the token. While the client is still connecting, the
		// call does nothing.
		if (google_api.isConnected()) {
		    get_google_access_token();
		} else if (!google_api.isConnecting()) {
			mSignInClicked = true;
			// Until an onConnectionFailed has stored a resolvable result, resolveSignInError does
			// nothing, and the next failure opens the resolution.
			resolveSignInError();
		}
	}
    
	@Override
	public void onConnected(Bundle connectionHint) {
		// A token is fetched only when this connection follows a sign-in request. The flag is
		// cleared either way, so a later automatic reconnect, such as from onConnectionSuspended,
		// does not fetch again.
		if (mSignInClicked) {
			get_google_access_token();
		}
		mSignInClicked = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    // RC_SIGN_IN is the resolution started by resolveSignInError. A cancelled resolution
	    // clears the click, so the next failure is not resolved on its own. Either way the client
	    // reconnects, which ends in onConnected or in another onConnectionFailed.
	    if (requestCode == RC_SIGN_IN) {
	        
	        if (responseCode != RESULT_OK) {
	            mSignInClicked = false;
	        }

	        mIntentInProgress = false;

	        if (!google_api.isConnecting()) {
	            google_api.connect();
	        }
	    }else {
	    	// Any other request code, including REQUEST_CODE_TOKEN_AUTH, is treated as a possible
	    	// picked file whose data URI is checked below.
	    	if (intent != null) {
	    		Uri incomingURI = DeepLinkHandler.processIntent(intent);
	    	
		    	String uri_scheme = null;
		    	if (incomingURI != null) {
		    		uri_scheme = incomingURI.getScheme();
		    	}
		  
		    	if (uri_scheme != null && (uri_scheme.equals(ContentResolver.SCHEME_CONTENT) || uri_scheme.equals(ContentResolver.SCHEME_FILE))) {
		    		// content: or file: call back to the js that photo must be uploaded.
		    		this.sendJavaScript(String.format("PhotoUploadView.recieve_photo(%s);",JSONObject.quote(incomingURI.toString())));
		    	}
	    	}
	    	
	    }
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects straight away after a suspension.
		google_api.connect();
	}

	/**
	 * Launches the stored resolution as an activity for RC_SIGN_IN. If it cannot be sent, the
	 * in-progress flag is reset and the client reconnects, which again reports through the
	 * callbacks.
	 */
	private void resolveSignInError() {
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				// Set before starting, so a failure that arrives meanwhile is ignored by
				// onConnectionFailed.
				mIntentInProgress = true;
				
				startIntentSenderForResult(mConnectionResult.getResolution()
						.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				google_api.connect();
			}
		}
	}
	
	public void get_google_access_token() {
		if (google_api.isConnected()) {
			// getToken blocks, so it runs on the AsyncTask's background thread, and the result is
			// handled in onPostExecute on the UI thread.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				
				@SuppressWarnings("deprecation")
				@Override
				protected String doInBackground(Void... params) {
					try {
						// The account is the one the connected client is signed in with, and the
						// scope string asks for login and email access.
						return GoogleAuthUtil.getToken(Cybo.app , Plus.AccountApi.getAccountName(google_api) , "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.profile.emails.read");
						
					} catch (IOException transientEx) {
			
						// Errors come back as JS object-literal text containing 'error', which
						// onPostExecute uses to tell them from a token. code is 0 for I/O errors,
						// 1 for recoverable auth errors and 2 for other auth errors.
						return String.format("{error:'%s',message:'',code:0}",transientEx.toString());
					} catch (UserRecoverableAuthException e) {
						// The recovery activity uses REQUEST_CODE_TOKEN_AUTH, so its result falls
						// into the non-sign-in branch of onActivityResult.
						Cybo.this.startActivityForResult(e.getIntent(), REQUEST_CODE_TOKEN_AUTH);
					
						return String.format("{error:'%s',message:'',code:1}",e.toString()); 
					} catch (GoogleAuthException authEx) {
						return String.format("{error:'%s',message:'',code:2}",authEx.toString()); 
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				
				@Override
				protected void onPostExecute(String token) {
					// A string containing 'error' is passed as an object literal to
					// gplus.failedGettingToken. Anything else is stored in GPlusJSClient and
					// handed to gplus.setToken inside quotes.
					if (token.contains("error")) {
						Cybo.app.sendJavascript( String.format(" gplus.failedGettingToken(%s)",token));
					} else {
						if (token != null) {
							GPlusJSClient.setToken(token);
							Cybo.app.sendJavascript(String.format(" gplus.setToken('%s');gplus.login();",token));
						}
					}
					
				}
			};

			task.execute();
		}
	}
	
	void gps_check() {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		
		// getting GPS status
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// Each provider check is wrapped on its own, so an exception in one leaves that provider
		// false without skipping the other.
		try {
			 gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			
		}

		// getting network status
		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			
		}
		// Either provider is enough: for example, GPS off and network on gives true.
		location_enabled = gps_enabled || network_enabled;
	}

}
