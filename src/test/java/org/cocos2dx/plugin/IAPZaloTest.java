/*
 * Drives IAPZalo.payForProduct under Robolectric with the same kind of Hashtable the engine
 * passes, then reads the ZaloPaymentService log to check the app id, the summed amount, an HMAC
 * over the joined order fields and the payment-method choice. The PaymentGatewayActivity that gets
 * started is built so its buttons can be clicked. The IAPWrapper log then shows the code and JSON
 * sent back to the engine. Here security mode 3 is checked with HmacSHA256 and mode 1 with
 * HmacMD5.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralravel.zalo.zalosdk.payment.direct.*;

import gsn.game.zingplaynew.Host;

import java.math.BigInteger;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IAPZaloTest {
    /**
     * An unclosed order JSON; each test appends its amount or items field and the closing brace.
     */
    public static final String INFO = "{appTranxID:t,description:d,displayInfo:i,displayName:Gem,embedData:e,appUser:u,payType:p,";

    /** The engine's call; returns the payment screen Android starts, or null. */
    public static PaymentGatewayActivity pay(String mode, String info, String key, String value) throws Exception {
        Hashtable<String, String> t = new Hashtable<>();
        t.put("securityMode", mode);
        // The literal "key" is also the HMAC key that assertReceived uses.
        t.put("paymentKey", "key");
        t.put("paymentInfo", info);
        t.put(key, value);
        new IAPZalo(Host.start()).payForProduct(t);
        // Runs the work that payForProduct posted to the main thread, so the activity start can be
        // read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : Robolectric.buildActivity(PaymentGatewayActivity.class, i).setup().get();
    }

    /** What the payment service got: app id, amount, MAC of the joined fields, methods. */
    static void assertReceived(String algorithm, String amount, String items, String methods) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec("key".getBytes(), algorithm));
        // The joined message is app id, transaction id t, amount, items string and pending
        // appTime, then INFO's description d and embedData e.
        byte[] sum = mac.doFinal(("1234567890t" + amount + items
                + ZaloPaymentService.Instance.getPendingInfo().appTime + "de").getBytes());
        // The width 2 × MAC length left-pads the hex so leading zero bytes are kept; a 32-byte
        // SHA-256 result gives 64 digits.
        assertTrue(Host.logs("ZaloPaymentService").get(0).endsWith("appID=1234567890, appTranxID=t, amount=" + amount
                + ", mac=" + String.format("%0" + 2 * sum.length + "x", new BigInteger(1, sum)) + ", " + methods));
    }

    /** The user presses a button; returns what the engine got. */
    static String press(PaymentGatewayActivity g, String button) {
        ArrayList<View> found = new ArrayList<>();
        g.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return Host.logs("IAPWrapper").get(0);
    }

    @Test
    public void itemsAreSummedAndSignedAndUnpaidGivesFour() throws Exception {
        PaymentGatewayActivity g = pay("3", INFO + "items:[{itemID:a,itemName:b,itemPrice:100,itemQuantity:2},"
                + "{itemID:c,itemName:d,itemPrice:50,itemQuantity:1}]}",
                "paymentOption", "{excludePaymentMethodTypes:[ATM,NONE]}");
        // The amount is 100×2 + 50×1 = 250. Items join as id.name.price.quantity with nothing
        // between items, and NONE is dropped from the excluded list.
        assertReceived("HmacSHA256", "250", "a.b.100.2c.d.50.1", "include null, exclude [ATM]");
        // Pressing Pay while unpaid gives code 4, with response 6 and status -1 in the result
        // JSON.
        assertTrue(press(g, "Pay").matches("onPayResult IAPZalo 4 \\{\"amount\":250,.*\"response\":6,.*\"status\":-1}"));
    }

    @Test
    public void methodWithoutItemsCancelAndBadInfo() throws Exception {
        // methodType 2 is expected to show as method ATM, with no items string.
        PaymentGatewayActivity g = pay("1", INFO + "amount:70}", "methodType", "2");
        assertReceived("HmacMD5", "70", "", "method ATM");
        assertEquals("onPayResult IAPZalo 2 User canceled!", press(g, "Cancel"));
        // Malformed paymentInfo starts no payment screen.
        assertNull(pay("1", "{bad", "x", ""));
    }
}
