/*
 * Handles WeChat SDK callbacks delivered to this activity by intent: a payment request shows a
 * loading indicator, and a payment response clears it, logs the outcome, notifies listeners on
 * success and shows a result dialog. The activity finishes only when that dialog is dismissed, and
 * success events are posted at that point.
 */
package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elrotro.bk.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.event.EventDispatcher;
import com.elrotro.mgarden.event.PaySuccessEvent;
import com.elrotro.mgarden.observer.pay.PayStateObservable;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.behavior.PayEventLogger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI payApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object created here is reused by onNewIntent; handleIntent hands the intent's
        // request or response to onReq or onResp of this handler.
        payApi = WXAPIFactory.createWXAPI(this, AppUtils.getWxAppId(getApplicationContext()));
        payApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent first makes getIntent return the new delivery rather than the
        // intent that originally started the activity.
        setIntent(intent);
        payApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // type 5 marks a payment
        if (req.getType() == 5) {
            showLoading("支付中···");
        }
    }

    @Override
    public void onResp(final BaseResp payResult) {
        // Runs for every response type, so the indicator is cleared even when the response is not
        // a payment.
        dismissLoading();

        // type 5 marks a payment
        if (payResult.getType() == 5) {
            final PayResp orderPayResult = (PayResp) payResult;
            // On success the analytics event carries the goods id stored in preferences (empty
            // string if none) and the current hour, so a payment at 14:30 sends "14".
            if (orderPayResult.errCode == 0) {
                recordOrder(orderPayResult);
                Map<String, String> map = new HashMap<String, String>();
                map.put("goodsID", SpUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                map.put("type", "wxPay");
                map.put("timeInterval", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                map.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                MobclickAgent.onEvent(this, "kernel_pay_event", map);

                // Observers are notified at once, before the user sees or dismisses the dialog.
                PayStateObservable.getInstance().notifyObservers();
            }
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setButtonText("确定");
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The success event and broadcast are sent only after the dialog closes, so
                    // their listeners run after the user acknowledges the result.
                    finish();
                    if (payResult.errCode == 0) {
                        EventDispatcher.post(new PaySuccessEvent());
                        sendBroadcast(new Intent("com.elrotro.payok"));
                    }
                    // Zero animation resources suppress the exit transition of the finishing
                    // activity.
                    overridePendingTransition(0, 0);
                }
            });
            // Error code -1 is logged as failed and any other nonzero code as pending, while the
            // dialog text below maps 0 to success, -1 to error and any other code to cancel.
            if (payResult.errCode == 0) {
                PayEventLogger.log(PayEventLogger.EVENT_PAY_SUCCESS + "");
            } else if (-1 == payResult.errCode) {
                PayEventLogger.log(PayEventLogger.EVENT_PAY_FAILED + "");
            } else {
                PayEventLogger.log(PayEventLogger.EVENT_PAY_PENDING + "");
            }
            messageDialog.show(getString(payResult.errCode == 0 ? R.string.pay_ok : (-1 == payResult.errCode ? R.string.pay_error : R.string.pay_cancel)), null, R.drawable.bg_recharge01);
        }
    }

    void recordOrder(final PayResp result) {
        String orderid = result.prepayId;
    }
}
