/*
 * Decides whether the device looks like an emulator by matching Build fields against known
 * emulator values, optionally falling back to the network operator name, and reports once through
 * a listener. It is set up fluently: with(context), then the optional setters, then detect; the
 * setters must come first because detect reads their flags. In debug mode it logs every signal
 * that matched.
 */
package org.cocos2dx.plugin.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Tells from the device's Build values (and, when asked, its telephony) whether it is an emulator.
 */
public class EmulatorCheck {
    private static final String TAG = "EmulatorCheck";

    public interface OnEmulatorCheckListener {
        void onResult(boolean isEmulator);
    }

    private final Context mContext;
    private boolean checkTelephony = false;
    private boolean isDebug = false;

    private EmulatorCheck(Context context) {
        mContext = context;
    }

    public static EmulatorCheck with(Context context) {
        return new EmulatorCheck(context);
    }

    public EmulatorCheck setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorCheck setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public void detect(OnEmulatorCheckListener listener) {
        boolean isEmulator = checkBuild();
        // Telephony is consulted only when setCheckTelephony(true) was called and no Build value
        // matched.
        if (!isEmulator && checkTelephony) {
            isEmulator = checkOperator();
        }
        log("emulator: " + isEmulator);
        // A null listener is allowed: the result is still computed and logged, then dropped.
        if (listener != null) {
            listener.onResult(isEmulator);
        }
    }

    private boolean checkBuild() {
        String fingerprint = value(Build.FINGERPRINT);
        String model = value(Build.MODEL);
        String product = value(Build.PRODUCT);
        String hardware = value(Build.HARDWARE);
        // Every test runs, with no stop at the first hit, so the debug log names all matching
        // fields; one match is enough for true.
        boolean result = false;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            log("fingerprint " + fingerprint);
            result = true;
        }
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")) {
            log("model " + model);
            result = true;
        }
        if (value(Build.MANUFACTURER).contains("Genymotion")) {
            log("manufacturer " + Build.MANUFACTURER);
            result = true;
        }
        // Brand and device must both start with "generic"; either one alone does not count.
        if (value(Build.BRAND).startsWith("generic") && value(Build.DEVICE).startsWith("generic")) {
            log("brand/device " + Build.BRAND + "/" + Build.DEVICE);
            result = true;
        }
        // Product and hardware need exact equality, so "sdk_x86" matches but "sdk_arm64" does not.
        if (product.equals("google_sdk") || product.equals("sdk") || product.equals("sdk_x86") || product.equals("vbox86p")) {
            log("product " + product);
            result = true;
        }
        if (hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.equals("vbox86")) {
            log("hardware " + hardware);
            result = true;
        }
        return result;
    }

    private boolean checkOperator() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, this test reports no emulator.
        if (tm == null) {
            return false;
        }
        String operator = tm.getNetworkOperatorName();
        // The match is exact and case-sensitive; a null operator name gives false because equals
        // is called on the constant.
        boolean result = "Android".equals(operator);
        if (result) {
            log("network operator " + operator);
        }
        return result;
    }

    private static String value(String s) {
        // Null Build fields become empty strings so the string calls above cannot throw.
        return s == null ? "" : s;
    }

    private void log(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }
}
