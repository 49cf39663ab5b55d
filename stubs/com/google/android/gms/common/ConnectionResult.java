// Stand-in for Google Play services' ConnectionResult (Play services can't be had here): why a
// GoogleApiClient did not connect, and the screen (resolution) that can fix it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;
    private final Runnable mOnResolutionStarted;

    /** onResolutionStarted: run once the resolution is started (the stand-in client's account pick). */
    public ConnectionResult(int errorCode, PendingIntent resolution, Runnable onResolutionStarted) {
        mErrorCode = errorCode;
        mResolution = resolution;
        mOnResolutionStarted = onResolutionStarted;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
            mOnResolutionStarted.run();
        }
    }
}
