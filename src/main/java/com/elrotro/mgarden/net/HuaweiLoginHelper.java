/*
 * Wraps HuaweiApiClient for account sign-in. login connects and signs in inside the connect
 * callback, then reports one of three results to the listener. signOut and release pass straight
 * through to the client.
 */
package com.elrotro.mgarden.net;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

/**
 * 华为帐号登录
 */
public class HuaweiLoginHelper {
    private HuaweiApiClient client;

    public HuaweiLoginHelper(Activity activity) {
        client = new HuaweiApiClient(activity);
    }

    public void login(final HuaweiLoginListener listener) {
        client.connect(new Runnable() {
            @Override
            public void run() {
                client.signIn(new HuaweiApiClient.Callback<SignInHuaweiId>() {
                    @Override
                    public void onResult(int status, SignInHuaweiId account) {
                        // Success also needs a non-null account. A success status without an
                        // account, and any status other than CANCELED, goes to onError.
                        if (status == HuaweiApiClient.SUCCESS && account != null) {
                            listener.onSuccess(account);
                        } else if (status == HuaweiApiClient.CANCELED) {
                            listener.onCancel();
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }

    public void signOut() {
        client.signOut();
    }

    public void release() {
        client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Exactly one of these methods is called for each sign-in result.
     */
    public interface HuaweiLoginListener {
        void onError();

        void onCancel();

        void onSuccess(SignInHuaweiId accountInfo);
    }
}
