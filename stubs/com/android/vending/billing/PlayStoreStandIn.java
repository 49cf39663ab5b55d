// Stand-in for the Play Store's billing service (a billing service is not rebuilt here): billing is
// supported, product details are built from the SKUs asked for, owned purchases are kept until
// consumed, and a buy is refused (unpaid) unless a test sets `paid`. The device's part, registering
// it for the bind intent, is played by the example and the tests.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Purchase JSON by token, in purchase order. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    public boolean paid = false;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp at API version 3 or later counts as supported here; the store also serves
        // subs.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Every SKU asked for gets details, with its own name as title and a fixed price
                // of 0.99; the store lists only products set up for the app.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("title", sku).put("price", "0.99").toString());
            }
        } catch (JSONException e) {
            out.putInt("RESPONSE_CODE", ERROR);
            return out;
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        // Unless paid is set, every buy is refused with code 3.
        if (!paid) {
            out.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return out;
        }
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject().put("orderId", "order." + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            out.putInt("RESPONSE_CODE", ERROR);
            return out;
        }
        synchronized (owned) {
            // Buying an owned SKU again adds a second purchase here, whereas the store answers
            // that the item is already owned.
            owned.put(token, json);
        }
        // The store's buy screen returns these as the activity result.
        Intent buy = new Intent(BUY_ACTION).putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
        out.putInt("RESPONSE_CODE", OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
        return out;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        Bundle out = new Bundle();
        try {
            synchronized (owned) {
                for (String json : owned.values()) {
                    data.add(json);
                    signatures.add(sign(json));
                    items.add(new JSONObject(json).getString("productId"));
                }
            }
        } catch (JSONException e) {
            out.putInt("RESPONSE_CODE", ERROR);
            return out;
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (owned) {
            return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    }

    /** A digest standing in for the store's signature; the game checks signatures, not this app. */
    private static String sign(String json) {
        try {
            // A Base64 SHA-256 digest, not the store's RSA signature, so a check against the
            // store's public key fails.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
