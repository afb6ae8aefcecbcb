/*
 * Creates payment orders and hands them to the Huawei, Alipay or WeChat payment SDK. Three entry
 * points post an order request to the buyKernel endpoint themselves; parsePayReq,
 * handleAliPayResponse and handleWxPayResponse instead decode a response string the caller already
 * fetched. Every path decodes a PayOrderResponceBean and branches on its result code. A code of 1
 * launches the SDK, and every path except handleWxPayResponse first refreshes the game's goods
 * list through updateGoodsList. A code of -1 finishes the activity, and any other code only shows
 * the server description. Alipay paths run the SDK call in a BackgroundTask and end in a
 * MessageDialog.
 */
package com.elrotro.mgarden.new_.pay;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.google.gson.Gson;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.elrotro.bk.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.AliPaySyncRespBean;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.bean.PayOrderResponceBean;
import com.elrotro.mgarden.event.EventDispatcher;
import com.elrotro.mgarden.event.PaySuccessEvent;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.net.ApiClient;
import com.elrotro.mgarden.net.JsonCallback;
import com.elrotro.mgarden.observer.pay.PayStateObservable;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.BackgroundTask;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.Toaster;
import com.elrotro.mgarden.utils.behavior.PayEventLogger;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static methods. Each method needs a BaseActivity, which it uses for the
 * loading indicator, toasts' context, result dialogs and finishing on a -1 result.
 */
public class PayOrderHelper {

    /**
     * 生成华为官方SDK所需的json数据
     */
    public static void requestHuaweiPayReq(final BaseActivity activity, Map<String, String> params, final HuaweiPayHelper payHelper) {
        // The loading indicator is dismissed in both onFailure and handleResult, so every network
        // outcome clears it.
        activity.showLoading("生成订单···");
        // The caller's map is modified in place. Channel "2" plus the uid and token stored in
        // SpUtils are added here, whereas payWithAliPay and payWithWeChatSdk send the caller's
        // params unchanged.
        params.put("channel", "2");
        params.put("uid", SpUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
        params.put("token", SpUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
        String url = "http://pay.example:80/pay/payAction_buyKernel.do";
        // Raw JsonCallback: the bean class passed in decides what gets parsed, so onSuccess
        // receives a BResponceBean that is cast back to PayOrderResponceBean.
        ApiClient.postWithJob(url, params, new JsonCallback(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(BResponceBean t) {
                handleResult((PayOrderResponceBean) t);
            }

            @Override
            public void onFailure(IOException e) {
                activity.dismissLoading();
                Toaster.showToast("支付失败：" + e.getMessage());
            }

            // Plain helper invoked from onSuccess, not a callback override; it clears the loading
            // indicator before branching.
            public void handleResult(PayOrderResponceBean result) {
                activity.dismissLoading();

                // Result 1 builds and launches the payment. Result -1 finishes the activity, then
                // toasts the description. Any other value, for example 0, only toasts "支付失败：" plus
                // the description.
                if (1 == result.getResult()) {
                    // 更新商品列表
                    PayOrderHelper.updateGoodsList(result.getList());

                    try {
                        // orderInfo is itself a JSON string nested inside the response, so it is
                        // parsed a second time into a fastjson JSONObject.
                        JSONObject jsonObject = (JSONObject) JSONObject.parse(result.getOrderInfo());

                        PayReq payReq = new PayReq();
                        payReq.productName = jsonObject.getString("productName");
                        payReq.productDesc = jsonObject.getString("productDesc");
                        payReq.merchantId = jsonObject.getString("merchantId");
                        payReq.applicationID = jsonObject.getString("applicationID");
                        payReq.amount = jsonObject.getString("amount");
                        payReq.requestId = jsonObject.getString("requestId");
                        payReq.country = jsonObject.getString("country");
                        payReq.currency = jsonObject.getString("currency");
                        // Only validTime and sdkChannel are read as integers; all other PayReq
                        // fields are copied as strings.
                        payReq.validTime = jsonObject.getInteger("validTime");
                        // The server key is lowercase "urlver" while the PayReq field is urlVer,
                        // so the two spellings must stay in step.
                        payReq.urlVer = jsonObject.getString("urlver");
                        payReq.sdkChannel = jsonObject.getInteger("sdkChannel");
                        payReq.url = jsonObject.getString("url");
                        payReq.sign = jsonObject.getString("sign");
                        payReq.merchantName = jsonObject.getString("merchantName");
                        payReq.serviceCatalog = jsonObject.getString("serviceCatalog");
                        payReq.extReserved = jsonObject.getString("extReserved");

                        // With a null helper the order is still created and the goods list
                        // updated, but no SDK payment is started.
                        if (payHelper != null) {
                            payHelper.onPayReq(payReq);
                        }
                    } catch (JSONException e) {
                        Toaster.showToast("支付失败：" + e.getMessage());
                    }
                } else {
                    // setResult(-1) uses the value of Activity.RESULT_OK before finishing; the
                    // failure toast is still shown afterwards.
                    if (-1 == result.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    Toaster.showToast("支付失败：" + result.getDescription());
                }
            }
        });
    }

    /**
     * Does the same result handling as requestHuaweiPayReq's handleResult, but from a JSON string
     * and with no loading indicator. The inner catch covers only orderInfo parsing; the outer
     * catch turns any other exception, including a malformed data string, into a failure toast.
     */
    public static void parsePayReq(BaseActivity activity, String data, HuaweiPayHelper payHelper) {
        try {
            PayOrderResponceBean result = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (1 == result.getResult()) {
                // 更新商品列表
                PayOrderHelper.updateGoodsList(result.getList());

                try {
                    JSONObject jsonObject = (JSONObject) JSONObject.parse(result.getOrderInfo());

                    PayReq payReq = new PayReq();
                    payReq.productName = jsonObject.getString("productName");
                    payReq.productDesc = jsonObject.getString("productDesc");
                    payReq.merchantId = jsonObject.getString("merchantId");
                    payReq.applicationID = jsonObject.getString("applicationID");
                    payReq.amount = jsonObject.getString("amount");
                    payReq.requestId = jsonObject.getString("requestId");
                    payReq.country = jsonObject.getString("country");
                    payReq.currency = jsonObject.getString("currency");
                    payReq.validTime = jsonObject.getInteger("validTime");
                    payReq.urlVer = jsonObject.getString("urlver");
                    payReq.sdkChannel = jsonObject.getInteger("sdkChannel");
                    payReq.url = jsonObject.getString("url");
                    payReq.sign = jsonObject.getString("sign");
                    payReq.merchantName = jsonObject.getString("merchantName");
                    payReq.serviceCatalog = jsonObject.getString("serviceCatalog");
                    payReq.extReserved = jsonObject.getString("extReserved");

                    // payHelper must be non-null here: a null helper throws inside the outer try,
                    // and the user sees a failure toast instead of the SDK.
                    payHelper.onPayReq(payReq);
                } catch (JSONException e) {
                    Toaster.showToast("支付失败：" + e.getMessage());
                }
            } else {
                if (-1 == result.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                Toaster.showToast("支付失败：" + result.getDescription());
            }
        } catch (Exception e) {
            Toaster.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * 解析数据&调起SDK支付
     */
    public static void handleAliPayResponse(final BaseActivity activity, String data) {
        // Parses the caller-supplied order response; on result 1 the Alipay SDK call is moved into
        // a BackgroundTask and its outcome drives a dialog.
        try {
            final PayOrderResponceBean result = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (result.getResult() == 1) {
                // 更新商品列表
                PayOrderHelper.updateGoodsList(result.getList());

                // Typed as order bean in and SDK result map out; the bean passed to
                // executeOnExecutor arrives as params[0].
                BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>> task = new BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>>() {
                    @Override
                    protected Map<String, String> doInBackground(final PayOrderResponceBean... params) {
                        // 调用SDK支付
                        String orderInfo = params[0].getOrderInfo(); // 订单信息
                        final PayTask alipay = new PayTask(activity);
                        // payV2 blocks until the Alipay flow ends, which is why it sits in
                        // doInBackground; its map supplies the resultStatus, memo and result keys
                        // read below.
                        return alipay.payV2(orderInfo, false);
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> result) {
                        Logger.d(result);
                        MessageDialog dialog = new MessageDialog(activity);

                        String resultStatus = result.get("resultStatus");
                        String msg = result.get("memo");
                        String resultInfo = result.get("result");

                        Gson gson = new Gson();
                        // The synchronous response JSON is decoded with Gson. Only the default
                        // branch of the switch uses it, to take its error message.
                        AliPaySyncRespBean aliPaySyncRespBean = gson.fromJson(resultInfo, AliPaySyncRespBean.class);

                        // "9000" is the only status treated as success. The listed group keeps the
                        // SDK memo as the dialog text, and every other status replaces it with the
                        // response's msg.
                        switch (resultStatus) {
                            case "9000":
                                PayEventLogger.log(PayEventLogger.EVENT_PAY_SUCCESS + "");
                                msg = "支付成功";

                                // 用户行为统计
                                Map<String, String> payParams = new HashMap<>();
                                // Analytics payload: the goods ID saved in SpUtils before paying
                                // (empty when absent) and the local hour, so a payment at 14:30
                                // reports timeInterval "14".
                                payParams.put("goodsID", SpUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                payParams.put("type", "aliPay");
                                payParams.put("timeInterval", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                payParams.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                MobclickAgent.onEvent(activity, "kernel_pay_event", payParams);
                                break;
                            case "8000":
                            case "4000":
                            case "5000":
                            case "6001":
                            case "6002":
                            case "6004":
                                // These statuses are logged as pending, not failed, and the dialog
                                // shows the SDK memo unchanged.
                                PayEventLogger.log(PayEventLogger.EVENT_PAY_PENDING + "");
                                break;
                            default:
                                PayEventLogger.log(PayEventLogger.EVENT_PAY_FAILED + "");
                                // Unknown statuses are logged as failures, and the dialog text
                                // comes from alipay_trade_app_pay_response.
                                msg = aliPaySyncRespBean.getAlipay_trade_app_pay_response().getMsg();
                                break;
                        }
                        dialog.setButtonText("确定");
                        // On success, observers are notified at once, while the dismiss listener
                        // defers the page callback until the user closes the dialog.
                        if (TextUtils.equals("9000", resultStatus)) {

                            PayStateObservable.getInstance().notifyObservers();

                            // 支付成功
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Only a WebViewActivity gets onPayCallback; other activities
                                    // just see the dialog close.
                                    if (activity instanceof WebViewActivity) {
                                        ((WebViewActivity) activity).onPayCallback();
                                    }
                                }
                            });
                        }
                        // The dialog is shown for every status, with msg chosen by the switch
                        // above.
                        dialog.show(msg, null, R.drawable.bg_recharge01);
                    }
                };
                // Starts the background payment with the decoded order as its single input.
                task.executeOnExecutor(BackgroundTask.EXECUTOR, result);

            } else {
                if (-1 == result.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                Toaster.showToast("支付失败：" + result.getDescription());
            }
        } catch (Exception e) {
            Toaster.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * 微信支付
     */
    public static void handleWxPayResponse(BaseActivity activity, String data) {
        try {
            // WeChat variant of the string handlers; unlike the others it does not refresh the
            // goods list before paying.
            final PayOrderResponceBean result = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (result.getResult() == 1) {
                // The API object is built from the app ID returned by AppUtils, not from the
                // order's appid field.
                IWXAPI payApi = WXAPIFactory.createWXAPI(activity, AppUtils.getWxAppId(MGardenApplication.instance));

                // 判断微信支付环境是否OK
                if (!payApi.isWXAppInstalled()) {
                    Toaster.showToast("支付失败：未安装微信");
                    return;
                } else if (payApi.getWXAppSupportAPI() < 0x22000001) { // 微信版本号
                    Toaster.showToast("支付失败：当前微信版本不支持支付功能");
                    return;
                }

                com.tencent.mm.opensdk.modelpay.PayReq wxPayReq = new com.tencent.mm.opensdk.modelpay.PayReq();
                // As with Huawei, orderInfo holds a nested JSON object whose lowercase keys map
                // onto PayReq fields.
                JSONObject jsonObject = (JSONObject) JSONObject.parse(result.getOrderInfo());

                wxPayReq.appId = jsonObject.getString("appid"); // 应用APPID
                wxPayReq.partnerId = jsonObject.getString("partnerid"); // 微信支付分配的商户号 商户号
                wxPayReq.prepayId = jsonObject.getString("prepayid"); // 订单号
                wxPayReq.nonceStr = jsonObject.getString("noncestr"); // 随机字符串
                wxPayReq.timeStamp = jsonObject.getString("timestamp"); // 时间戳
                // "package" is a Java keyword, so the SDK exposes that value as packageValue.
                wxPayReq.packageValue = jsonObject.getString("package");
                wxPayReq.sign = jsonObject.getString("sign"); // 签名

                // The request is handed to the WeChat app; this method does not receive the
                // payment result.
                payApi.sendReq(wxPayReq);
            } else { // 下单失败
                if (-1 == result.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                Toaster.showToast("支付失败：" + result.getDescription());
            }
        } catch (Exception e) {
            // Covers malformed data and orderInfo strings as well as any runtime failure while
            // building the request.
            Toaster.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * 支付宝支付接口调用
     */
    public static void payWithAliPay(final BaseActivity activity, Map<String, String> params) {
        // Network version of handleAliPayResponse: it posts the caller's params unchanged, then
        // runs the same Alipay flow. It skips the PayEventLogger calls and signals success by
        // posting an event instead of calling a page callback.
        activity.showLoading("支付中···");
        // Typed callback, so onSuccess receives the PayOrderResponceBean directly without a cast.
        ApiClient.postWithJob("http://pay.example:80/pay/payAction_buyKernel.do", params, new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(final PayOrderResponceBean result) {
                activity.dismissLoading();
                if (result.getResult() == 1) {
                    // 更新商品列表
                    PayOrderHelper.updateGoodsList(result.getList());

                    BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>> task = new BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>>() {
                        @Override
                        protected Map<String, String> doInBackground(final PayOrderResponceBean... params) {
                            // 调用SDK支付
                            String orderInfo = params[0].getOrderInfo(); // 订单信息
                            final PayTask alipay = new PayTask(activity);
                            return alipay.payV2(orderInfo, false);
                        }

                        @Override
                        protected void onPostExecute(Map<String, String> result) {
                            Logger.d(result);
                            MessageDialog dialog = new MessageDialog(activity);

                            String resultStatus = result.get("resultStatus");
                            String msg = result.get("memo");
                            String resultInfo = result.get("result");

                            Gson gson = new Gson();
                            AliPaySyncRespBean aliPaySyncRespBean = gson.fromJson(resultInfo, AliPaySyncRespBean.class);

                            switch (resultStatus) {
                                case "9000":
                                    // Success here records only the analytics event and shows the
                                    // fixed success text.
                                    msg = "支付成功";

                                    // 用户行为统计
                                    Map<String, String> payParams = new HashMap<>();
                                    payParams.put("goodsID", SpUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                    payParams.put("type", "aliPay");
                                    payParams.put("timeInterval", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                    payParams.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                    MobclickAgent.onEvent(activity, "kernel_pay_event", payParams);

                                    break;
                                case "8000":
                                case "4000":
                                case "5000":
                                case "6001":
                                case "6002":
                                case "6004":
                                    // Pending-type statuses keep the SDK memo as the dialog text
                                    // and record nothing.
                                    break;
                                default:
                                    msg = aliPaySyncRespBean.getAlipay_trade_app_pay_response().getMsg();
                                    break;
                            }
                            dialog.setButtonText("确定");
                            if (TextUtils.equals("9000", resultStatus)) {
                                // Observers hear of success immediately, before the user sees or
                                // dismisses the dialog.
                                PayStateObservable.getInstance().notifyObservers();

                                // 支付成功
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // After the dialog closes, a PaySuccessEvent is broadcast
                                        // through EventDispatcher so any listening screen can
                                        // react.
                                        EventDispatcher.post(new PaySuccessEvent());
                                    }
                                });
                            }
                            dialog.show(msg, null, R.drawable.bg_recharge01);
                        }
                    };
                    task.executeOnExecutor(BackgroundTask.EXECUTOR, result);
                } else {
                    if (-1 == result.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    Toaster.showToast("支付失败：" + result.getDescription());
                }


            }

            @Override
            public void onFailure(IOException e) {
                activity.dismissLoading();
                Toaster.showToast("支付失败：" + e.getMessage());
            }
        });
    }

    /**
     * 生成微信支付需要的订单参数&&发起接口支付
     */
    public static void payWithWeChatSdk(final BaseActivity activity, Map<String, String> params) {
        // Network version of handleWxPayResponse: it creates the order from the caller's params
        // and refreshes the goods list before the WeChat checks.
        activity.showLoading("支付中···");
        ApiClient.postWithJob("http://pay.example:80/pay/payAction_buyKernel.do", params, new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(final PayOrderResponceBean result) {
                activity.dismissLoading();
                if (result.getResult() == 1) {
                    // 更新商品列表
                    PayOrderHelper.updateGoodsList(result.getList());

                    IWXAPI payApi = WXAPIFactory.createWXAPI(activity, AppUtils.getWxAppId(MGardenApplication.instance));

                    // 判断微信支付环境是否OK
                    if (!payApi.isWXAppInstalled()) {
                        Toaster.showToast("支付失败：未安装微信");
                        // Returning here leaves the order created and the goods list refreshed,
                        // but no payment is sent.
                        return;
                    } else if (payApi.getWXAppSupportAPI() < 0x22000001) { // 微信版本号
                        Toaster.showToast("支付失败：当前微信版本不支持支付功能");
                        return;
                    }

                    com.tencent.mm.opensdk.modelpay.PayReq wxPayReq = new com.tencent.mm.opensdk.modelpay.PayReq();
                    JSONObject jsonObject = (JSONObject) JSONObject.parse(result.getOrderInfo());

                    wxPayReq.appId = jsonObject.getString("appid"); // 应用APPID
                    wxPayReq.partnerId = jsonObject.getString("partnerid"); // 微信支付分配的商户号
                    wxPayReq.prepayId = jsonObject.getString("prepayid"); // 订单号
                    wxPayReq.nonceStr = jsonObject.getString("noncestr"); // 随机字符串
                    wxPayReq.timeStamp = jsonObject.getString("timestamp"); // 时间戳
                    wxPayReq.packageValue = jsonObject.getString("package");
                    wxPayReq.sign = jsonObject.getString("sign"); // 签名

                    // The outcome arrives outside this method, after the WeChat app finishes.
                    payApi.sendReq(wxPayReq);
                } else {
                    if (-1 == result.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    Toaster.showToast("支付失败：" + result.getDescription());
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Network errors clear the loading indicator and show the exception message.
                activity.dismissLoading();
                Toaster.showToast("支付失败：" + e.getMessage());
            }
        });
    }

    /**
     * Replaces the game's goods list with the server's list. A null or empty list, a libGDX app
     * that has not started, or a listener of another type leaves everything unchanged.
     */
    static void updateGoodsList(List<String> goodsList) {

        // An empty server list is treated as "no update", not as an instruction to empty the goods
        // list.
        if (goodsList == null || goodsList.size() == 0) {
            return;
        }

        // Gdx.app is null until the libGDX application has been created, for example when paying
        // before the game screen exists.
        if (Gdx.app == null) {
            return;
        }

        ApplicationListener applicationListener = Gdx.app.getApplicationListener();
        if (applicationListener == null) {
            return;
        }

        // The list is cleared and refilled in place, so any code holding the same list reference
        // sees the new goods without re-fetching it.
        if (applicationListener instanceof GameApplicationListener) {
            ((GameApplicationListener) applicationListener).getGoodsList().clear();
            ((GameApplicationListener) applicationListener).getGoodsList().addAll(goodsList);
        }

    }
}
