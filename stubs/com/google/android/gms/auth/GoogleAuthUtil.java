// Stand-in for Google Play services' sign-in: tokens are the ones that the device's AccountManager
// holds for the Google account and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /**
     * This stub never throws UserRecoverableAuthException, unlike Play services, which throws it
     * when the user must grant access.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(
                    new Account(accountName, "com.google"), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
            throw new GoogleAuthException("no token for " + accountName);
        }
        return token;
    }
}
