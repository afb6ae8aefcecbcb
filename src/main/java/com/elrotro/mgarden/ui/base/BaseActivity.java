/*
 * Activity base that shows one reusable, non-cancelable progress dialog, optionally closed by a
 * timer, and closes that dialog on destroy.
 */
package com.elrotro.mgarden.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

public class BaseActivity extends Activity {
    private ProgressDialog loadingDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismissLoading();
        }
    };

    public void showLoading(String msg) {
        // A finishing activity gets no dialog, so none is shown over a window that is going away.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    /** 显示加载框，timeoutMs 后自动关闭 */
    public void showLoading(String msg, long timeoutMs) {
        showLoading(msg);
        // Removing the older timer first makes the latest timeout win. Shown with 5000 ms and then
        // again at 2 s with 5000 ms, the dialog closes at 7 s.
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, timeoutMs);
    }

    public void dismissLoading() {
        // Cancelling the timer here stops an old timeout from closing a later dialog. Plain
        // showLoading(msg) does not cancel it.
        handler.removeCallbacks(dismissTask);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }
}
