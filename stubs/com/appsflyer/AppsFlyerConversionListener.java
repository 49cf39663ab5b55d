// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (the attribution service is not
// served here): the conversion and attribution callbacks an app registers.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
