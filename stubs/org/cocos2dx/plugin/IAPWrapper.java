// Stand-in for the cocos2d-x plugin framework's IAPWrapper (the engine is not rebuilt here):
// logs the payment results the engine receives.
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {
    public static void onPayResult(InterfaceIAP adapter, int ret, String msg) {
        Log.i("IAPWrapper", "onPayResult " + adapter.getClass().getSimpleName() + " " + ret + " " + msg);
    }
}
