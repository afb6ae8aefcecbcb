/*
 * Drives the app's payment flows end to end under Robolectric: payments started from a web page
 * through its nativeAndroid bridge, payments started directly through PayOrderHelper against the
 * test backend, and WeChat's result arriving at WXPayEntryActivity. The static helpers read the
 * latest MessageDialog's text, build an Alipay success result for PayTask, record what
 * PayStateObservable and EventDispatcher announce, and build order parameter maps. Tests check
 * each outcome through toasts, dialogs, saved preferences, the analytics events kept in
 * MobclickAgent.events, the goods list of the game listener and the last JavaScript the page
 * evaluated.
 */
package com.elrotro.mgarden.new_.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.event.EventDispatcher;
import com.elrotro.mgarden.event.PaySuccessEvent;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.observer.pay.PayStateObservable;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.wxapi.WXPayEntryActivity;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.elrotro.mgarden.ui.web.WebViewActivityTest.js;
import static com.elrotro.mgarden.ui.web.WebViewActivityTest.open;
import static com.elrotro.mgarden.ui.web.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTestBase {
    /**
     * Server answer for an order: result 1, an orderInfo that is itself a JSON string (hence the
     * doubled escaping) holding the WeChat app id and prepay id p1, and the goods list g1, g2 that
     * the page-pay test expects to reach the game listener.
     */
    static final String ORDER = "{\"result\":1,\"orderInfo\":\"{\\\"appid\\\":\\\"wx1\\\",\\\"prepayid\\\":\\\"p1\\\"}\",\"list\":[\"g1\",\"g2\"]}";

    /**
     * Returns null while the latest dialog is absent or is not a MessageDialog, so awaitTrue loops
     * built on it keep polling instead of throwing; otherwise it reads the second child of the
     * content view's first child, the view these tests compare with the expected message.
     */
    static String dialogText() {
        if (!(ShadowDialog.getLatestDialog() instanceof MessageDialog)) {
            return null;
        }
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /**
     * Alipay result handed to PayTask.setNextResult: status 9000 with a response whose msg is
     * Success. With it the next aliPay call ends in the success dialog; without it the call ends
     * in the other dialog the first page payment waits for.
     */
    static Map<String, String> paid() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "{\"alipay_trade_app_pay_response\":{\"msg\":\"Success\"}}");
        return result;
    }

    /**
     * Registers observers on both the pay-state observable and the event dispatcher and returns
     * the one list they both append to, so a test can check the order of announcements: the string
     * payState for a state change and the event's class for a dispatched event.
     */
    static List<Object> told() {
        final List<Object> told = new ArrayList<>();
        PayStateObservable.getInstance().addObserver((o, arg) -> told.add("payState"));
        EventDispatcher.instance.addObserver((o, event) -> told.add(event.getClass()));
        return told;
    }

    @Test
    public void paysFromThePage() throws Exception {
        launchBridge();
        WebViewActivity page = open("http://www.app.example/shop.html", WebViewActivity.class);
        assertEquals("[\"aliPay\",\"wxPay\"]", js(page, "getPayTypes"));

        // Paying with WeChat stores the goods id under SP_CURRENT_PAY_GOODS_ID and logs
        // user_click_pay as the second-to-last analytics event; with no WeChat installed under
        // test it then ends in a failure toast.
        js(page, "pay", "wxPay", ORDER, "g1");
        assertEquals("g1", SpUtils.getString(page, "SP_CURRENT_PAY_GOODS_ID"));
        assertEquals("user_click_pay", MobclickAgent.events.get(MobclickAgent.events.size() - 2)[0]);
        assertEquals("支付失败：未安装微信", toastText());

        js(page, "pay", "aliPay", ORDER, "g2");
        // With no prepared PayTask result the Alipay call does not succeed, yet the order's goods
        // list from ORDER has already been handed to the game listener.
        awaitTrue(() -> "用户中途取消".equals(dialogText()));
        assertEquals(Arrays.asList("g1", "g2"), ((GameApplicationListener) Gdx.app.getApplicationListener()).getGoodsList());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissal is handled on the main looper, so it is idled before checking that an
        // unsuccessful payment does not call paySucceed() in the page.
        shadowOf(page.getMainLooper()).idle();
        assertFalse("paySucceed()".equals(web(page).getLastEvaluatedJavascript()));

        // With h5HandlePayOkBack set to true, a successful payment makes the activity call the
        // page's paySucceed() once the success dialog is dismissed.
        js(page, "h5HandlePayOkBack", true);
        PayTask.setNextResult(paid());
        js(page, "pay", "aliPay", ORDER, "g2");
        awaitTrue(() -> "支付成功".equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(page.getMainLooper()).idle();
        assertEquals("paySucceed()", web(page).getLastEvaluatedJavascript());

        // With it set to false, the payok broadcast instead takes the web view one step back,
        // because it reports that it can go back.
        js(page, "h5HandlePayOkBack", false);
        web(page).setCanGoBack(true);
        page.sendBroadcast(new Intent("com.elrotro.payok"));
        shadowOf(page.getMainLooper()).idle();
        assertEquals(1, web(page).getGoBackInvocations());
    }

    @Test
    public void ordersFromTheAppAndPays() throws Exception {
        // The backend knows user u10 with token t10 and the same pair is saved as the logged-in
        // user, so orders carrying them are accepted.
        backend.addUser("u10", "t10");
        launchBridge().saveUserInfo(new UserInfo("u10", "t10"));
        WebViewActivity page = open("http://www.app.example/shop.html", WebViewActivity.class);
        List<Object> told = told();
        PayTask.setNextResult(paid());
        PayOrderHelper.payWithAliPay(page, order("u10", "t10", "vip-month"));
        awaitTrue(() -> "支付成功".equals(dialogText()));
        assertEquals(Arrays.asList("vip-month"), ((GameApplicationListener) Gdx.app.getApplicationListener()).getGoodsList());
        // The pay-state change is announced while the success dialog is still open;
        // PaySuccessEvent follows only after the dialog is dismissed and the looper idled.
        assertEquals(Arrays.asList("payState"), told);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(page.getMainLooper()).idle();
        assertEquals(Arrays.asList("payState", PaySuccessEvent.class), told);

        PayOrderHelper.payWithWeChatSdk(page, order("u10", "t10", "vip-year"));
        awaitTrue(() -> "支付失败：未安装微信".equals(toastText()));
        // The WeChat order still reaches the backend before the client fails for lack of WeChat,
        // so the backend holds both goods for u10, in order.
        assertEquals(Arrays.asList("vip-month", "vip-year"), backend.orders("u10"));

        // A wrong token makes the backend reject the order; this failure leaves the page open,
        // unlike the logged-out case below, which finishes it.
        PayOrderHelper.payWithAliPay(page, order("u10", "wrong", "vip-year"));
        awaitTrue(() -> "支付失败：登录已失效，请重新登录".equals(toastText()));
        assertFalse(page.isFinishing());
        MGardenApplication.instance.logout();
        PayOrderHelper.requestHuaweiPayReq(page, order("u10", "t10", "vip-year"), null); // sends the saved user: none
        awaitTrue(() -> "支付失败：请先登录".equals(toastText()));
        assertTrue(page.isFinishing());
    }

    /**
     * Builds the uid, token and goodsId parameters PayOrderHelper sends with an order.
     */
    static Map<String, String> order(String uid, String token, String goodsId) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("goodsId", goodsId);
        return params;
    }

    /** Plays WeChat: sends the pay result to the app the way WeChat's SDK builds it. */
    static WXPayEntryActivity wechatAnswers(int errCode) {
        // The response carries the error code under test; prepayId p1 matches the one in ORDER.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "p1";
        // The message is addressed to WXPayEntryActivity in the app's package and sent through
        // MMessageActV2, which starts an activity; the test takes that intent back from the
        // application's shadow.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.elrotro.bk";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(MGardenApplication.instance, args);
        Intent intent = shadowOf(MGardenApplication.instance).getNextStartedActivity();
        intent.putExtra("wx_token_key", args.token); // WeChat's own mark of its messages
        // setup runs the activity through create, start and resume, by which point it has handled
        // the response and shown its dialog, as the assertions right after the call rely on.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void showsWeChatsPayResult() {
        List<Object> told = told();
        final List<String> broadcasts = new ArrayList<>();
        // Records each payok broadcast so the test can check that only the successful answer sends
        // one.
        MGardenApplication.instance.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new android.content.IntentFilter("com.elrotro.payok"));

        // Error code 0 shows the success dialog, logs kernel_pay_event as the second-to-last
        // analytics event and announces the pay state; dismissing the dialog finishes the entry
        // activity, dispatches PaySuccessEvent and sends the payok broadcast.
        WXPayEntryActivity entry = wechatAnswers(0);
        assertEquals("支付成功", dialogText());
        assertEquals("kernel_pay_event", MobclickAgent.events.get(MobclickAgent.events.size() - 2)[0]);
        assertEquals(Arrays.asList("payState"), told);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(entry.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        assertEquals(Arrays.asList("payState", PaySuccessEvent.class), told);
        assertEquals(Arrays.asList("com.elrotro.payok"), broadcasts);

        // Codes -1 and -2 show their own failure and cancel dialogs and add no broadcast, so the
        // count stays at one.
        wechatAnswers(-1);
        assertEquals("支付失败", dialogText());
        wechatAnswers(-2);
        assertEquals("支付已取消", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, broadcasts.size());
    }
}
