/*
 * Hosts app pages in a WebView with pull-to-refresh. It exposes a JavaScript bridge named
 * nativeAndroid through which a page can read and write shared preferences, query device and build
 * values, start payments and third-party logins, and close the screen. Results go back into the
 * page by calling global page functions (otherLoginCallback, paySucceed, onKeyBoardChanged):
 * through loadUrl("javascript:...") before Android M and evaluateJavascript from M on. A finished
 * payment arrives either through onActivityResult or a "com.elrotro.payok" broadcast. Both lead to
 * onPayCallback, which notifies the page or steps back and then requests a popup that is loaded as
 * a page or shown as a PrizeDialog. The static payPending and payOkFromH5 flags are shared by
 * every instance and link the bridge's pay calls to that completion path.
 */
package com.elrotro.mgarden.ui.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.elrotro.bk.R;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.PrizeBean;
import com.elrotro.mgarden.net.ApiClient;
import com.elrotro.mgarden.net.HuaweiLoginHelper;
import com.elrotro.mgarden.net.JsonCallback;
import com.elrotro.mgarden.new_.pay.HuaweiPayHelper;
import com.elrotro.mgarden.new_.pay.PayOrderHelper;
import com.elrotro.mgarden.observer.sync.SyncObservable;
import com.elrotro.mgarden.observer.login.LoginObservable;
import com.elrotro.mgarden.ui.ShareDialogActivity;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.Toaster;
import com.elrotro.mgarden.utils.behavior.PayEventLogger;
import com.elrotro.mgarden.utils.behavior.StayPositionStore;
import com.elrotro.mgarden.utils.behavior.UserPrefKeys;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.widget.PrizeDialog;
import com.elrotro.mgarden.widget.ScrollSwipeRefreshLayout;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses reuse the whole setup; for ShareDialogActivity, onCreate turns refresh off and hides
 * the back button.
 */
public class WebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected WebView webView;
    protected WebViewClient webViewClient;
    protected View retryButton;
    protected HuaweiPayHelper huaweiPayHelper;
    ScrollSwipeRefreshLayout swipeRefreshLayout;
    WebChromeClientImpl chromeClient;
    /* Video playback*/
    private View customView;
    /**
     * Assigned together with customView in onShowCustomView; hideCustomView does nothing unless
     * both are set, and it tells the WebView through this callback once the video view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    ProgressBar progressBar;
    FrameLayout rootLayout;
    Activity activity;
    /**
     * Taken from the launching intent or restored from saved state, replaced by onNewIntent, and
     * written back in onSaveInstanceState so a recreated activity reloads the same address.
     */
    private String currentUrl;
    /**
     * Read from the "isRefresh" extra with a default of true, forced to false for
     * ShareDialogActivity, and saved across recreation.
     */
    boolean refreshEnabled;
    /**
     * The most recent popup request; fetchPopupWindow cancels it before sending a new one, and
     * onDestroy cancels it so no result lands on a destroyed screen.
     */
    private Call popupCall;
    /**
     * A popup whose dialog threw when shown; it is kept in saved state and shown, then cleared, by
     * the next onResume.
     */
    private PrizeBean prizeBean;
    private HuaweiLoginHelper huaweiLoginHelper;
    /**
     * Set by the page through h5HandlePayOkBack. When true, onPayCallback calls paySucceed() in
     * the page instead of stepping back in history; being static, the last value set by any
     * instance applies.
     */
    public static boolean payOkFromH5 = false;
    /**
     * Set to true by the bridge's pay call; payOkReceiver ignores pay-ok broadcasts until it is
     * set. Being static, a pay call in one instance arms the receivers of all instances.
     */
    protected static boolean payPending;
    /**
     * Posted with payCallback to the pay endpoint on every onCreate; nothing in this class adds
     * entries to it.
     */
    static final Map<String, String> commonParams = new HashMap<>();
    // Hosts of the app's pages: the course server and the popup server that names pages after a payment
    static final List<String> APP_PAGE_HOSTS = Arrays.asList("www.garden-host.example", "www.app.example");

    // Retries the request whenever it fails
    static Callback payCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Passing this reuses the same callback, so each later failure also triggers another
            // post.
            ApiClient.postWithCallback("http://pay.app.example", commonParams, this);
        }

        // The response body is not read; only failures matter to this callback.
        @Override
        public void onResponse(Call call, Response response) throws IOException {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // Registered before setContentView and before webView is assigned; the listener checks
        // webView for null, so layout passes that happen before then send nothing to a page.
        listenKeyboardChanges();
        setContentView(R.layout.webview);
        retryButton = findViewById(R.id.online_error_btn_retry);
        // Hidden at start; its click handler below reloads the current page.
        retryButton.setVisibility(View.GONE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        webView = findViewById(R.id.can_content_view);
        rootLayout = findViewById(R.id.rootLayout);
        initWebSettings();
        // A fresh start reads the URL and refresh flag from the intent, while a recreation
        // restores them from the bundle together with any pending prize popup.
        if (savedInstanceState == null) {
            currentUrl = getIntent().getStringExtra("url");
            refreshEnabled = getIntent().getBooleanExtra("isRefresh", true);
        } else {
            currentUrl = savedInstanceState.getString("url", "");
            refreshEnabled = savedInstanceState.getBoolean("isRefresh");
            prizeBean = savedInstanceState.getParcelable("mPrizeBean");
        }
        if (this instanceof ShareDialogActivity) {
            refreshEnabled = false;
            findViewById(R.id.back).setVisibility(View.GONE);
        }
        swipeRefreshLayout = findViewById(R.id.refresh);
        swipeRefreshLayout.setViewGroup(webView);
        progressBar = findViewById(R.id.progress_bar);
        chromeClient = new WebChromeClientImpl();
        webView.setWebChromeClient(chromeClient);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setEnabled(refreshEnabled);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The Huawei pay helper is created only when a WeChat app id is configured, the network is
        // up and the application id lacks ".bk"; getPayTypes offers "huaweiPay" only when this
        // helper exists.
        if (!TextUtils.isEmpty(AppUtils.getWxAppId(this.getApplicationContext()))) {
            if (AppUtils.isNetworkAvailable(this.getApplicationContext())) {
                if (!BuildConfig.APPLICATION_ID.contains(".bk")) {
                    huaweiPayHelper = new HuaweiPayHelper(this);
                }
            }
        }
        JsBridge bridge = new JsBridge();
        // Every page loaded here can call the JsBridge methods as nativeAndroid.*; onDestroy
        // removes the interface before destroying the view.
        webView.addJavascriptInterface(bridge, "nativeAndroid");
        // Goes through the host check in loadPageUrl, so a missing URL or one on another host
        // leaves the view blank.
        loadPageUrl(currentUrl);

        // Paired with unregisterPayReceiver in onDestroy.
        registerPayReceiver();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }

            }
        });

        // Sent on each creation; failures keep reposting through payCallback.
        ApiClient.postWithCallback("http://pay.app.example", commonParams, payCallback);
    }

    /**
     * Collects the current user's level preferences as a JSON object keyed by the bare level name.
     * Example: a preference named PREFIX + "math" + uid with value 4 becomes {"math":"3"}; PREFIX
     * and uid are removed with replaceAll, so both act as regular expressions and every occurrence
     * is stripped. Values are turned into strings, and "4" in any letter case is reported as "3".
     */
    public String buildLevelJson() {
        Map<String, ?> sps = SpUtils.getAll(getApplicationContext());
        String uid = SpUtils.getString(getApplicationContext(), "SP_UID_KEY");
        HashMap<String, String> data = new HashMap<>();
        Set<String> keys = sps.keySet();
        for (String key : keys) {
            if (key.startsWith(UserPrefKeys.PREFIX) && key.contains(uid)) {
                String value = "" + sps.get(key);
                data.put(key.replaceAll(UserPrefKeys.PREFIX, "").replaceAll(uid, ""), value
                        .equalsIgnoreCase("4") ? "3" : value);
            }
        }
        // Returns an empty string rather than "{}" when no preference matched.
        if (data.size() > 0) {
            return JSONObject.toJSONString(data);
        }
        return "";
    }

    class JsBridge {
        @JavascriptInterface
        public String getExternalFilesDir(String name) {
            return MGardenApplication.instance.getExternalFilesDir(name).getAbsolutePath();
        }

        @JavascriptInterface
        public String getFilesDir() {
            return MGardenApplication.instance.getFilesDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getCacheDir() {
            return MGardenApplication.instance.getCacheDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getDatabasePath(String name) {
            return MGardenApplication.instance.getDatabasePath(name).getAbsolutePath();
        }

        @JavascriptInterface
        public String getValue(String spName, String key) {
            // Reads the whole map so a value of any stored type (int, boolean, string set) comes
            // back as its string form; a missing key gives "".
            SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
            Map<String, ?> values = sp.getAll();
            if (values.containsKey(key)) {
                return "" + values.get(key);
            }
            return "";
        }

        @JavascriptInterface
        public String putValue(String spName, String key, String value) {
            SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
            // commit writes synchronously, so the page learns at once whether the write succeeded;
            // values are always stored as strings.
            boolean committed = sp.edit().putString(key, value).commit();
            return committed ? "true" : "false";
        }

        @JavascriptInterface
        public String getBuildConfig(String configKey) {
            // Looks up a static BuildConfig field by its exact name, e.g. "DEBUG" gives "true" or
            // "false"; an unknown name or a null value gives "".
            try {
                Class buildConfigClass = BuildConfig.class;
                Field f = buildConfigClass.getDeclaredField(configKey);
                f.setAccessible(true);
                Object o = f.get(null);
                if (o == null) {
                    return "";
                }
                return "" + o;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public void login(String content) {
            // The unqualified finish() resolves to the bridge's own finish below, which posts the
            // activity's finish to the UI thread. The observers are then notified on the bridge
            // thread with the page's raw string.
            finish();
            LoginObservable.getInstance().notifyObservers(content);
        }

        @JavascriptInterface
        public void logout(final String content) {
            // Logout, the toast, the exit transition and finish all run in order on the UI thread;
            // overridePendingTransition is set before finish so the fade applies to this exit.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MGardenApplication.instance.logout();
                    Toaster.showToast(content);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    WebViewActivity.this.finish();
                }
            });

        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public String getDeviceInfo(String key) {
            // Matches the key without regard to case; any key other than IMEI or MAC gives "".
            if (key.equalsIgnoreCase("IMEI")) {
                return AppUtils.getImei(MGardenApplication.instance);
            } else if (key.equalsIgnoreCase("MAC")) {
                return AppUtils.getMacAddress();
            }
            return "";
        }

        @JavascriptInterface
        public String getPayTypes() {
            // Returns a JSON array such as ["aliPay","wxPay"]. Class.forName either returns a
            // class or throws, so each check only tests whether that payment SDK class is on the
            // classpath, while huaweiPay depends on the helper made in onCreate.
            ArrayList<String> payTypes = new ArrayList<>();
            if (huaweiPayHelper != null) {
                payTypes.add("huaweiPay");
            }
            try {
                if (Class.forName("com.alipay.sdk.app.PayTask") != null) {
                    payTypes.add("aliPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                if (Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory") != null) {
                    payTypes.add("wxPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return JSONObject.toJSONString(payTypes);
        }

        @JavascriptInterface
        public void pay(final String payType, final String payData, final String goodsId) {
            // Armed before the arguments are checked, so even a call with an empty type or data
            // enables the pay-ok receiver.
            payPending = true;
            if (!TextUtils.isEmpty(payType) && !TextUtils.isEmpty(payData)) {

                if (!TextUtils.isEmpty(goodsId)) {
                    // The goods id is stored for fetchPopupWindow, which sends it as "goodId"
                    // after payment, and is also logged as a click event with type and channel.
                    SpUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goodsId);
                    Map<String, String> kvs = new HashMap<>();
                    kvs.put("goodsID", goodsId);
                    kvs.put("type", payType);
                    kvs.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                    MobclickAgent.onEvent(WebViewActivity.this, "user_click_pay", kvs);
                }

                // The type is matched without regard to case; an unknown type starts no payment.
                if ("huaweiPay".equalsIgnoreCase(payType)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (huaweiPayHelper != null) {
                                // runWhenReady may run its task later, so the helper is checked
                                // again because onDestroy can release and null it in between.
                                huaweiPayHelper.runWhenReady(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (huaweiPayHelper != null) {
                                            PayEventLogger.log(PayEventLogger.eventCode + "");
                                            PayOrderHelper.parsePayReq(WebViewActivity.this, payData, huaweiPayHelper);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if ("wxPay".equalsIgnoreCase(payType)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayEventLogger.log(PayEventLogger.eventCode + "");
                            PayOrderHelper.handleWxPayResponse(WebViewActivity.this, payData);
                        }
                    });
                } else if ("aliPay".equalsIgnoreCase(payType)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayEventLogger.log(PayEventLogger.eventCode + "");
                            PayOrderHelper.handleAliPayResponse(WebViewActivity.this, payData);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void h5HandlePayOkBack(boolean back) {
            // Lets the page choose what onPayCallback does after a payment: notify it or go back
            // in history.
            payOkFromH5 = back;
        }

        @JavascriptInterface
        public void uploadUB(String eventCode) {
            // Forwards a page-supplied event code to the same logger that the pay paths use.
            PayEventLogger.log(eventCode);
        }

        @JavascriptInterface
        public void otherLogin(String type) {
            // Empty or unrecognised types are ignored; each login method switches to the UI thread
            // itself.
            if (!TextUtils.isEmpty(type)) {
                if (type.equalsIgnoreCase("weixin")) {
                    loginWithWeChat();
                } else if (type.equalsIgnoreCase("qq")) {
                    loginWithQQ();
                } else if (type.equalsIgnoreCase("huawei")) {
                    loginWithHuawei();
                }
            }
        }

        @JavascriptInterface
        public void syncOK(String userResult) {
            // Parses the page's JSON into a LoginResult and notifies sync observers on the bridge
            // thread.
            UserResult.LoginResult result = JSONObject.parseObject(userResult, UserResult.LoginResult.class);
            SyncObservable.getInstance().notifyObservers(result);
        }

        @JavascriptInterface
        public String getLevel() {
            return buildLevelJson();
        }

        @JavascriptInterface
        public String getStayPosition() {
            // Reads and writes a single shared store, so a position set by one page can be read by
            // another.
            return StayPositionStore.getInstance().get();
        }

        @JavascriptInterface
        public void setStayPosition(String s) {
            StayPositionStore.getInstance().set(s);
        }
    }

    /**
     * Always returns true at once; the real outcome reaches the page later through
     * otherLoginCallback. The helper is created lazily, reused across attempts and released in
     * onDestroy.
     */
    public boolean loginWithHuawei() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("启动华为HMS...");
                if (huaweiLoginHelper == null) {
                    huaweiLoginHelper = new HuaweiLoginHelper(WebViewActivity.this);
                }

                huaweiLoginHelper.login(new HuaweiLoginHelper.HuaweiLoginListener() {
                    @Override
                    public void onError() {
                        dismissLoading();
                        // After an error the loading indicator is dismissed and the account is
                        // signed out; a cancel only dismisses the indicator.
                        huaweiLoginHelper.signOut();
                    }

                    @Override
                    public void onCancel() {
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(SignInHuaweiId accountInfo) {
                        // Account fields go into a map that toJsArgument turns into escaped JSON;
                        // gender and status are numbers converted to strings.
                        HashMap<String, String> jsonObject = new HashMap<>();
                        jsonObject.put("openId", accountInfo.getOpenId());
                        jsonObject.put("disPlayName", accountInfo.getDisplayName());
                        jsonObject.put("photoUrl", accountInfo.getPhotoUrl());
                        jsonObject.put("accessToken", accountInfo.getAccessToken());
                        jsonObject.put("gender", "" + accountInfo.getGender());
                        jsonObject.put("status", "" + accountInfo.getStatus());
                        jsonObject.put("serviceCountryCode", accountInfo.getServiceCountryCode());
                        if (webView != null) {
                            showLoading("登录中...", 6000);
                            // The same call is made through a javascript: URL before Android M and
                            // through evaluateJavascript from M on; the returned value is ignored.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                webView.loadUrl("javascript:otherLoginCallback('" + toJsArgument(jsonObject) + "')");
                            } else {
                                webView.evaluateJavascript("otherLoginCallback('" + toJsArgument(jsonObject) + "')",
                                        new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        return true;
    }

    public boolean loginWithWeChat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IWXAPI wxApi = WXAPIFactory.createWXAPI(WebViewActivity.this, AppUtils.getWxAppId(MGardenApplication.instance));
                // A missing WeChat app or a WeChat version below the level needed for login each
                // shows a toast and stops before any loading indicator appears.
                if (!wxApi.isWXAppInstalled()) {
                    Toaster.showToast("未安装微信");
                    return;
                }
                if (wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.OPENID_SUPPORTED_SDK_INT) {
                    Toaster.showToast("当前微信版本不支持第三方登录");
                    return;
                }
                Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                // The listener is set before showUser, so the authorization result is routed to
                // it; the returned user map is passed to the page unchanged.
                platform.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int action, final HashMap<String, Object>
                            hashMap) {
                        Logger.i("onComplete-->" + hashMap);
                        // The WebView call is posted to the UI thread, and webView is checked
                        // because onDestroy sets it to null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    showLoading("登录中...", 6000);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        webView.loadUrl("javascript:otherLoginCallback('" + toJsArgument(hashMap)
                                                + "')");
                                    } else {
                                        webView.evaluateJavascript("otherLoginCallback('" + toJsArgument(hashMap)
                                                + "')", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int action, Throwable throwable) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });

                        Toaster.showToast("第三方登录失败：" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        Toaster.showToast("取消第三方登录");
                    }
                });
                showLoading("启动微信...");
                platform.showUser(null);
            }
        });
        return true;
    }

    public boolean loginWithQQ() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME);
                qqPlatform.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int action, final HashMap<String, Object> hashMap) {
                        // Adds the QQ user id from the platform's stored record as "openid" before
                        // the map is handed to the page.
                        hashMap.put("openid", qqPlatform.getDb().getUserId());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("onComplete-->" + hashMap);

                                if (webView != null) {
                                    showLoading("登录中...", 6000);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        webView.loadUrl("javascript:otherLoginCallback('" + toJsArgument(hashMap)
                                                + "')");
                                    } else {
                                        webView.evaluateJavascript("otherLoginCallback('" + toJsArgument(hashMap)
                                                + "')", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int action, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                Toaster.showToast("第三方登录失败：" + throwable.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                Toaster.showToast("取消第三方登录");
                            }
                        });

                    }
                });
                showLoading("启动QQ...");
                qqPlatform.showUser(null);
            }
        });
        return true;
    }

    // Serializes data as JSON escaped for use inside a single-quoted JavaScript string
    private static String toJsArgument(Object data) {
        return JSONObject.toJSONString(data).replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any loading indicator left from a login flow that went to another app and came
        // back.
        dismissLoading();
        if (prizeBean != null) {
            try {
                new PrizeDialog(this, prizeBean).show();
                // Cleared only after show succeeds; if show throws, the popup is kept and retried
                // on the next resume.
                prizeBean = null;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * 启动一个Web活动
     *
     * @param activity 启动对象
     * @param url
     * @param web      需要启动的Web Activity
     */
    public static void startWebActivity(Activity activity, String url, Class web) {
        // Only the URL is passed, so the target reads "isRefresh" with its default of true; web
        // can be any activity class that reads the "url" extra.
        Intent intent = new Intent(activity, web);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        try {
            if (webView != null) {
                // onProgressChanged stops the refresh spinner once loading reaches 100.
                webView.reload();
            }
        } catch (Exception exception) {
        }
    }

    void initWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // Requests focus from touch so that input fields in the page can receive the keyboard.
        webView.requestFocusFromTouch();

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // Downloads are handed to whichever app handles the URL; if none can, the
                    // exception is swallowed and nothing happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Images load automatically only from KitKat on; on older versions this is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A custom app-cache path is set only when the channel name contains "xiaomi" and an
        // external cache directory exists; other builds enable the app cache without setting a
        // path.
        if (AppUtils.getChannel(getApplicationContext()).contains("xiaomi")) {
            if (getExternalCacheDir() != null) {
                webSettings.setAppCachePath(getExternalCacheDir().getAbsolutePath());
            }
        }
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media in the page start playing without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases helpers and the receiver first, then tears down the WebView; any callback that
        // arrives afterwards finds webView null and skips its JavaScript call.
        if (huaweiPayHelper != null) {
            huaweiPayHelper.release();
            huaweiPayHelper = null;
        }

        // isExecuted is true once the call has been enqueued, so only a sent request is cancelled.
        if (popupCall != null && popupCall.isExecuted()) {
            popupCall.cancel();
        }

        unregisterPayReceiver();
        if (huaweiLoginHelper != null) {
            huaweiLoginHelper.release();
            huaweiLoginHelper = null;
        }


        // Detaches every view from the WebView's parent, removes the bridge, destroys the view and
        // drops the reference; an exception here (for example a missing parent) is ignored.
        try {
            ((ViewGroup) webView.getParent()).removeAllViews();
            webView.removeJavascriptInterface("nativeAndroid");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
        }
    }

    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Back first closes a full-screen video, then steps back in page history, and only when there
     * is no history leaves the activity; exceptions are printed rather than thrown.
     */
    @Override
    public void onBackPressed() {
        try {
            if (customView != null) {
                hideCustomView();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one. currentUrl is
        // updated even when loadPageUrl refuses the host and loads nothing.
        setIntent(intent);
        String url = intent.getStringExtra("url");
        currentUrl = url;
        loadPageUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", currentUrl);
        if (prizeBean != null) {
            // The prize is saved only when one is pending, and onCreate restores it under the same
            // key.
            outState.putParcelable("mPrizeBean", prizeBean);
        }
        outState.putBoolean("isRefresh", refreshEnabled);
    }

    /**
     * Drives the progress bar, native alerts, poster and loading views for video, and full-screen
     * video by swapping the WebView for the custom view.
     */
    class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: progress 40 shows the bar at 40 of 100; reaching 100 hides the bar and ends
            // any pull-to-refresh spinner.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.setButtonText("确定");
                messageDialog.setTitle("");
                messageDialog.show(message, null, R.mipmap.ic_launcher);
                result.cancel();
            } catch (Exception exception) {
            }
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(new int[]{
                    Color.TRANSPARENT
            }, 1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // A transparent full-size frame shown while a video loads.
            FrameLayout frameLayout = new FrameLayout(WebViewActivity.this);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT));
            frameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            return frameLayout;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is allowed: a second request is refused by calling its
            // callback's onCustomViewHidden at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                webView.setVisibility(View.VISIBLE);
                return;
            }
            rootLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT));
            // INVISIBLE rather than GONE, so the WebView keeps its layout while the video covers
            // it.
            webView.setVisibility(View.INVISIBLE);
            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }

    /**
     * Makes the WebView visible and removes the video view before telling the WebView it is
     * hidden; customViewCallback itself is not cleared.
     */
    private void hideCustomView() {
        if (customView == null || customViewCallback == null) {
            return;
        }
        webView.setVisibility(View.VISIBLE);
        rootLayout.removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    /**
     * Runs on the UI thread from both onActivityResult and the pay-ok receiver. It notifies the
     * page if it asked to handle success, otherwise leaves the payment page by going back, and in
     * both cases requests a popup.
     */
    public void onPayCallback() {
        if (payOkFromH5) {
            notifyPaySucceed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
        fetchPopupWindow();
    }

    public void notifyPaySucceed() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Calls the page's global paySucceed(); the result is ignored.
                webView.loadUrl("javascript:paySucceed()");
            } else {
                webView.evaluateJavascript("paySucceed()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        }
    }

    public void fetchPopupWindow() {
        // Cancels any earlier request that was sent so only the latest response is acted on.
        if (popupCall != null && popupCall.isExecuted()) {
            popupCall.cancel();
        }
        Map<String, String> map = new HashMap<>();
        map.put("uid", SpUtils.getString(getApplicationContext(), "SP_UID_KEY"));
        map.put("token", SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
        // Sends the stored uid and token, a fixed action id and the goods id saved by the bridge's
        // pay call, with "" when none was saved.
        map.put("actionId", "3");
        map.put("goodId", SpUtils.getString(getApplicationContext(), "SP_CURRENT_PAY_GOODS_ID", ""));
        popupCall = ApiClient.postWithJob("http://www.app.example:80/app_file/gameAction_getPopupWindow.do", map,
                new JsonCallback<PrizeBean>(PrizeBean.class) {
                    @Override
                    public void onSuccess(final PrizeBean retPrizeBean) {
                        // Only a result of 1 is acted on. Open mode 2 loads the returned URL,
                        // which still passes the host check in loadPageUrl; any other mode shows a
                        // PrizeDialog. If showing the dialog throws, the prize is stored for
                        // onResume.
                        if (retPrizeBean.getResult() == 1) {
                            if (2 == retPrizeBean.getOpenMode()) {
                                loadPageUrl(retPrizeBean.getUrl());
                            } else {
                                try {
                                    new PrizeDialog(WebViewActivity.this, retPrizeBean).show();
                                } catch (Exception e) {
                                    prizeBean = retPrizeBean;
                                }
                            }

                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK (-1) with request code 2184 is handled here, and for RESULT_OK super is
        // not called. A signed-in user with an empty token closes the screen; otherwise, including
        // when there is no user, the payment result is processed.
        if (resultCode == -1) {
            if (2184 == requestCode) {
                if (UserInfo.get() != null && TextUtils.isEmpty(UserInfo.get().getToken())) {
                    finish();
                } else {
                    onPayCallback();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Every result, whatever its code, is also forwarded to both Huawei helpers while they
        // exist.
        if (huaweiPayHelper != null) {
            huaweiPayHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (huaweiLoginHelper != null) {
            huaweiLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Loads only the app's own pages: every page in this view gets the nativeAndroid bridge
    public void loadPageUrl(String url) {
        if (webView != null) {
            if (!TextUtils.isEmpty(url) && APP_PAGE_HOSTS.contains(Uri.parse(url).getHost())) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * A receiver registered this way runs onReceive on the main thread, so runOnUiThread executes
     * the callback right away.
     */
    BroadcastReceiver payOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (payPending) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPayCallback();
                    }
                });
            }
        }
    };

    void registerPayReceiver() {
        try {
            // Any registration error is swallowed, which leaves the activity without pay-ok
            // broadcasts.
            registerReceiver(payOkReceiver, new IntentFilter("com.elrotro.payok"));
        } catch (Exception e) {
        }
    }

    void unregisterPayReceiver() {
        try {
            // Unregistering a receiver that was never registered throws; the exception is only
            // printed.
            unregisterReceiver(payOkReceiver);
        } catch (Exception unused) {
            unused.printStackTrace();
        }
    }

    // Tells the page whether the soft keyboard is shown and where the visible area ends
    void listenKeyboardChanges() {
        // One Rect is reused for every layout pass; the listener runs whenever the root's layout
        // bounds change, so the page can receive repeated calls with the same values.
        final View rootView = getWindow().getDecorView().getRootView();
        final Rect visibleFrame = new Rect();
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
                    oldTop, int oldRight, int oldBottom) {
                try {
                    rootView.getWindowVisibleDisplayFrame(visibleFrame);
                    // The keyboard counts as shown when the visible area ends more than 100 pixels
                    // above the root's bottom. Example: a root height of 1920 and a visible bottom
                    // of 1100 gives 1100 < 1820, so true; a bottom of 1880 gives false. Both
                    // values reach the page as strings.
                    boolean keyboardShown = visibleFrame.bottom < (rootView.getHeight() - 100);
                    if (webView != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            webView.loadUrl("javascript:onKeyBoardChanged('" + keyboardShown + "','" + visibleFrame
                                    .bottom + "')");
                        } else {
                            webView.evaluateJavascript("onKeyBoardChanged('" + keyboardShown + "','" + visibleFrame
                                    .bottom + "')", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }
}
