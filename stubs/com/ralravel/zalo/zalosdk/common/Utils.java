// Stand-in for the Zalo SDK's common Utils (the real SDK can't be had here): the device time zone
// as the servers expect it.
package com.ralravel.zalo.zalosdk.common;

import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static String getTimeZoneString() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
