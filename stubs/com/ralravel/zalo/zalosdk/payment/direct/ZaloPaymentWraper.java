// Stand-in for the Zalo SDK's ZaloPaymentWraper (the real SDK can't be had here): the outcome of a
// payment as handed to the listener.
package com.ralravel.zalo.zalosdk.payment.direct;

import gsn.game.billing.IabResult;

public class ZaloPaymentWraper {

    public enum Status {
        SUCCESS, PROCESSING, FAILED
    }

    public int code;
    public long amount;
    public String channel;
    public String appTranxID;
    public IabResult result;
    public Status status;
}
