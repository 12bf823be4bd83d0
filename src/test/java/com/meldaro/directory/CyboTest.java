/*
 * Drives the Cybo activity under Robolectric the way its page would: each test sends calls through
 * the web view's prompt handler and reads back the text that the bridge returns. start builds the
 * activity, starts the page and keeps the bridge secret. exec wraps one plugin call, and page
 * collects what later polls deliver, so results that come after a callback or a screen change can
 * be checked too. Google sign-in goes through GoogleApiClient and GoogleAuthUtil, which here read
 * accounts and tokens from the shadow AccountManager, so signIn seeds that account before
 * connecting. Answers are Cordova's encoded messages: S or F, a keep-callback digit, the status
 * number, the callback id, then the payload.
 */
package com.meldaro.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Each job from Cybo's start, the page's calls sent the way cordova.js sends them: through the
 * prompt bridge into Cordova's plugin manager, by the names that config.xml registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CyboTest {
    /**
     * The page's address: onPageStarted and every prompt claim to come from it, and the cookie
     * tests store and read cookies under it.
     */
    private static final String SITE = "https://directory.example/";
    /**
     * Must be the exact scope string that the sign-in code asks for, since GoogleAuthUtil.getToken
     * looks tokens up in AccountManager by account and scope.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.profile.emails.read";
    private Cybo cybo;
    private CyboWebView view;
    /**
     * Bridge secret returned by gap_init; every later gap and gap_poll prompt has to carry it.
     */
    private String secret;

    @Before
    public void start() {
        cybo = Robolectric.buildActivity(Cybo.class).setup().get();
        // The activity gives its CyboWebView the id 100.
        view = cybo.findViewById(100);
        // The page starts loading and cordova.js opens the bridge in polling mode.
        view.getWebViewClient().onPageStarted(view, SITE, null);
        secret = prompt("", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        final String[] answer = new String[1];
        // The receiver fires when the handler confirms the prompt; if it never confirms, answer[0]
        // stays null and prompt returns null.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        view.getWebChromeClient().onJsPrompt(view, SITE, message, defaultValue, result);
        return answer[0];
    }

    /** The page's exec call; returns the answer that comes back at once, without its length. */
    private String exec(String service, String action, String args) {
        // The callback id is the service name plus 1, which is why answers read like "S01
        // CookieJar1 s...". The arguments JSON travels as the prompt message.
        String answer = prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + "1\"]");
        // Strips the leading length: "18 S01 CookieJar1 sOK" gives "S01 CookieJar1 sOK". An empty
        // answer has no space, so indexOf gives -1 and the empty string comes back, meaning no
        // result was ready at once.
        return answer == null ? null : answer.substring(answer.indexOf(' ') + 1);
    }

    /** What the page's polls get, until they hold the awaited text or five seconds pass. */
    private String page(String awaited) throws InterruptedException {
        String got = "";
        // 250 rounds of 20 ms bound the wait at about five seconds.
        for (int i = 0; i < 250; i++) {
            // Runs pending main-thread work first, so messages queued from posted handlers are in
            // place for this poll.
            shadowOf(Looper.getMainLooper()).idle();
            got += prompt("", "gap_poll:" + secret);
            // An empty awaited text matches at once, so page("") does exactly one idle and one
            // poll.
            if (got.contains(awaited)) {
                break;
            }
            Thread.sleep(20);
        }
        return got;
    }

    private Intent started() throws InterruptedException {
        Intent intent = null;
        // Waits up to about five seconds (250 tries of 20 ms), because the activity may be started
        // after exec has already returned.
        for (int i = 0; i < 250 && intent == null; i++) {
            Thread.sleep(20);
            intent = shadowOf(cybo).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void startLoadsTheDirectoryInACyboWebViewWithEveryPlugin() {
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(SITE, shadowOf(view).getLastLoadedUrl());
        CookieManager.getInstance().setCookie(SITE, "sid=abc");
        // get_cookies reports the cookie just set for SITE, so it reads the same CookieManager as
        // the view.
        assertEquals("sid=abc", CookieJar.get_cookies());
        // These names must match the ones that the plugin manager registered; a missing one names
        // itself in the failure message.
        for (String name : new String[] {"CookieJar", "Scroller", "GPSChecker", "GPlusJSClient", "IntentFactory"}) {
            assertNotNull(name, view.pluginManager.getPlugin(name));
        }
    }

    @Test
    public void setCookieStoresItInTheWebViewsCookieManager() {
        // S01 is success, no kept callback, status 1 (OK); the s marks a string payload, here
        // "sid=abc".
        assertEquals("S01 CookieJar1 ssid=abc", exec("CookieJar", "set_cookie", "[\"" + SITE + "\",\"sid=abc\"]"));
        assertEquals("sid=abc", CookieManager.getInstance().getCookie(SITE));
    }

    @Test
    public void hasCyboCookieMatchesExactNamesOnly() {
        CookieManager.getInstance().setCookie(SITE, "empty=");
        CookieManager.getInstance().setCookie(SITE, "sid=abc");
        CookieManager.getInstance().setCookie(SITE, "xuser=1");
        // Names are matched whole: "sid" succeeds with its value, "nope" fails with status 9 and
        // an empty message, and "user", found only inside "xuser", fails with a FAIL object
        // instead.
        assertEquals("S01 CookieJar1 s{\"status\":\"SUCCESS\",\"sid\":\"abc\"}", exec("CookieJar", "has_cybo_cookie", "[\"sid\"]"));
        assertEquals("F09 CookieJar1 s", exec("CookieJar", "has_cybo_cookie", "[\"nope\"]"));
        assertEquals("F09 CookieJar1 s{\"status\":\"FAIL\"}", exec("CookieJar", "has_cybo_cookie", "[\"user\"]"));
    }

    @Test
    public void hasCookieFindsEachOfASitesCookies() {
        exec("CookieJar", "set_cookie", "[\"https://directory.example\",\"empty=\"]");
        exec("CookieJar", "set_cookie", "[\"https://directory.example\",\"sid=abc\"]");
        exec("CookieJar", "set_cookie", "[\"https://directory.example\",\"user=bob\"]");
        // has_cookie returns only the value; the valueless "empty=" cookie doesn't disturb the
        // lookups, and a name with no cookie fails with "cookie not found".
        assertEquals("S01 CookieJar1 sabc", exec("CookieJar", "has_cookie", "[\"https://directory.example\",\"sid\"]"));
        assertEquals("S01 CookieJar1 sbob", exec("CookieJar", "has_cookie", "[\"https://directory.example\",\"user\"]"));
        assertEquals("F09 CookieJar1 scookie not found", exec("CookieJar", "has_cookie", "[\"https://directory.example\",\"age\"]"));
    }

    @Test
    public void clearSessionsThenClearAllCookies() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE, "session=1");
        // Only the cookie with an Expires date outlives clear_sessions; the other is a session
        // cookie.
        cookies.setCookie(SITE, "kept=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        assertEquals("S01 CookieJar1 sOK", exec("CookieJar", "clear_sessions", "[]"));
        assertEquals("kept=2", cookies.getCookie(SITE));
        assertEquals("S01 CookieJar1 sOK", exec("CookieJar", "clear_all_cookies", "[]"));
        assertFalse(cookies.hasCookies());
    }

    @Test
    public void clearCacheClearsTheWebViewsCache() {
        assertEquals("S01 CookieJar1 sOK", exec("CookieJar", "clear_cache", "[]"));
        assertTrue(shadowOf(view).wasClearCacheCalled());
    }

    @Test
    public void scrollToMovesThePageWhileOtherScrollsStayDropped() {
        // scrollTo answers nothing at once but moves the view; a direct scrollTo on the view
        // afterwards is ignored, and a call without arguments fails with status 7, invalid action.
        assertEquals("", exec("Scroller", "scrollTo", "[0,120]"));
        assertEquals(120, view.getScrollY());
        view.scrollTo(0, 10);
        assertEquals(120, view.getScrollY());
        assertEquals("F07 Scroller1 sInvalid action", exec("Scroller", "scrollTo", "[]"));
    }

    @Test
    public void checkLocationServicesReadsGpsAndNetworkProviders() {
        LocationManager locations = (LocationManager) cybo.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either provider is enabled: both off gives "false", and the
        // network provider alone gives "true".
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("S01 GPSChecker1 s{\"status\":\"false\"}", exec("GPSChecker", "checkLocationServices", "[]"));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("S01 GPSChecker1 s{\"status\":\"true\"}", exec("GPSChecker", "checkLocationServices", "[]"));
    }

    /** The device holds a Google account (and a token, when given); the page connects, and the sign-in screen answers OK. */
    private void signIn(String token) {
        // The type com.google is the one that the sign-in classes look up.
        Account account = new Account("ann@mail.example", "com.google");
        shadowOf(AccountManager.get(cybo)).addAccount(account);
        if (token != null) {
            // Stored under SCOPE so that GoogleAuthUtil.getToken can return it; with no token
            // stored it throws GoogleAuthException.
            AccountManager.get(cybo).setAuthToken(account, SCOPE, token);
        }
        // With no default account yet, GoogleApiClient fails to connect and its resolution is
        // launched as an intent sender with request code 0.
        assertEquals("S01 GPlusJSClient1 sOK", exec("GPlusJSClient", "connect", "[]"));
        assertEquals(0, shadowOf(cybo).getLastIntentSenderRequest().requestCode);
        // getResolution has already made the device's account the default, so a connect made after
        // this result succeeds.
        shadowOf(cybo).callOnActivityResult(0, Activity.RESULT_OK, null);
    }

    @Test
    public void connectSignsInAndHandsTheTokenToThePage() throws Exception {
        signIn("TOKEN");
        // The token reaches the page later, as JavaScript delivered through polls.
        assertTrue(page("login").contains("gplus.setToken('TOKEN');gplus.login();"));
    }

    @Test
    public void getTokenNeedsAConnectionAndReportsAMissingToken() throws Exception {
        // Before any sign-in, get_token fails at once with status 9.
        assertEquals("F09 GPlusJSClient1 sNot connected to google api", exec("GPlusJSClient", "get_token", "[]"));
        signIn(null);
        // Signed in but with no token stored, so the page is told that getting the token failed.
        assertTrue(page("failedGettingToken").contains("gplus.failedGettingToken({error:"));
        AccountManager.get(cybo).setAuthToken(new Account("ann@mail.example", "com.google"), SCOPE, "TOKEN2");
        // Once a token exists, get_token answers nothing at once and the token arrives through a
        // poll.
        assertEquals("", exec("GPlusJSClient", "get_token", "[]"));
        assertTrue(page("login").contains("gplus.setToken('TOKEN2');"));
    }

    @Test
    public void checkLoginTellsWhetherSignedIn() throws Exception {
        assertEquals("S01 GPlusJSClient1 s{logged_in:false}", exec("GPlusJSClient", "check_login", "[]"));
        signIn("TOKEN");
        assertEquals("S01 GPlusJSClient1 s{logged_in:true}", exec("GPlusJSClient", "check_login", "[]"));
    }

    @Test
    public void logoutSignsOutAndTellsThePage() throws Exception {
        signIn("TOKEN");
        page("login");
        String answer = exec("GPlusJSClient", "logout", "[]");
        // The answer holds two messages, a JavaScript event first and then the plugin result; exec
        // strips only the first length, so the result sits at the end behind its own length.
        assertTrue(answer.startsWith("Jcordova.fireDocumentEvent('google_logout')"));
        assertTrue(answer.endsWith("S01 GPlusJSClient1 sOK"));
        assertEquals("S01 GPlusJSClient1 s{logged_in:false}", exec("GPlusJSClient", "check_login", "[]"));
    }

    @Test
    public void intentFactoryStartsTheMatchingIntents() throws Exception {
        String[][] cases = {
            {"dial", "555 1234", Intent.ACTION_DIAL, "tel:555 1234"},
            {"find", "Main St", Intent.ACTION_VIEW, "https://maps.google.com/?saddr=&mode=driving&daddr=Main St"},
            {"web", "site.example", Intent.ACTION_VIEW, "http://site.example"},
            {"web", "https://site.example", Intent.ACTION_VIEW, "https://site.example"},
            {"email", "ann@mail.example", Intent.ACTION_VIEW, "mailto:ann@mail.example"},
            {"market", "com.meldaro.app", Intent.ACTION_VIEW, "market://details?id=com.meldaro.app"},
        };
        for (String[] c : cases) {
            assertEquals("", exec("IntentFactory", c[0], "[\"" + c[1] + "\"]"));
            Intent intent = started();
            assertEquals(c[2], intent.getAction());
            assertEquals(Uri.parse(c[3]), intent.getData());
        }
    }

    @Test
    public void checkIntentAsksThePackageManager() {
        // With no activity for an https VIEW, web is unsupported; once a browser with that filter
        // is registered it answers OK, while fax stays unsupported.
        assertEquals("F09 IntentFactory1 sintent not supported", exec("IntentFactory", "checkIntent", "[\"web\"]"));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(cybo.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(cybo.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertEquals("S01 IntentFactory1 sOK", exec("IntentFactory", "checkIntent", "[\"web\"]"));
        assertEquals("F09 IntentFactory1 sintent not supported", exec("IntentFactory", "checkIntent", "[\"fax\"]"));
    }

    private void setDisplayHeight(int height) {
        // Changes the default display's height and lays out the view's parent again, so that the
        // visible frame is measured anew.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        ((View) view.getParent()).requestLayout();
    }

    @Test
    public void keyboardEventsFollowTheVisibleFrame() throws Exception {
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // One poll first drains whatever start queued, so later polls hold only keyboard events.
        page("");
        setDisplayHeight(height - 100);
        // A 100-pixel shrink raises no event.
        assertEquals("", page(""));
        setDisplayHeight(height - 300);
        // size is the change from the last frame seen: height-100 to height-300 gives 200, and
        // back to full height gives 300.
        assertTrue(page("").contains("cordova.fireDocumentEvent('cybo_showkeyboard', {size:200, edge:\"bottom\"});"));
        setDisplayHeight(height);
        assertTrue(page("").contains("cordova.fireDocumentEvent('cybo_hidekeyboard', {size:300, edge:\"bottom\"});"));
    }

    @Test
    public void pickedPhotoReachesThePage() throws Exception {
        // Request code 5 carries a picked photo; a content URI is passed to the page.
        shadowOf(cybo).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        // JSONObject.quote writes the URI as a JS string literal, with its slashes escaped.
        assertTrue(page("").contains("PhotoUploadView.recieve_photo(\"content:\\/\\/media\\/images\\/7\");"));
        // An https URI and a missing intent both leave the page with nothing.
        shadowOf(cybo).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://site.example/a.jpg")));
        shadowOf(cybo).callOnActivityResult(5, Activity.RESULT_OK, null);
        assertEquals("", page(""));
    }
}
