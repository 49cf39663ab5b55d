/*
 * Checks UserZalo's login through the Zalo app's intent with request code 64725, the user JSON
 * handed to the engine through the UserWrapper log, and logout. It also checks two calls to a
 * local server from Host.server, a friend-list page and the token exchange. Host.result feeds
 * activity results back to the activity, and Host.logs and awaitLog read what reached the engine.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserZaloTest {
    AppActivity activity;
    UserZalo zalo;

    @Before
    public void start() throws Exception {
        activity = Host.start();
        zalo = new UserZalo(activity);
    }

    /** The device's part: the Zalo app answers the login intent. */
    void installZalo() throws Exception {
        ComponentName app = new ComponentName("zalo", "zalo.Login");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        // Login starts the Zalo app only if some activity has a filter for ZaloSDK.LOGIN_ACTION.
        pm.addIntentFilterForActivity(app, new IntentFilter(ZaloSDK.LOGIN_ACTION));
    }

    void login(int resultCode, Intent data) throws Exception {
        installZalo();
        zalo.login();
        shadowOf(Looper.getMainLooper()).idle();
        // Login must use 64725 as its request code; Host.result answers under the same code.
        assertEquals(64725, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Host.result(activity, 64725, resultCode, data);
    }

    static Intent user() {
        // The extras come back as the Zalo app returns them, with uid as a long.
        return new Intent().putExtra("uid", 42L).putExtra("code", "c1").putExtra("displayName", "An");
    }

    @Test
    public void loginHandsUserToEngineAndLogoutClearsIt() throws Exception {
        login(Activity.RESULT_OK, user());
        // uid 42 becomes the string "42", and code c1 becomes oauthCode.
        assertEquals("[onActionResult UserZalo 0 {\"userId\":\"42\",\"displayName\":\"An\",\"oauthCode\":\"c1\"}]",
                Host.logs("UserWrapper").toString());
        assertTrue(zalo.isLogined());
        assertEquals("c1", zalo.getAccessToken());
        zalo.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zalo.isLogined());
        // Logout must also clear the SDK's stored OAuth code.
        assertEquals("", ZaloSDK.Instance.getOAuthCode());
    }

    @Test
    public void noZaloGivesThreeErrorGivesOneAndRepeatsAreIgnored() throws Exception {
        // With Zalo not installed, nothing starts; this logs code 3.
        zalo.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        login(Activity.RESULT_CANCELED, null);
        login(Activity.RESULT_OK, user());
        // A second result with no login pending is ignored, so there are only three messages.
        Host.result(activity, 64725, Activity.RESULT_OK, user());
        String codes = "";
        for (String msg : Host.logs("UserWrapper")) {
            codes += msg.split(" ")[2];
        }
        // The codes are 3 for no app, 1 for cancel and 0 for success; the repeat adds nothing.
        assertEquals("310", codes);
    }

    @Test
    public void friendListPageReachesEngine() throws Exception {
        // The server's friend list holds three entries, as total shows.
        StandInServer server = Host.server(new JSONArray("[1,2,3]"), new JSONArray());
        try {
            login(Activity.RESULT_OK, user());
            // Position 0 and count 2 ask for the first two of the three.
            zalo.requestFriendList("{\"position\":0,\"count\":2}");
            String msg = Host.awaitLog("PluginWrapper", "ZaloFriendList");
            JSONObject page = new JSONObject(msg.substring(msg.indexOf('{')));
            assertEquals("[1,2]", page.getJSONArray("data").toString());
            assertEquals(3, page.getInt("total"));
            // The friend-list request carries the OAuth code from login.
            assertEquals("c1", server.last("/ZaloFriendList").get("code"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void friendListWithoutCountSendsNothing() throws Exception {
        // Without count no request is made, and nothing reaches the engine.
        zalo.requestFriendList("{\"position\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.logs("PluginWrapper").isEmpty());
    }

    @Test
    public void tokenExchangePostsLoginCode() throws Exception {
        StandInServer server = Host.server(new JSONArray(), new JSONArray());
        try {
            login(Activity.RESULT_OK, user());
            zalo.sendMessage("s3", "[]");
            // Waits for the reply logged under this tag to contain access_token.
            String answer = Host.awaitLog("HAAAAAAAAAAAAA", "access_token");
            Map<String, String> form = server.last("/v2/access_token");
            // app_id matches the uid from login, and app_secret is the first argument to
            // sendMessage.
            assertEquals("42", form.get("app_id"));
            assertEquals("s3", form.get("app_secret"));
            assertEquals("c1", form.get("code"));
            assertTrue(answer.contains("\"expires_in\":3600"));
        } finally {
            server.stop();
        }
    }
}
