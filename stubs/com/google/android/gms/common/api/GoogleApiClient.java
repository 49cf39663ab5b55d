// Stand-in for Google Play services' GoogleApiClient (Play services can't be had here): signs in
// with the device's Google account through android.accounts.AccountManager. connect() reports on
// the main looper: onConnected with the first Google account, or, when the device has none or the
// account was cleared, a SIGN_IN_REQUIRED failure whose resolution is the system account chooser
// (once it is started, the next connect takes the first account again). As in Play services,
// connect() does nothing while the client is connected.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.Set;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Account mAccount;
    private volatile boolean mConnected;
    private volatile boolean mAccountCleared;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = getAccountManager().getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0 && !mAccountCleared) {
                    if (mAccount == null || !contains(accounts, mAccount)) {
                        mAccount = accounts[0];
                    }
                    mConnected = true;
                    if (mCallbacks != null) {
                        mCallbacks.onConnected(null);
                    }
                } else {
                    mAccount = null;
                    mConnected = false;
                    if (mFailedListener != null) {
                        Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                                new String[]{ACCOUNT_TYPE}, null, null, null, null);
                        PendingIntent resolution = PendingIntent.getActivity(mContext, 0, chooser,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        mFailedListener.onConnectionFailed(new ConnectionResult(
                                ConnectionResult.SIGN_IN_REQUIRED, resolution, new Runnable() {
                                    @Override
                                    public void run() {
                                        mAccountCleared = false;
                                    }
                                }));
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        mConnected = false;
    }

    public void clearDefaultAccountAndReconnect() {
        mAccount = null;
        mAccountCleared = true;
        reconnect();
    }

    /** The signed-in account, for the Plus stand-in; IllegalStateException when not connected. */
    public Account getAccount() {
        Account account = mAccount;
        if (!mConnected || account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return account;
    }

    /** The device's account manager the client signs in through, for the Plus stand-in. */
    public AccountManager getAccountManager() {
        return AccountManager.get(mContext);
    }

    private static boolean contains(Account[] accounts, Account account) {
        for (Account a : accounts) {
            if (a.equals(account)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /** The stand-in signs in the same way whatever API is added. */
        public Builder addApi(Api api) {
            return this;
        }

        /** The stand-in signs in the same way whatever scope is added; tokens are asked per scope. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet);

        boolean onUploadServerAuthCode(String serverAuthCode, String idToken);

        class CheckResult {
            private final boolean mAuthRequired;
            private final Set<Scope> mScopes;

            private CheckResult(boolean authRequired, Set<Scope> scopes) {
                mAuthRequired = authRequired;
                mScopes = scopes;
            }

            public static CheckResult newAuthRequiredResult(Set<Scope> requiredScopes) {
                return new CheckResult(true, requiredScopes);
            }

            public static CheckResult newAuthNotRequiredResult() {
                return new CheckResult(false, null);
            }
        }
    }
}
