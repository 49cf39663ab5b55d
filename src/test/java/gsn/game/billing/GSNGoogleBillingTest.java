/*
 * Tests the Google billing flow under Robolectric, with a PlayStoreStandIn object bound as the
 * billing service. Opening reports product details and owned purchases, buys return through
 * onActivityResult, and finished purchases are consumed in order. Results reach the engine as
 * PluginWrapper log messages, parsed as JSON from the first brace. The result field is 1 for
 * success, 2 while an earlier purchase waits to be consumed, 3 for a refused or unparsable
 * purchase, and 4 for a cancelled flow.
 */
package gsn.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSNGoogleBillingTest {
    AppActivity activity;
    PlayStoreStandIn store;

    @Before
    public void start() throws Exception {
        // Host.start clears the plugin listeners and the billing singleton, so every test begins
        // uninitialised.
        activity = Host.start();
        store = new PlayStoreStandIn(activity);
    }

    /** The device's part: the Play Store's billing service answers the bind intent. */
    void registerStore() {
        // Without this binding, setup cannot connect, which
        // withoutPlayStoreSetupFailsAndNothingStarts relies on.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
    }

    void open() throws Exception {
        registerStore();
        GSNGoogleBilling.openIAP("id1,id2");
        // open returns only after the details are logged, so setup has finished before the test
        // goes on.
        Host.awaitLog("PluginWrapper", "iap_products_detail");
    }

    static JSONObject lastState() throws Exception {
        // Waits for at least one state, then scans every log so the newest state wins over earlier
        // ones from the same test.
        String msg = Host.awaitLog("PluginWrapper", "iap_purchase_state");
        String last = null;
        for (String m : Host.logs("PluginWrapper")) {
            if (m.contains("iap_purchase_state")) {
                last = m;
            }
        }
        return new JSONObject(last.substring(last.indexOf('{')));
    }

    /** Buys with the store set paid and returns what the store's buy screen hands back. */
    Intent buy(String sku) throws Exception {
        store.paid = true;
        GSNGoogleBilling.purchase(sku);
        // Idling the main looper lets the queued purchase work run before its request code is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GSNGoogleBilling.IAP_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openReportsDetailsAndOwnedPurchases() throws Exception {
        store.paid = true;
        // With paid set, asking for a buy intent records id1 as owned, so open reports it among
        // the purchases.
        store.getBuyIntent(3, activity.getPackageName(), "id1", "inapp", "");
        open();
        String details = Host.awaitLog("PluginWrapper", "iap_products_detail");
        JSONObject json = new JSONObject(details.substring(details.indexOf('{')));
        // Each product's details arrive as a JSON string keyed by its id.
        assertEquals("id2", new JSONObject(json.getString("id2")).getString("productId"));
        JSONObject state = lastState();
        assertEquals(1, state.getInt("result"));
        assertEquals(1, state.getInt("num"));
        assertEquals("id1", new JSONObject(state.getString("data0")).getString("productId"));
    }

    @Test
    public void finishConsumesQueuedPurchasesInOrder() throws Exception {
        store.paid = true;
        store.getBuyIntent(3, activity.getPackageName(), "id1", "inapp", "");
        store.getBuyIntent(3, activity.getPackageName(), "id2", "inapp", "");
        open();
        JSONObject state = lastState();
        assertEquals(2, state.getInt("num"));
        final GSNGoogleBilling billing = GSNGoogleBilling.instance();
        // Reporting both purchases as finished queues them for consuming in call order, so index 1
        // holds id2.
        GSNGoogleBilling.purchaseSuccess(state.getString("data0"), state.getString("signature0"));
        GSNGoogleBilling.purchaseSuccess(state.getString("data1"), state.getString("signature1"));
        assertEquals("id2", billing.queueConsume.get(1).getSku());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !billing.isWaitingFinish;
            }
        });
        assertTrue(billing.queueConsume.isEmpty());
        // After the wait, nothing is queued and the store holds no purchases, so both were
        // consumed.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void unpaidBuyIsRefused() throws Exception {
        open();
        // store.paid is still false from setup, so this buy is refused with 3.
        GSNGoogleBilling.purchase("id1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, lastState().getInt("result"));
    }

    @Test
    public void cancelledFlowGivesFour() throws Exception {
        open();
        buy("id1");
        Host.result(activity, GSNGoogleBilling.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(4, lastState().getInt("result"));
    }

    @Test
    public void paidBuyWaitsUntilConsumed() throws Exception {
        open();
        Intent first = buy("id1");
        Host.result(activity, GSNGoogleBilling.IAP_REQUEST_CODE, Activity.RESULT_OK, first);
        JSONObject state = lastState();
        assertEquals(1, state.getInt("result"));
        // The state's signature comes from the INAPP_DATA_SIGNATURE extra of the buy result.
        assertEquals(first.getStringExtra("INAPP_DATA_SIGNATURE"), state.getString("signature0"));

        GSNGoogleBilling.purchase("id2");
        // A second purchase while id1 is still unconsumed reports 2.
        assertEquals(2, lastState().getInt("result"));

        final GSNGoogleBilling billing = GSNGoogleBilling.instance();
        GSNGoogleBilling.purchaseSuccess(state.getString("data0"), state.getString("signature0"));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !billing.isWaitingFinish;
            }
        });
        // Once consuming ends, id2 can be bought and the store returns purchase data.
        assertTrue(buy("id2").hasExtra("INAPP_PURCHASE_DATA"));
    }

    @Test
    public void purchaseDataThatDoesNotParseIsAnError() throws Exception {
        open();
        buy("id1");
        // Response code 0 with malformed purchase JSON must still fail with 3.
        Intent bad = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{not json")
                .putExtra("INAPP_DATA_SIGNATURE", "s");
        Host.result(activity, GSNGoogleBilling.IAP_REQUEST_CODE, Activity.RESULT_OK, bad);
        assertEquals(3, lastState().getInt("result"));
    }

    @Test
    public void withoutPlayStoreSetupFailsAndNothingStarts() throws Exception {
        GSNGoogleBilling.openIAP("id1");
        shadowOf(Looper.getMainLooper()).idle();
        GSNGoogleBilling.purchase("id1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GSNGoogleBilling.instance().hasInit);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(Host.logs("PluginWrapper").isEmpty());
    }

    @Test
    public void resultMessagesDescribeTheCode() {
        // A blank message is replaced by the code's description; a real message gets the
        // description appended, as code 3 adds "(response: Billing Unavailable)". Code 0 counts as
        // success and 7 as failure.
        assertEquals("User cancelled", new IabResult(IabHelper.IABHELPER_USER_CANCELLED, " ").getMessage());
        assertEquals("Unable to buy item (response: Billing Unavailable)", new IabResult(3, "Unable to buy item").getMessage());
        assertTrue(new IabResult(0, null).isSuccess());
        assertTrue(new IabResult(7, null).isFailure());
    }
}
