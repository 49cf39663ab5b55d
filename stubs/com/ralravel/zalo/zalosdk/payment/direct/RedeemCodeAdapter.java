// Stand-in for the Zalo SDK's RedeemCodeAdapter (the real SDK can't be had here): pages through the
// user's gift codes with GetGiftCodeTask and keeps the merged list.
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.util.Log;

import org.json.JSONArray;

public class RedeemCodeAdapter {
    static final int MAX_CODE_PER_REQUEST = 10;

    ZaloPaymentInfo info;
    Activity owner;
    int maxPaging = 1;
    JSONArray codes;
    private int currentPage = 0;

    public RedeemCodeAdapter(Activity owner, ZaloPaymentInfo info) {
        this.owner = owner;
        this.info = info;
    }

    public void loadNextPage() {
        if (currentPage >= maxPaging) {
            return;
        }
        GetGiftCodeTask task = new GetGiftCodeTask(currentPage + 1);
        task.owner = this;
        CommonPaymentAdapter.run(task);
    }

    public void displayListGiftCode(JSONArray page, JSONArray merged) {
        codes = merged;
        currentPage++;
        Log.i("RedeemCodeAdapter", "page " + currentPage + "/" + maxPaging + ": " + page.length()
                + " codes, " + merged.length() + " in all");
    }
}
