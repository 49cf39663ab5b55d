// Stand-in for the Zalo SDK's ZaloPaymentItem (the real SDK can't be had here): one line of a payment.
package com.ralravel.zalo.zalosdk.payment.direct;

public class ZaloPaymentItem {
    public String itemID;
    public String itemName;
    public long itemPrice;
    public long itemQuantity;
}
