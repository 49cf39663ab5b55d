// Stand-in for the Zalo SDK's ZaloPaymentService (the real SDK and its payment servers can't be had
// here): logs the payment asked for, opens PaymentGatewayActivity, and answers unpaid unless a test
// sets `paid`.
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import gsn.game.billing.IabResult;

public enum ZaloPaymentService {
    Instance;

    public enum PaymentMethodType {
        ZING_CARD, MOBILE_CARD, ATM, CREDIT_CARD, SMS, WALLET
    }

    private static final String TAG = "ZaloPaymentService";

    /** Whether a finished payment is reported as paid; only tests set it. */
    public boolean paid = false;

    private ZaloPaymentInfo pendingInfo;
    private PaymentMethodType pendingMethod;
    private ZaloPaymentListener pendingListener;

    public void pay(Activity activity, ZaloPaymentInfo info, ZaloPaymentListener listener) {
        start(activity, info, null, "any method", listener);
    }

    public void pay(Activity activity, ZaloPaymentInfo info, ZaloPaymentOption option,
            ZaloPaymentListener listener) {
        start(activity, info, null, "include " + option.includes + ", exclude " + option.excludes,
                listener);
    }

    public void pay(Activity activity, PaymentMethodType method, ZaloPaymentInfo info,
            ZaloPaymentListener listener) {
        start(activity, info, method, "method " + method, listener);
    }

    public ZaloPaymentInfo getPendingInfo() {
        return pendingInfo;
    }

    public void finishPayment(boolean pay) {
        ZaloPaymentListener listener = pendingListener;
        ZaloPaymentInfo info = pendingInfo;
        PaymentMethodType method = pendingMethod;
        pendingListener = null;
        pendingInfo = null;
        pendingMethod = null;
        if (listener == null) {
            return;
        }
        if (!pay) {
            listener.onCancel();
            return;
        }
        ZaloPaymentWraper wrapper = new ZaloPaymentWraper();
        wrapper.amount = info.amount;
        wrapper.appTranxID = info.appTranxID;
        wrapper.channel = method == null ? "" : method.name();
        if (paid) {
            wrapper.code = 1;
            wrapper.status = ZaloPaymentWraper.Status.SUCCESS;
            wrapper.result = new IabResult(0, "paid");
        } else {
            wrapper.code = -1;
            wrapper.status = ZaloPaymentWraper.Status.FAILED;
            wrapper.result = new IabResult(6, "unpaid");
        }
        listener.onComplete(wrapper);
    }

    private void start(Activity activity, ZaloPaymentInfo info, PaymentMethodType method,
            String methods, ZaloPaymentListener listener) {
        Log.i(TAG, "pay: appID=" + info.appID + ", appTranxID=" + info.appTranxID
                + ", amount=" + info.amount + ", mac=" + info.mac + ", " + methods);
        pendingInfo = info;
        pendingMethod = method;
        pendingListener = listener;
        activity.startActivity(new Intent(activity, PaymentGatewayActivity.class));
    }
}
