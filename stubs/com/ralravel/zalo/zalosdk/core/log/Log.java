// Stand-in for the Zalo SDK's log helper (the real SDK can't be had here): passes on to android.util.Log.
package com.ralravel.zalo.zalosdk.core.log;

public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
