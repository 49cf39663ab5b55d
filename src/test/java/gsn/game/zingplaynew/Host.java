package gsn.game.zingplaynew;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Plays the hosts' part for the tests: Android's launch, activity results, the stand-in server. */
public class Host {
    /** Launches the manifest's launcher activity with fresh engine state. */
    public static AppActivity start() throws Exception {
        Field listeners = PluginWrapper.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        Field billing = Class.forName("gsn.game.billing.GSNGoogleBilling").getDeclaredField("_inst");
        billing.setAccessible(true);
        billing.set(null, null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(AppActivity.class, launch).setup().get();
    }

    public static void result(AppActivity activity, int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
    }

    /** Starts the stand-in server and points the settings at it. */
    public static StandInServer server(JSONArray friends, JSONArray codes) throws Exception {
        StandInServer server = new StandInServer(friends, codes);
        String url = server.start();
        System.setProperty("zalosdk.url", url);
        System.setProperty("zalo.accessTokenUrl", url + "/v2/access_token");
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The messages logged under tag: what the engine stand-in received. */
    public static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** Waits until a message under tag contains text, and returns it. */
    public static String awaitLog(final String tag, final String text) throws Exception {
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String msg : logs(tag)) {
                    if (msg.contains(text)) {
                        found[0] = msg;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
