package org.cocos2dx.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Device facts (model, OS version, free memory) for the game and the support tool.
 */
public class PlatformWrapper {
    public Context mContext;

    public PlatformWrapper(Context context) {
        mContext = context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Available memory in MB. */
    public long getAvailableRAM() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem / (1024L * 1024L);
    }
}
