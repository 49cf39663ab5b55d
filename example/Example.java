// The start: plays the game engine's part (and the device's, where a host calls in) on Robolectric.
// It launches AppActivity, makes the plug-ins as the engine does, calls each once with sample input
// and prints every result the engine receives. Run: mvn -B -Pexample test
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayStoreStandIn;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.payment.direct.GetGiftCodeTask;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentGatewayActivity;

import gsn.game.billing.GSNGoogleBilling;
import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.cocos2dx.plugin.AnalyticsAppflyer;
import org.cocos2dx.plugin.IAPZalo;
import org.cocos2dx.plugin.PlatformWrapper;
import org.cocos2dx.plugin.UserGoogle;
import org.cocos2dx.plugin.UserZalo;
import org.cocos2dx.plugin.VoiceWrapper;
import org.cocos2dx.plugin.utils.CSTool;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * RobolectricTestRunner runs this on a simulated Android inside the JVM. The activity, package
 * manager, account manager and main looper below are Robolectric shadows, driven by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * step() prints only log entries whose tag equals one of these. The tags are distinct, so each
     * entry is printed at most once.
     */
    private static final String[] ENGINE_TAGS = {"UserWrapper", "IAPWrapper", "PluginWrapper", "AppsFlyerLib", "HAAAAAAAAAAAAA"};
    /**
     * Count of ShadowLog entries already handled. step() starts from here and then moves it to the
     * end, so each step prints only what arrived since the previous one.
     */
    private int shown = 0;

    @Test
    public void run() throws Exception {
        // Host.server gets two sample arrays, three id/name records and three code strings. It
        // returns the server that run() stops at its end.
        StandInServer server = Host.server(new JSONArray("[{\"id\":1,\"name\":\"An\"},{\"id\":2,\"name\":\"Binh\"},{\"id\":3,\"name\":\"Chi\"}]"),
                new JSONArray("[\"CODE1\",\"CODE2\",\"CODE3\"]"));
        Application app = RuntimeEnvironment.getApplication();
        // The device: the Play Store's billing service, a Zalo login screen, a Google account.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new PlayStoreStandIn(app));
        // An activity with an intent filter for ZaloSDK.LOGIN_ACTION gives the login intent
        // something to resolve to in the shadow package manager.
        ComponentName login = new ComponentName("login.app", "LoginActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, new IntentFilter(ZaloSDK.LOGIN_ACTION));
        // Adds one account of type "com.google", with an auth token for the profile scope and user
        // data "id" = "10001", for the Google login further down.
        AccountManager am = AccountManager.get(app);
        Account account = new Account("player@example.com", "com.google");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "google-token-1");
        am.setUserData(account, "id", "10001");

        AppActivity activity = Host.start();
        step("AppActivity started");

        // The SKUs go in as one comma-separated string. Each awaitLog names the tag and text of
        // the event the next call depends on, so the purchase starts only after the product
        // details have come back.
        GSNGoogleBilling.openIAP("coin_pack_1,coin_pack_2");
        Host.awaitLog("PluginWrapper", "iap_products_detail");
        GSNGoogleBilling.purchase("coin_pack_1");
        Host.awaitLog("PluginWrapper", "iap_purchase_state");
        step("GSNGoogleBilling.openIAP and purchase");

        UserZalo zalo = new UserZalo(activity);
        zalo.login();
        // Idling the main looper runs the work that login() posted before the result is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        // The login result arrives as RESULT_OK for request code 64725. Note that uid is put as a
        // long (42L), not an int.
        Host.result(activity, 64725, Activity.RESULT_OK, new Intent().putExtra("uid", 42L)
                .putExtra("code", "zalo-code-1").putExtra("displayName", "An"));
        // Asks for two entries starting at position 0, out of the three records given to the
        // server.
        zalo.requestFriendList("{\"position\":0,\"count\":2}");
        Host.awaitLog("PluginWrapper", "ZaloFriendList");
        zalo.sendMessage("app-secret", "[]");
        Host.awaitLog("HAAAAAAAAAAAAA", "access_token");
        step("UserZalo login, requestFriendList, sendMessage");

        UserGoogle google = new UserGoogle(activity);
        google.login();
        // The permission is first granted in the shadow; the answer is then delivered straight to
        // the activity with 0 (PackageManager.PERMISSION_GRANTED), since no permission dialog runs
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(1302, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0});
        Host.awaitLog("UserWrapper", "UserGoogle");
        step("UserGoogle login (permission granted)");

        IAPZalo iap = new IAPZalo(activity);
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("securityMode", "3");
        product.put("paymentKey", "sample-key");
        // One item priced 10000 with quantity 2 makes a total of 20000, the same revenue logged to
        // AnalyticsAppflyer below.
        product.put("paymentInfo", "{\"appTranxID\":\"tx1\",\"description\":\"coins\",\"displayInfo\":\"100 coins\","
                + "\"displayName\":\"Coins\",\"embedData\":\"\",\"appUser\":\"u1\",\"payType\":\"1\","
                + "\"items\":[{\"itemID\":\"c100\",\"itemName\":\"100 coins\",\"itemPrice\":10000,\"itemQuantity\":2}]}");
        iap.payForProduct(product);
        shadowOf(Looper.getMainLooper()).idle();
        // payForProduct only starts an intent. Building an activity from the next started intent
        // and running setup() takes the gateway screen through its creation so its button can be
        // clicked.
        PaymentGatewayActivity gateway = Robolectric.buildActivity(PaymentGatewayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The gift-code task must log its codes first. The looper idle that follows delivers
        // whatever the task posted to the UI before Pay is clicked.
        Host.awaitLog(GetGiftCodeTask.class.getName(), "codes");
        shadowOf(Looper.getMainLooper()).idle();
        clickButton(gateway, "Pay");
        Host.awaitLog("IAPWrapper", "onPayResult");
        step("IAPZalo payForProduct (the user presses Pay)");

        AnalyticsAppflyer analytics = new AnalyticsAppflyer(activity);
        // A revenue of 20000 matches the 2 × 10000 of the Zalo order above.
        analytics.logPurchase("{\"revenue\":20000,\"contentId\":\"c100\",\"contentType\":\"coins\",\"currency\":\"VND\"}");
        Hashtable<String, String> level = new Hashtable<String, String>();
        level.put("level", "3");
        level.put("score", "1200");
        analytics.logLevelAchieved(level);
        Host.awaitLog("AppsFlyerLib", "af_level_achieved");
        step("AnalyticsAppflyer logPurchase, logLevelAchieved");

        VoiceWrapper voice = new VoiceWrapper(activity);
        // Both voice URLs are built from the zalosdk.url system property; downTime and upTime are
        // both 10000.
        voice.initParamHttpConnect("{\"key1\":\"k1\",\"key2\":\"k2\",\"downTime\":10000,\"upTime\":10000,\"uploadUrl\":\""
                + System.getProperty("zalosdk.url") + "/voice/upload\",\"downloadUrl\":\""
                + System.getProperty("zalosdk.url") + "/voice/download\",\"gameId\":\"g1\"}");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("callStartRecording -> " + voice.callStartRecording("{\"duration\":10000}"));
        // The microphone's part: the bytes it would have recorded.
        FileOutputStream mic = new FileOutputStream(new File(voice.jsCallGetStorageLocation(), "tmp_record"));
        mic.write("sample voice bytes".getBytes("UTF-8"));
        mic.close();
        voice.jsCallStopAudioRecording("{\"isSend\":true,\"addInfo\":\"u1\"}");
        String uploaded = Host.awaitLog("PluginWrapper", "voice_upload");
        // Pulls the value of the "name" field out of the logged voice_upload JSON. If the pattern
        // doesn't match, replaceAll leaves the whole line as the name.
        String name = uploaded.replaceAll(".*\"name\":\"([^\"]*)\".*", "$1");
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. Here the
        // file of that name in the storage folder gets a duration of 1000 ms and no preparation
        // delay, so playNow can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(voice.jsCallGetStorageLocation(), name).getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice.jsCallDownloadFromPhpServer("{\"fileName\":\"" + name + "\",\"playNow\":true}");
        Host.awaitLog("PluginWrapper", "voice_download");
        step("VoiceWrapper record, send, fetch and play");

        // Prints the data of the intent that the call started.
        new CSTool(new PlatformWrapper(activity)).startApplication("Help me: ");
        System.out.println("CSTool.startApplication opened " + shadowOf(app).getNextStartedActivity().getData());
        server.stop();
    }

    /**
     * Looks only at the direct children of the first view in the content frame, which must be a
     * LinearLayout. Every Button whose text equals the given text is clicked; no match clicks
     * nothing.
     */
    private static void clickButton(Activity activity, String text) {
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && text.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                layout.getChildAt(i).performClick();
            }
        }
    }

    /** Prints what the engine received since the last step. */
    private void step(String title) {
        System.out.println("== " + title);
        // Holds every entry logged since the test began, so the shown index picks out the new
        // ones.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = shown; i < logs.size(); i++) {
            for (String tag : ENGINE_TAGS) {
                if (tag.equals(logs.get(i).tag)) {
                    System.out.println("  " + tag + ": " + logs.get(i).msg);
                }
            }
        }
        // Moves the index to the end, even past entries with other tags, so the next step starts
        // after them.
        shown = logs.size();
    }
}
