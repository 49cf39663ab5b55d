/*
 * Sets up AppsFlyer when an activity is created. onCreate reads the "AppsFlyerKey" meta-data entry
 * from the application's manifest and registers a conversion listener whose callbacks do nothing.
 * It then starts tracking on the Application object. onResume and onPause are empty hooks.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerWrapper {
    public static void onCreate(Activity activity)
    {
        // Stays empty if the package lookup fails, and init is still called with the empty key.
        String appsFlyerKey = "";
        try {
            ApplicationInfo ai = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            appsFlyerKey = ai.metaData.getString("AppsFlyerKey");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // create the listener object
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }
            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        // init must come before startTracking so the key and listener are in place when tracking
        // begins.
        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListener);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }
    public static void onResume(Activity activity)
    {

    }

    public static void onPause(Activity activity)
    {

    }


}
