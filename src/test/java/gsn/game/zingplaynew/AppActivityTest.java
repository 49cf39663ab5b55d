/*
 * Checks that launching AppActivity makes it the static instance and starts AppsFlyer tracking
 * first. It also checks that activity results and permission results reach a PluginWrapper
 * listener with their arguments unchanged.
 */
package gsn.game.zingplaynew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsLifecycleResultsAndPermissionsToPlugins() throws Exception {
        AppActivity activity = Host.start();
        assertSame(activity, AppActivity.instance);
        // AppsFlyerLib's log records the SDK calls, and the tracking start comes first.
        assertTrue(Host.logs("AppsFlyerLib").get(0).contains("startTracking"));

        final List<String> seen = new ArrayList<String>();
        // Host.start cleared the listeners and setup finished before this recorder was added. No
        // resume, pause or destroy happens afterwards, so the first two entries are the result and
        // the permission.
        PluginWrapper.addListener(new PluginListener() {
            public void onResume() { seen.add("resume"); }
            public void onPause() { seen.add("pause"); }
            public void onDestroy() { seen.add("destroy"); }
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("k"));
                return true;
            }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                seen.add("permission " + requestCode + " " + permissions[0] + " " + grantResults[0]);
            }
        });
        Host.result(activity, 7, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        activity.onRequestPermissionsResult(9, new String[]{"p"}, new int[]{0});
        // RESULT_OK is -1, giving "result 7 -1 v".
        assertEquals("result 7 -1 v", seen.get(0));
        assertEquals("permission 9 p 0", seen.get(1));
    }
}
