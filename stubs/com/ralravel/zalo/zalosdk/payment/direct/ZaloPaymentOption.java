// Stand-in for the Zalo SDK's ZaloPaymentOption (the real SDK can't be had here): the payment
// methods offered and the ones left out.
package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;

import java.util.List;

public class ZaloPaymentOption {
    public List<PaymentMethodType> includes;
    public List<PaymentMethodType> excludes;

    public ZaloPaymentOption(List<PaymentMethodType> includes, List<PaymentMethodType> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }
}
