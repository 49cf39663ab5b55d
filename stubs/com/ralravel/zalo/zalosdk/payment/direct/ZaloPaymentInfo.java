// Stand-in for the Zalo SDK's ZaloPaymentInfo (the real SDK can't be had here): what the game
// asks to be paid.
package com.ralravel.zalo.zalosdk.payment.direct;

import java.util.List;

public class ZaloPaymentInfo {
    public long appTime;
    public String appTranxID;
    public long appID;
    public String description;
    public String displayInfo;
    public String displayName;
    public String embedData;
    public String skuID;
    public String appUser;
    public String payType;
    public List<ZaloPaymentItem> items;
    public long amount;
    public String mac;
}
