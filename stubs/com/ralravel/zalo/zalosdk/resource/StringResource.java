// Stand-in for the Zalo SDK's StringResource (the real SDK can't be had here): server URLs under a
// base taken from the System property "zalosdk.url" (default http://localhost:8080), and parameter names.
package com.ralravel.zalo.zalosdk.resource;

public class StringResource {

    public static String getURL(String name) {
        return System.getProperty("zalosdk.url", "http://localhost:8080") + "/" + name;
    }

    public static String getString(String key) {
        if ("OAuthCodeParam".equals(key)) {
            return "code";
        }
        return null;
    }
}
