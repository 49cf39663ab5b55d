// Stand-in for the cocos2d-x plugin framework's UserWrapper (the engine is not rebuilt here):
// logs the user plug-in results the engine receives.
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {
    public static void onActionResult(InterfaceUser adapter, int ret, String msg) {
        Log.i("UserWrapper", "onActionResult " + adapter.getClass().getSimpleName() + " " + ret + " " + msg);
    }
}
