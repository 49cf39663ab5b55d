// Stand-in for the cocos2d-x plugin framework's PluginWrapper (the engine is not rebuilt here):
// keeps the plug-ins' listeners, runs work on the main thread and logs the events the game receives.
package org.cocos2dx.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PluginWrapper {
    private static final List<PluginListener> listeners = new ArrayList<PluginListener>();

    public static void addListener(PluginListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        listeners.remove(listener);
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void sendEvent(String key, JSONObject data) {
        Log.i("PluginWrapper", "sendEvent " + key + " " + data);
    }

    // Each dispatch walks a copy, since a listener may remove itself (IAPZalo.onDestroy).
    private static List<PluginListener> copy() {
        return new ArrayList<PluginListener>(listeners);
    }

    public static void onResume() {
        for (PluginListener l : copy()) {
            l.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener l : copy()) {
            l.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener l : copy()) {
            l.onDestroy();
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener l : copy()) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener l : copy()) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
