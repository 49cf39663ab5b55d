/*
 * Maps payment statuses, method names and method indexes onto the Zalo SDK's types, and reads the
 * app id from the manifest. Each lookup logs and returns a sentinel (-1, null or 0) instead of
 * throwing, so callers must check for it.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper;

/**
 * Conversions between IAPZalo's inputs and the Zalo SDK's payment types.
 */
public class ZaloHelper {
    private static final String TAG = "ZaloHelper";

    /** 1 for success, 0 while processing, -1 for failure or no status. */
    public static int getPaymentStatus(ZaloPaymentWraper.Status status) {
        if (status == ZaloPaymentWraper.Status.SUCCESS) {
            return 1;
        }
        if (status == ZaloPaymentWraper.Status.PROCESSING) {
            return 0;
        }
        return -1;
    }

    public static PaymentMethodType getZaloPaymentMethodByName(String name) {
        try {
            // valueOf needs the exact constant name, so a null or unmatched name throws, is caught
            // below and gives null.
            return PaymentMethodType.valueOf(name);
        } catch (Exception e) {
            Log.w(TAG, "unknown payment method: " + name);
            return null;
        }
    }

    public static PaymentMethodType getZaloPaymentMethod(int index) {
        PaymentMethodType[] methods = PaymentMethodType.values();
        // Indexes follow the enum's declaration order; out-of-range values such as -1 or
        // values().length give null.
        if (index < 0 || index >= methods.length) {
            Log.w(TAG, "unknown payment method index: " + index);
            return null;
        }
        return methods[index];
    }

    /** The app id from the manifest's application meta-data "ZaloAppID", 0 when missing or invalid. */
    public static long getZaloAppId(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The value is trimmed before parsing. A missing bundle, a missing key (String.valueOf
            // turns it into "null") or a non-numeric value all throw here and fall through to 0.
            return Long.parseLong(String.valueOf(metaData.get("ZaloAppID")).trim());
        } catch (Exception e) {
            Log.w(TAG, "no valid ZaloAppID meta-data: " + e);
            return 0;
        }
    }
}
