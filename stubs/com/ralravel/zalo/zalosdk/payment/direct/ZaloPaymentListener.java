// Stand-in for the Zalo SDK's ZaloPaymentListener (the real SDK can't be had here): how a payment ends.
package com.ralravel.zalo.zalosdk.payment.direct;

public interface ZaloPaymentListener {
    void onSMSCallBack(String info);

    void onComplete(ZaloPaymentWraper paymentWrapper);

    void onCancel();
}
