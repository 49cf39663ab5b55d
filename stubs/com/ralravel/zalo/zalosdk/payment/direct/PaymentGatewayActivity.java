// Stand-in for the Zalo SDK's payment screen (the real SDK can't be had here): shows the pending
// payment and the user's cached gift-code total, and lets the user pay or cancel.
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

public class PaymentGatewayActivity extends Activity {
    private TextView textView;
    private String paymentText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(this);
        layout.addView(textView);
        Button pay = new Button(this);
        pay.setText("Pay");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(true);
            }
        });
        layout.addView(pay);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(false);
            }
        });
        layout.addView(cancel);
        setContentView(layout);

        ZaloPaymentInfo info = ZaloPaymentService.Instance.getPendingInfo();
        if (info != null) {
            paymentText = info.displayName + ": " + info.amount;
            CommonPaymentAdapter.run(new GetGiftCodeTask(this, info));
        }
        textView.setText(paymentText);
    }

    @Override
    public void onBackPressed() {
        finishWith(false);
    }

    public void showGiftCodeTotal() {
        int total = getSharedPreferences("zacPref", Context.MODE_PRIVATE)
                .getInt("TOTAL_CODE" + ZaloSDK.Instance.getZaloId(), 0);
        textView.setText(paymentText + "\nGift codes: " + total);
    }

    private void finishWith(boolean pay) {
        ZaloPaymentService.Instance.finishPayment(pay);
        finish();
    }
}
