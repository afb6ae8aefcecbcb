/*
 * Wraps HuaweiApiClient for payment. runWhenReady connects and hands the given task to connect,
 * onPayReq starts a payment, and release disconnects.
 */
package com.elrotro.mgarden.new_.pay;

import android.app.Activity;
import android.content.Intent;

import com.elrotro.mgarden.utils.Toaster;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.entity.pay.PayReq;

/**
 * 华为支付
 */
public class HuaweiPayHelper {
    private HuaweiApiClient client;

    public HuaweiPayHelper(Activity activity) {
        client = new HuaweiApiClient(activity);
    }

    public void runWhenReady(Runnable runnable) {
        client.connect(runnable);
    }

    public void onPayReq(PayReq payReq) {
        client.pay(payReq, new HuaweiApiClient.Callback<String>() {
            @Override
            public void onResult(int status, String orderId) {
                // Only a failure is acted on, with a toast showing the status number. A successful
                // order id is not passed on.
                if (status != HuaweiApiClient.SUCCESS) {
                    Toaster.showToast("支付失败：" + status);
                }
            }
        });
    }

    public void release() {
        client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
