/*
 * Maps action names sent from the JavaScript side of a Cordova app onto Android intents for
 * dialing, driving directions, web pages, email, app store listings, and a check of whether any
 * app can handle each of these. For the launch actions, execute builds a URI from the first
 * argument on the calling thread, then starts the activity on Cordova's thread pool through the
 * object returned by Cybo.getCon(). The checkIntent action instead calls the static check method,
 * which queries Cybo.pm synchronously and answers through the callback.
 */
package com.meldaro.intents;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.meldaro.directory.Cybo;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class IntentFactory extends CordovaPlugin {

    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext cbcon) throws JSONException {
        // Stays true for the launch actions unless submitting the task throws; the launch actions
        // never call the callback.
        boolean pass = true;
        if (action.equals("dial")) {
            // The argument is read before the task is queued, so a missing argument throws
            // JSONException out of execute on the calling thread rather than inside the task.
            final Uri uri = Uri.parse("tel:" + args.getString(0));
            try {
                // Only exceptions thrown while queuing are caught here; anything startActivity
                // throws happens later on a pool thread, after execute has already returned true.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        Cybo.getCon().startActivity(intent);
                    }
                });
            } catch (Exception e) {
                pass = false;
            }
        } else if (action.equals("find")) {
            // The argument becomes the destination as-is, with no URL encoding, and the start
            // address is left empty.
            String url = "https://maps.google.com/?saddr=&mode=driving&daddr=" + args.getString(0);
            final Uri uri = Uri.parse(url);
            try {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Cybo.getCon().startActivity(intent);
                    }
                });
            } catch (Exception e) {
                pass = false;
            }
        } else if (action.equals("web")) {
            String url = args.getString(0);
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://" + url;
            }
            final Uri uri = Uri.parse(url);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Cybo.getCon().startActivity(intent);
                }
            });
        } else if (action.equals("email")) {
            String url = "mailto:" + args.getString(0);
            final Uri uri = Uri.parse(url);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Cybo.getCon().startActivity(intent);
                }
            });
        } else if (action.equals("market")) {
            String url = "market://details?id=" + args.getString(0);
            final Uri uri = Uri.parse(url);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The store activity is kept out of the back stack and opened as a separate
                    // document task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    Cybo.getCon().startActivity(intent);
                }
            });
        } else if (action.equals("checkIntent")) {
            String type = args.getString(0);
            if (check(type)) {
                cbcon.success();
            } else {
                // Replies with an error and also returns false, so the failure is reported through
                // both the callback and the return value.
                cbcon.error("intent not supported");
                pass = false;
            }
        } else {
            // Unknown actions return false without touching the callback.
            pass = false;
        }
        return pass;
    }

    /**
     * Builds a sample intent with the same action and URI scheme as the matching launch action and
     * reports whether at least one activity resolves it with MATCH_DEFAULT_ONLY. The sample URIs
     * never come from the caller, so a true result does not promise that a particular argument
     * will open.
     */
    public static boolean check(String type) {
        PackageManager pm = Cybo.pm;
        if (type.equals("dial")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551231234"));
            List<ResolveInfo> call_apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (!call_apps.isEmpty());
        } else if (type.equals("find")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir//1234 Main Street, PlaceTown Statelandia 98765"));
            List<ResolveInfo> nav_apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (!nav_apps.isEmpty());
        } else if (type.equals("web")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example/"));
            List<ResolveInfo> web_apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (!web_apps.isEmpty());
        } else if (type.equals("email")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:user@mail.example"));
            List<ResolveInfo> email_apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (!email_apps.isEmpty());
        } else if (type.equals("market")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.meldaro.app"));
            List<ResolveInfo> market_apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (!market_apps.isEmpty());
        } else {
            // Any type not listed above, including "checkIntent" itself, counts as unsupported.
            return false;
        }
    }

}
