// Stand-in for Google Play services' sign-in: a failed connection whose resolution is the sign-in
// screen, here Android's account chooser.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
    private final Context context;
    private final GoogleApiClient client;

    public ConnectionResult(Context context, GoogleApiClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * Always true in this stub; the real ConnectionResult has a resolution only for some error
     * codes.
     */
    public boolean hasResolution() {
        return true;
    }

    /**
     * The sign-in screen answers at once: handing it out takes the device's first Google account
     * as the client's default account.
     */
    public PendingIntent getResolution() {
        String[] types = {"com.google"};
        Account[] accounts = AccountManager.get(context).getAccountsByType(types[0]);
        if (accounts.length > 0) {
            client.defaultAccount = accounts[0].name;
        }
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
        return PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
    }
}
