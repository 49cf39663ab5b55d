/*
 * Launcher activity that forwards its lifecycle, its activity results and its permission answers
 * to the plug-in classes through static calls. onCreate publishes the activity in instance, reads
 * GOOGLE_IAP_CODE from the manifest meta-data and hands the saved state to GoogleWrapper. Each
 * activity result goes first to PluginWrapper and then to GSNGoogleBilling. Each permission answer
 * goes to PluginWrapper.
 */
package gsn.game.zingplaynew;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ralravel.zalo.zalosdk.service.AppLifeCycleMonitorService;

import gsn.game.billing.GSNGoogleBilling;

import org.cocos2dx.plugin.AppsFlyerWrapper;
import org.cocos2dx.plugin.GoogleWrapper;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's launcher activity: hands the activity's lifecycle, results and permission answers on
 * to the plug-ins.
 */
public class AppActivity extends Activity {
    /**
     * Set in each onCreate and not cleared in onDestroy, so it holds the most recently created
     * activity.
     */
    public static AppActivity instance;
    /** The store's licence key for IabHelper, from the manifest meta-data of the same name. */
    public String GOOGLE_IAP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // An absent key gives ""; a missing application info is logged and also leaves "".
            GOOGLE_IAP_CODE = ai.metaData.getString("GOOGLE_IAP_CODE", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppActivity", "no application info", e);
        }
        // Registered on the Application, so it receives the lifecycle of every activity, not only
        // this one.
        getApplication().registerActivityLifecycleCallbacks(AppLifeCycleMonitorService.Instance);
        GoogleWrapper.savedInstanceState = savedInstanceState;
        AppsFlyerWrapper.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
        AppsFlyerWrapper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
        AppsFlyerWrapper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The plug-ins and billing are shut down before super.onDestroy.
        PluginWrapper.onDestroy();
        GSNGoogleBilling.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        GSNGoogleBilling.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GoogleWrapper.onSaveInstanceState(outState);
    }
}
