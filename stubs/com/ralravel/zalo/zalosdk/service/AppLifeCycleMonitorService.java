// Stand-in for the Zalo SDK's AppLifeCycleMonitorService (the real SDK can't be had here): tracks
// the resumed activity and whether it is showing.
package com.ralravel.zalo.zalosdk.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public enum AppLifeCycleMonitorService implements Application.ActivityLifecycleCallbacks {
    Instance;

    private WeakReference<Activity> weakActivity;
    private boolean show;

    public WeakReference<Activity> getWeakActivity() {
        return weakActivity;
    }

    public boolean isShow() {
        return show;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
        show = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        show = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (weakActivity != null && weakActivity.get() == activity) {
            weakActivity = null;
            show = false;
        }
    }
}
