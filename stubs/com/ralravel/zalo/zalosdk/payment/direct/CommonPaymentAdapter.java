// Stand-in for the Zalo SDK's CommonPaymentAdapter (the real SDK can't be had here): runs a payment
// task off the main thread and hands its result back on the main thread.
package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class CommonPaymentAdapter {

    public interface PaymentTask {
        JSONObject execute();

        void onCompleted(JSONObject result);
    }

    public static void run(final PaymentTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = task.execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        task.onCompleted(result);
                    }
                });
            }
        }).start();
    }
}
