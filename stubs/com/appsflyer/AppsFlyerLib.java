// Stand-in for the AppsFlyer SDK's AppsFlyerLib (the attribution service is not served here): what
// the service would have received is logged with tag "AppsFlyerLib".
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String mDevKey;
    private AppsFlyerConversionListener mConversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener) {
        mDevKey = devKey;
        mConversionListener = conversionListener;
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking key=" + mDevKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
