/*
 * Connects the game client to Google Play in-app billing through an IabHelper and sends results
 * back as JSON strings via HandleHelper.stopHandler, under one of two handler names. One shared
 * instance is used throughout. openIAP stores the product ids and starts setup on the UI thread. A
 * successful setup queries owned purchases, sends product details and reports any unconsumed
 * purchases. purchase launches the purchase flow, whose result arrives through onActivityResult
 * and onIabPurchaseFinished. purchaseSuccess queues a purchase for consumption. Consumes run one
 * at a time, and new purchases are refused while a delivered purchase or a queued consume is
 * outstanding.
 */
package gsn.game.billing;

import android.content.Intent;
import android.util.Log;

import gsn.game.zingplaynew.AppActivity;
import gsn.zingplay.utils.HandleHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GSNGoogleBilling implements IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener,
        IabHelper.OnIabSetupFinishedListener {
    /**
     * Request code passed to launchPurchaseFlow so the helper can match the later activity result.
     */
    static final int IAP_REQUEST_CODE = 130889;
    /**
     * Values of the result field sent to the client; a cancelled purchase is reported as 4, which
     * none of these constants covers.
     */
    static final int RESULT_PURCHASE_SUCCESS = 1;
    static final int RESULT_PURCHASE_WAITING = 2;
    static final int RESULT_PURCHASE_ERROR = 3;
    static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
    static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
    static final String TAG = "GoogleBilling";
    static GSNGoogleBilling _inst;
    IabHelper mHelper;
    /**
     * True from the moment purchases are handed to the client until the consume queue drains;
     * while it is set, new purchases are answered with RESULT_PURCHASE_WAITING.
     */
    boolean isWaitingFinish = false;
    /**
     * Set to true only by onIabSetupFinished after a successful setup; purchase and open requests
     * check it before touching mHelper.
     */
    boolean hasInit = false;
    /**
     * Purchases waiting to be consumed, in order; the head is the one currently being consumed.
     */
    List<Purchase> queueConsume;
    List<String> productIds;
    static final boolean TEST_IAP_ASYNC = false;

    public GSNGoogleBilling() {
        hasInit = false;
        queueConsume = new ArrayList<Purchase>();
        productIds = new ArrayList<String>();
    }

    public static GSNGoogleBilling instance() {
        if (_inst == null) {
            _inst = new GSNGoogleBilling();
        }
        return _inst;
    }

    /**
     * Ids are split on commas and empty entries are dropped, so "a,,b" yields a and b. They are
     * appended to the existing list rather than replacing it. An empty string leaves everything
     * unchanged. The helper is created on the UI thread, and setup reports back to
     * onIabSetupFinished on the shared instance.
     */
    public void initBilling(final String pIds) {
        if (!pIds.equalsIgnoreCase("")) {
            String[] array = pIds.split(",", -1);
            for (int i = 0; i < array.length; i++) {
                if (!array[i].equalsIgnoreCase(""))
                    productIds.add(array[i]);
            }
            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mHelper = new IabHelper(AppActivity.instance, AppActivity.instance.GOOGLE_IAP_CODE);
                        mHelper.enableDebugLogging(true);
                        mHelper.startSetup(GSNGoogleBilling.instance());
                        hasInit = false;
                    } catch (Exception e) {
                        Log.i(TAG, "init Billing error " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Disposes of the helper and drops it, so the null checks in the callbacks and in
     * onActivityResult ignore any late results.
     */
    public void onDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
                Log.d(TAG, "IAP destroy");
            } catch (Exception e) {
                Log.i(TAG, "destroy billing " + e.getMessage());
            }
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // A failed or null result leaves hasInit false, so onPurchaseItem will not launch a
        // purchase flow.
        if (mHelper != null && result != null && result.isSuccess()) {
            hasInit = true;
            try {
                mHelper.queryInventoryAsync(this);
            } catch (Exception e) {
                Log.i(TAG, "Query Inventory " + e.getMessage());
            }
        } else {
            hasInit = false;
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A success that arrives after the helper is disposed is handled as an error. On success
        // the purchase is reported at once, and isWaitingFinish blocks further purchases until it
        // is consumed.
        if (mHelper != null && result.isSuccess()) {
            Log.i(TAG, "Purchase " + info.getOriginalJson() + " \n ##Sig: " + info.getSignature() + "\n ## OrderId : " + info.getOrderId()
                    + "\n ## Payload : " + info.getDeveloperPayload());
            isWaitingFinish = true;
            callbackPurchaseSuccess(info);
        } else {
            int error = RESULT_PURCHASE_ERROR;
            // User cancellation is reported as 4 so the client can tell it apart from other
            // failures, which all report 3.
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                error = 4;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("result", error);
                HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, data.toString());
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // Removes every queue entry that is this exact Purchase object, compared by reference,
        // whether or not the consume succeeded; iterating backwards keeps the indices valid during
        // removal.
        final int n = queueConsume.size();
        for (int i = n - 1; i >= 0; i--) {
            if (queueConsume.get(i) == purchase) {
                queueConsume.remove(i);
            }
        }

        // Consumes are chained. Queuing A then B consumes A; when A completes the queue is [B] and
        // B is consumed; when B completes the empty queue clears isWaitingFinish.
        if (queueConsume.size() > 0) {
            final Purchase p = queueConsume.get(0);

            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.i(TAG, "Continue consume " + p.getSku());
                        mHelper.consumeAsync(p, GSNGoogleBilling.instance());
                    } catch (Exception ee) {
                        Log.i(TAG, "Consume Continue Item " + p.getSku() + " error " + ee.getMessage());
                    }
                }
            });
        } else {
            isWaitingFinish = false;
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (mHelper != null && result != null && inv != null && result.isSuccess()) {
            try {
                // Product details are fetched only for the ids given to openIAP and are sent only
                // when that query returns OK.
                int response = mHelper.querySkuDetails("inapp", inv, productIds);
                if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    callbackProductsDetail(inv);
                }
            } catch (Exception e) {
                Log.i(TAG, "Response Product Details Error " + e.getMessage());
            }

            // Purchases still owned are all reported as successes so the client can finish them,
            // which also blocks new purchases until they are consumed.
            List<Purchase> p = inv.getAllPurchases();
            if (p.size() > 0) {
                isWaitingFinish = true;
                callbackPurchaseWaitSuccess(inv.getAllPurchases());
            }
        }
    }

    //Method Other
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPurchaseItem(final String id) {
        if (hasInit) {
            // While a delivered purchase is unconsumed or a consume is queued, the request is
            // answered with RESULT_PURCHASE_WAITING instead of launching a flow.
            if (isWaitingFinish || (queueConsume.size() > 0)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", RESULT_PURCHASE_WAITING);
                } catch (Exception ignore) {
                }
                HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, data.toString());
            } else {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mHelper.launchPurchaseFlow(AppActivity.instance, id, IAP_REQUEST_CODE, GSNGoogleBilling.instance(), "");
                        } catch (Exception e) {
                            // flagEndAsync clears the helper's in-progress mark so that a failed
                            // launch does not block the next async operation.
                            mHelper.flagEndAsync();
                            Log.i(TAG, "onPurchaseItem " + id + " error " + e.getMessage());
                        }
                    }
                });
            }
        } else {
            initBilling("");
        }
    }

    /**
     * Once setup has succeeded, re-queries owned purchases on the UI thread, so purchases left
     * unconsumed are reported again through onQueryInventoryFinished.
     */
    public void onOpenBilling() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (!hasInit)
                    initBilling("");
                else {
                    try {
                        mHelper.queryInventoryAsync(GSNGoogleBilling.instance());
                    } catch (Exception e) {
                        Log.i(TAG, "Query Inventory error " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Only the purchase that finds the queue empty starts a consume here; later ones wait for
     * onConsumeFinished to pick them up.
     */
    public void onConsumeItem(final Purchase p) {
        queueConsume.add(p);
        if (queueConsume.size() > 1) {
            Log.i(TAG, "Queue consume " + p.getSku());
            return;
        } else {
            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.i(TAG, "Consume item " + p.getSku());
                        mHelper.consumeAsync(p, GSNGoogleBilling.instance());
                    } catch (Exception ee) {
                        Log.i(TAG, "Consume Item " + p.getSku() + " error " + ee.getMessage());
                    }
                }
            });
        }

    }
    //End Method Other
    //Method Callback
    public void callbackPurchaseSuccess(Purchase p) {
        // Same payload shape as callbackPurchaseWaitSuccess: result, a count in num, and indexed
        // dataN/signatureN pairs, here only data0 and signature0.
        JSONObject data = new JSONObject();
        try {
            data.put("result", RESULT_PURCHASE_SUCCESS);
            data.put("num", 1);
            data.put("data" + 0, p.getOriginalJson());
            data.put("signature" + 0, p.getSignature());
        } catch (Exception e) {
            Log.e(TAG, "generate purchase response error " + e.toString());
        }
        HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, data.toString());
    }

    /**
     * Two purchases give {"result":1,"num":2,"data0":…,"signature0":…,"data1":…,"signature1":…};
     * an empty list sends num 0.
     */
    public void callbackPurchaseWaitSuccess(List<Purchase> list) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", RESULT_PURCHASE_SUCCESS);
            data.put("num", list.size());
            for (int i = 0; i < list.size(); i++) {
                data.put("data" + i, list.get(i).getOriginalJson());
                data.put("signature" + i, list.get(i).getSignature());
            }
        } catch (Exception e) {
            Log.e(TAG, "generate list purchase response error " + e.toString());
        }
        HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, data.toString());
    }

    public void callbackProductsDetail(Inventory inv) {
        try {
            // Maps each product id to the raw JSON of its details; if any lookup throws, the catch
            // around the whole block drops the report and nothing is sent.
            JSONObject data = new JSONObject();
            for (int j = 0; j < productIds.size(); j++) {
                SkuDetails sku = inv.getSkuDetails(productIds.get(j));
                data.put(productIds.get(j), sku.mJson);
            }

            HandleHelper.stopHandler(IAP_PRODUCT_DETAILS, data.toString());
        } catch (Exception ignore) {
        }
    }
    //End Method Callback

    // STATIC METHOD

    public static void purchase(String id) {
        Log.i(TAG, "Purchase " + id);
        GSNGoogleBilling.instance().onPurchaseItem(id);
    }

    public static void openIAP(String pIds) {
        Log.i(TAG, "Open Google Billing");
        GSNGoogleBilling.instance().initBilling(pIds);
    }

    /**
     * Rebuilds a Purchase from the JSON and signature that were sent as a dataN/signatureN pair
     * and queues it for consumption; if construction throws, the exception is swallowed and
     * nothing is queued.
     */
    public static void purchaseSuccess(String data, String signature)
    {
        try {
            Purchase p = new Purchase("inapp", data, signature);
            GSNGoogleBilling.instance().onConsumeItem(p);
        } catch (Exception ignore) {
        }
    }

}
