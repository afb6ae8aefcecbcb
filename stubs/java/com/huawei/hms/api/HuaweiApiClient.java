package com.huawei.hms.api;

import android.app.Activity;

import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

/**
 * Stand-in for Huawei Mobile Services (HMS), which no registry serves. It answers as a device with no
 * Huawei account signed in and pays nothing; only a test's own call to setSignedInAccount gives it a user.
 */
public class HuaweiApiClient {
    public static final int SUCCESS = 0;
    public static final int NOT_SIGNED_IN = 2001;
    public static final int CANCELED = 30000;

    private static SignInHuaweiId signedInAccount;

    public interface Callback<T> {
        void onResult(int status, T result);
    }

    public static void setSignedInAccount(SignInHuaweiId account) {
        signedInAccount = account;
    }

    public HuaweiApiClient(Activity activity) {
    }

    public void connect(Runnable onConnected) {
        onConnected.run();
    }

    public void signIn(Callback<SignInHuaweiId> callback) {
        if (signedInAccount == null) {
            callback.onResult(NOT_SIGNED_IN, null);
        } else {
            callback.onResult(SUCCESS, signedInAccount);
        }
    }

    public void signOut() {
    }

    public void pay(PayReq payReq, Callback<String> callback) {
        callback.onResult(CANCELED, null);
    }

    public void disconnect() {
    }
}
