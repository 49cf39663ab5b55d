/*
 * Tests gift code fetching against the server from Host.server: the payment gateway's first-page
 * request and shown total, the adapter's paging and merging, and that an empty answer keeps the
 * cached total. Each test logs in through start, and the server is stopped after each test.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import static org.junit.Assert.*;
import static org.cocos2dx.plugin.IAPZaloTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;

import com.ralravel.zalo.zalosdk.oauth.*;

import gsn.game.zingplaynew.Host;

import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GetGiftCodeTaskTest {
    StandInServer server;

    @After
    public void stop() {
        // Stopping after each test lets the next test's start bring up a fresh server.
        server.stop();
    }

    /** Starts the server with gift codes 1..n; logs in (the Zalo app answers). */
    Activity start(int n) throws Exception {
        JSONArray codes = new JSONArray();
        for (int i = 1; i <= n; i++) {
            codes.put(i);
        }
        // The server gets no friends and gift codes as JSON numbers 1..n.
        server = Host.server(new JSONArray(), codes);
        Activity a = Host.start();
        // A resolvable login intent lets authenticate find an app for the login action. The
        // activity result then completes login with uid 42 and code "oc", which later requests
        // carry.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(ZaloSDK.LOGIN_ACTION), new ResolveInfo());
        ZaloSDK.Instance.authenticate(a, new OAuthCompleteListener());
        ZaloSDK.Instance.onActivityResult(a, 64725, Activity.RESULT_OK, new Intent().putExtra("uid", 42L).putExtra("code", "oc"));
        return a;
    }

    @Test
    public void gatewayFetchesFirstPageAndShowsCachedTotal() throws Exception {
        start(12);
        final PaymentGatewayActivity g = pay("3", INFO + "amount:70}", "x", "");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(g.getWindow().getDecorView()).innerText().contains("Gift codes: 12");
            }
        });
        // zdId and tz are removed first because they depend on the device and clock; the TreeMap
        // sorts the remaining parameters so the string compares the same every run.
        Map<String, String> q = server.last("/ZaloGetGiftCode");
        assertEquals(ZaloSDK.Instance.getDeviceId(), q.remove("zdId"));
        assertNotNull(q.remove("tz"));
        assertEquals("{amount=70, appID=1234567890, appId=1234567890, code=oc, page=1, pl=android, size=20}",
                new TreeMap<String, String>(q).toString());
    }

    @Test
    public void adapterFetchesNextPageAndMergesIt() throws Exception {
        RedeemCodeAdapter r = new RedeemCodeAdapter(start(12), new ZaloPaymentInfo());
        // Trace from the preloaded cache [2,2,0]: page 1 brings codes 1..10, but 2 is already
        // held, so 9 are added (3+9=12). Page 2 brings 11 and 12, giving 14. Duplicates already in
        // the cache stay.
        r.codes = new JSONArray("[2,2,0]");
        r.loadNextPage();
        Host.awaitLog("RedeemCodeAdapter", "page 1/2: 10 codes, 12 in all");
        r.loadNextPage();
        Host.awaitLog("RedeemCodeAdapter", "page 2/2: 2 codes, 14 in all");
        assertEquals("[2,2,0,1,3,4,5,6,7,8,9,10,11,12]", r.codes.toString());
    }

    @Test
    public void noCodesLeavesTheCache() throws Exception {
        Activity a = start(0);
        SharedPreferences p = a.getSharedPreferences("zacPref", 0);
        // The key suffix 42 is the logged-in uid; the cached 7 must survive a response with no
        // codes.
        p.edit().putInt("TOTAL_CODE42", 7).commit();
        new GetGiftCodeTask(a, new ZaloPaymentInfo()).execute();
        assertNotNull(server.last("/ZaloGetGiftCode"));
        assertEquals(7, p.getInt("TOTAL_CODE42", 0));
    }
}
