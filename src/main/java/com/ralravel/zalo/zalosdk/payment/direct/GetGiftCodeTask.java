/*
 * Fetches one page of gift codes for the current payment, caches the result in shared preferences
 * keyed by the Zalo user id, and hands it to the UI. The task works in one of two modes. With an
 * owner adapter set, it takes the payment info and the preferences context from that adapter,
 * merges the new codes into the adapter's list and asks it to redraw. Without one, it uses the
 * info and activity given to its constructor and only asks the payment gateway activity to refresh
 * its gift code total. execute always returns null, so onCompleted has nothing to act on.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftCodeTask implements CommonPaymentAdapter.PaymentTask {

    // Thông tin request đến của hệ thống thanh toán
    private final String _paymentUrl = StringResource.getURL("ZaloGetGiftCode") + "?";

    /**
     * When non-null, switches execute to adapter mode: the adapter's info, its activity for
     * preferences and UI, and its code list for merging.
     */
    RedeemCodeAdapter owner;
    private int page;
    private int size;
    private ZaloPaymentInfo info;
    private WeakReference<Activity> weakActivityRef;
    private Context ctx;

    /**
     * Page-based constructor for adapter mode; the page size comes from the adapter's per-request
     * limit and info stays null, so owner must be set before execute runs.
     */
    public GetGiftCodeTask(int page) {
        this.page = page;
        this.size = RedeemCodeAdapter.MAX_CODE_PER_REQUEST;
    }

    /**
     * Standalone constructor that always asks for the first page of 20 codes; it holds the
     * activity only weakly and keeps the application context for preferences.
     */
    public GetGiftCodeTask(Activity act, ZaloPaymentInfo info) {
        this.page = 1;
        this.size = 20;
        this.info = info;
        this.weakActivityRef = new WeakReference<Activity>(act);
        this.ctx = act.getApplicationContext();
    }

    @Override
    public JSONObject execute() {
        ZaloPaymentInfo processedPaymentInfo;
        if (owner == null)
            processedPaymentInfo = info;
        else
            processedPaymentInfo = owner.info;

        //need to request gift code data
        HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET,
                _paymentUrl);

        request.addParams("appID", "" + processedPaymentInfo.appID);
        request.addParams("appId", "" + processedPaymentInfo.appID);
        request.addParams("pl", "android");
        request.addParams("amount", processedPaymentInfo.amount + "");
        request.addParams("page", page + "");
        request.addParams("size", size + "");
        request.addParams("tz", Utils.getTimeZoneString());
        // The device id is sent only when it is non-empty, while the OAuth code is always added
        // under the parameter name taken from the string resources.
        String zdId = ZaloSDK.Instance.getDeviceId();
        if (zdId != null && zdId.length() > 0) {
            request.addParams("zdId", zdId);
        }
        String oAuthCode = ZaloSDK.Instance.getOAuthCode();
        request.addParams(StringResource.getString("OAuthCodeParam"),
                oAuthCode);
        JSONObject res = request.getJSON();

        try {
            if (res != null) {
                Log.i(this.getClass().getName(), res.toString());
                int errorCode = res.getInt("errorCode");
                // A non-negative error code counts as success; a null response or a negative code
                // falls through to the final null return with nothing cached or shown.
                if (errorCode >= 0) {
                    JSONObject data = res.getJSONObject("data");
                    int maxPaging = data.getInt("maxPaging");
                    int total = data.getInt("total");
                    // A total of zero returns before anything is written, so an earlier cached
                    // list stays in place.
                    if (total == 0) //no more code, return
                        return null;
                    long expiredTime = data.getLong("expiredTime");
                    final JSONArray codes = data.getJSONArray("codes");

                    SharedPreferences prefs;
                    if (owner == null)
                        prefs = ctx.getSharedPreferences(
                                "zacPref", Context.MODE_PRIVATE);
                    else
                        prefs = owner.owner.getSharedPreferences(
                                "zacPref", Context.MODE_PRIVATE);

                    long uid = ZaloSDK.Instance.getZaloId();

                    // expiredTime is a duration added to the current clock: with 1,000,000 ms now
                    // and 600,000 in the response, the stored expiry is 1,600,000. Each key gets
                    // the user id appended, so accounts on one device keep separate caches. commit
                    // writes synchronously before the UI is updated.
                    prefs.edit()
                            .putLong("GIFTCODE_EXPIRED_TIME" + uid,
                                    System.currentTimeMillis() + expiredTime)
                            .putInt("MAX_PAGING" + uid, maxPaging)
                            .putInt("CURRENT_PAGE" + uid, page)
                            .putInt("TOTAL_CODE" + uid, total)
                            .putString("CACHE_CODE_LIST" + uid,
                                    codes.toString()).commit();

                    if (owner != null) {
                        owner.maxPaging = maxPaging;
                        JSONArray oldArray = owner.codes;
                        // The adapter receives both the new page alone and the merged list of old
                        // and new codes.
                        final JSONArray mergeCodes = concatArray(oldArray,
                                codes);

                        owner.owner.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    owner.displayListGiftCode(codes,
                                            mergeCodes);
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    } else {
                        try {
                            // The cast sits inside the try, so an activity of another type is
                            // ignored rather than ending the task with an exception.
                            final PaymentGatewayActivity act = (PaymentGatewayActivity) weakActivityRef
                                    .get();

                            if (act != null) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        act.showGiftCodeTotal();
                                    }
                                });
                            }
                        } catch (Exception ignore) {
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onCompleted(JSONObject result) {

    }

    /**
     * Joins arrays in order. The first non-null array is copied whole, duplicates included, and
     * each element of a later array is added only if equals finds no match in the result so far.
     * Example: [A, B] then [B, C] gives [A, B, C]. A null owner list is skipped, so the new page
     * is then copied without checks.
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        boolean firstArray = true;
        for (JSONArray arr : arrs) {
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    if (firstArray)
                        result.put(arr.get(i));
                    else
                        // check if this object is exist or not
                        if (!containGiftCode(result, arr.get(i)))
                            result.put(arr.get(i));
                }
                firstArray = false;
            }
        }

        return result;
    }

    /**
     * Linear scan using equals, so merging n existing codes with m new ones costs about n×m
     * comparisons.
     */
    private boolean containGiftCode(JSONArray jsonArray, Object objCheck)
            throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i).equals(objCheck)) {
                return true;
            }
        }
        return false;
    }
}
