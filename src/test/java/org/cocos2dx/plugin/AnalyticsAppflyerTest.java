/*
 * Checks that AnalyticsAppflyer sends purchases and achieved levels as AppsFlyer events, renaming
 * fields with the af_ prefix and posting them to the main thread. It also checks that an event
 * missing a field it needs sends nothing. Calls are read back from AppsFlyerLib's log.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppflyerTest {
    /**
     * Builds level 3 with an optional score; null leaves the score out.
     */
    static Hashtable<String, String> level(String score) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("level", "3");
        if (score != null) {
            data.put("score", score);
        }
        return data;
    }

    @Test
    public void startTracksWithManifestKeyAndEventsGoOnMainThread() throws Exception {
        AppActivity activity = Host.start();
        String key = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("AppsFlyerKey");
        // The first log is the tracking start made at launch, carrying the manifest's
        // AppsFlyerKey.
        assertEquals("startTracking key=" + key, Host.logs("AppsFlyerLib").get(0));

        AnalyticsAppflyer analytics = new AnalyticsAppflyer(activity);
        analytics.logPurchase("{\"revenue\":5,\"contentId\":\"id1\",\"contentType\":\"gold\",\"currency\":\"VND\"}");
        analytics.logLevelAchieved(level("50"));
        // Only one log exists before idling, because both events wait on the main looper instead
        // of being sent at once.
        assertEquals(1, Host.logs("AppsFlyerLib").size());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logs = Host.logs("AppsFlyerLib");
        assertTrue(logs.get(1).startsWith("trackEvent af_purchase {"));
        // Each input field maps to an af_ key: revenue to af_revenue, contentId to af_content_id,
        // contentType to af_content_type and currency to af_currency.
        for (String v : new String[]{"af_revenue=5", "af_content_id=id1", "af_content_type=gold", "af_currency=VND"}) {
            assertTrue(logs.get(1).contains(v));
        }
        assertTrue(logs.get(2).startsWith("trackEvent af_level_achieved {"));
        assertTrue(logs.get(2).contains("af_level=3") && logs.get(2).contains("af_score=50"));
    }

    @Test
    public void missingFieldSendsNothing() throws Exception {
        AppActivity activity = Host.start();
        AnalyticsAppflyer analytics = new AnalyticsAppflyer(activity);
        // This purchase lacks currency and the level lacks a score, so after idling only the
        // startup log remains.
        analytics.logPurchase("{\"revenue\":5,\"contentId\":\"id1\",\"contentType\":\"gold\"}");
        analytics.logLevelAchieved(level(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.logs("AppsFlyerLib").size());
    }
}
