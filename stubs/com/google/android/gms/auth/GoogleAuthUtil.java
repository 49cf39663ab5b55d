// Stand-in for Google Play services' GoogleAuthUtil (Play services can't be had here): OAuth tokens
// of the device's Google accounts through android.accounts.AccountManager. getToken blocks: call it
// off the main thread.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * Play services' getToken throws IllegalStateException when called on the main thread; this
     * stub makes no such check, and it always asks with notifyAuthFailure false, so no
     * notification is ever posted.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, ACCOUNT_TYPE);
        Bundle result;
        try {
            result = AccountManager.get(context)
                    .getAuthToken(account, scope, null, false, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Token request cancelled", e);
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException("Token request failed: " + e.getMessage(), e);
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        Intent intent = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        throw new GoogleAuthException("No token for " + accountName);
    }

    public static void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
