// Stand-in for the Zalo SDK's OAuthCompleteListener (the real SDK can't be had here): the login
// callbacks, which only log unless overridden.
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.util.Log;

public class OAuthCompleteListener {
    private static final String TAG = "OAuthCompleteListener";

    public void onAuthenError(int errorCode, String message) {
        Log.i(TAG, "onAuthenError: " + errorCode + ", " + message);
    }

    public void onGetOAuthComplete(OauthResponse response) {
        Log.i(TAG, "onGetOAuthComplete: " + response);
    }

    public void onZaloNotInstalled(Context context) {
        Log.i(TAG, "onZaloNotInstalled");
    }

    public void onZaloOutOfDate(Context context) {
        Log.i(TAG, "onZaloOutOfDate");
    }

    public void onRequestAccountProtect(int errorCode, String message) {
        Log.i(TAG, "onRequestAccountProtect: " + errorCode + ", " + message);
    }
}
