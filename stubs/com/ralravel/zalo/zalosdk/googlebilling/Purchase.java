// Stand-in for the Zalo SDK's googlebilling.Purchase (the real SDK can't be had here): the same
// purchase record as the project's own gsn.game.billing.Purchase.
package com.ralravel.zalo.zalosdk.googlebilling;

import org.json.JSONException;

public class Purchase extends gsn.game.billing.Purchase {

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        super(itemType, jsonPurchaseInfo, signature);
    }
}
