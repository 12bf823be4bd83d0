// Stand-in for Google Play services' sign-in: the Google+ API and its default account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    /**
     * A string in this stub, unlike Play services' Api object.
     */
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.defaultAccount;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            client.defaultAccount = null;
        }
    }
}
