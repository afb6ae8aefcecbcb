/*
 * Tests WebViewActivity and the JavaScript bridge it exposes as nativeAndroid, and provides the
 * open, js and web helpers PaymentTest imports. open starts the activity the way the app does and
 * waits until the backend has recorded a new ping to the pay host; js finds a public bridge method
 * by name and argument count and invokes it reflectively; web returns the shadow of the activity's
 * WebView, from which tests read loaded URLs, evaluated JavaScript and back or reload counts.
 * Tests cover loading, progress, refresh, keyboard and back handling, the host check, app facts,
 * stored values, login, third-party sign-in, analytics and the post-payment popup.
 */
package com.elrotro.mgarden.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.net.ApiClient;
import com.elrotro.mgarden.observer.login.LoginObservable;
import com.elrotro.mgarden.observer.sync.SyncObservable;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.widget.PrizeDialog;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {
    /**
     * A page on the app's own host, which the activity loads;
     * loadsOnlyTheAppsOwnPagesUnderTheBridge shows pages on other hosts are not loaded.
     */
    static final String PAGE = "http://www.garden-host.example/market/CourseCenter/CourseHome.html";

    /** Opens a page as the app does, and waits for its pay ping to reach the backend. */
    public static WebViewActivity open(String url, Class<? extends WebViewActivity> screen) throws Exception {
        // The start intent comes from WebViewActivity.startWebActivity called on a plain activity,
        // so its extras are the ones the app itself would send.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startWebActivity(caller, url, screen);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The ping count is taken before the activity is built, so the wait below passes only once
        // this opening has added a ping of its own.
        int pings = pings();
        WebViewActivity page = Robolectric.buildActivity(screen, intent).setup().get();
        awaitTrue(() -> pings() > pings);
        return page;
    }

    /**
     * Counts backend requests whose request key is the pay host's path; it loops over a copy of
     * the recorded requests so requests arriving during the count do not disturb the iteration.
     */
    static int pings() {
        int count = 0;
        for (Map<String, String> request : new ArrayList<>(backend.requests)) {
            count += "pay.app.example/".equals(request.get("request")) ? 1 : 0;
        }
        return count;
    }

    /** Calls the page's nativeAndroid object as the page's JavaScript would. */
    public static Object js(Activity page, String name, Object... args) throws Exception {
        // Calls the first public method with the matching name and parameter count; overloads with
        // the same count are not told apart and arguments are passed as given, so their types must
        // fit the method. An unknown name or count throws NoSuchMethodException.
        Object bridge = web(page).getJavascriptInterface("nativeAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Needed because getMethods also returns public methods declared in a class that
                // is not itself public, such as an anonymous bridge class, and invoking those
                // would otherwise fail with an access error.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static ShadowWebView web(Activity page) {
        // Looks up the view by the app's can_content_view id; the cast requires that view to be a
        // WebView.
        return shadowOf((WebView) page.findViewById(com.elrotro.bk.R.id.can_content_view));
    }

    @Test
    public void browsesAPage() throws Exception {
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        ShadowWebView web = web(page);
        assertEquals(PAGE, web.getLastLoadedUrl());

        // Progress below 100 shows the bar with that value, for example 40; reaching 100 hides it.
        web.getWebChromeClient().onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        assertEquals(40, page.progressBar.getProgress());
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
        assertEquals(View.GONE, page.progressBar.getVisibility());

        // The refresh layout counts the child as scrollable only once the web view has moved off
        // its top, here after scrolling down 300 pixels, which keeps a pull from refreshing
        // mid-page.
        assertFalse(page.swipeRefreshLayout.canChildScrollUp());
        page.webView.scrollTo(0, 300);
        assertTrue(page.swipeRefreshLayout.canChildScrollUp());
        // The pull refresh and the retry button each reload the web view once, giving two reloads.
        page.onRefresh();
        page.retryButton.performClick();
        assertEquals(2, web.getReloadInvocations());

        // Laying out the root view triggers the keyboard check, which reports to the page through
        // onKeyBoardChanged.
        page.getWindow().getDecorView().getRootView().layout(0, 0, 480, 320);
        assertTrue(web.getLastEvaluatedJavascript().startsWith("onKeyBoardChanged('"));

        // A JavaScript alert is shown as the app's MessageDialog.
        web.getWebChromeClient().onJsAlert(page.webView, PAGE, "hello", null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Back goes back in web history while there is any and finishes the activity only when
        // there is none.
        web.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        web.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void openingPingsThePayHostAndRetriesAFailedPing() throws Exception {
        // Binding port 0 gets a free port, which is closed again, so pointing the proxy port at it
        // leaves the first ping unable to connect.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        int pings = pings();
        // Built directly with a url extra instead of through open, which would wait for a ping
        // that cannot arrive yet.
        Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", PAGE)).setup();
        // Gives the failed ping time to happen before confirming it never reached the backend.
        Thread.sleep(300);
        assertEquals(pings, pings());
        // Once the backend acts as proxy the activity's retry gets through without reopening the
        // page, and the ping carries the app's package name.
        backend.useAsProxy();
        awaitTrue(() -> pings() > pings);
        assertEquals("com.elrotro.bk", backend.lastRequest("pay.app.example/").get("app_pkg_name"));
    }

    @Test
    public void loadsOnlyTheAppsOwnPagesUnderTheBridge() throws Exception {
        // A page on another host is not loaded, and neither is one from a new intent or from
        // loadPageUrl; only the new intent naming PAGE loads.
        WebViewActivity page = open("http://elsewhere.example/a.html", WebViewActivity.class);
        assertNull(web(page).getLastLoadedUrl());
        page.onNewIntent(new Intent().putExtra("url", "http://elsewhere.example/b.html"));
        page.loadPageUrl("http://elsewhere.example/prize.html"); // a popup answer naming another host
        assertNull(web(page).getLastLoadedUrl());
        page.onNewIntent(new Intent().putExtra("url", PAGE));
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void answersAppAndDeviceFacts() throws Exception {
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        MGardenApplication app = MGardenApplication.instance;
        // Directory answers are the absolute paths of the application's own directories.
        assertEquals(app.getFilesDir().getAbsolutePath(), js(page, "getFilesDir"));
        assertEquals(app.getCacheDir().getAbsolutePath(), js(page, "getCacheDir"));
        assertEquals(app.getExternalFilesDir("img").getAbsolutePath(), js(page, "getExternalFilesDir", "img"));
        assertEquals(app.getDatabasePath("records.db").getAbsolutePath(), js(page, "getDatabasePath", "records.db"));
        // getBuildConfig returns field values as strings and an empty string for a name it does
        // not know.
        assertEquals("2.7.8", js(page, "getBuildConfig", "VERSION_NAME"));
        assertEquals("68", js(page, "getBuildConfig", "VERSION_CODE"));
        assertEquals("", js(page, "getBuildConfig", "NO_SUCH_KEY"));
        // The IMEI stays empty until READ_PHONE_STATE is granted; the key matches in either case,
        // here IMEI and imei, and any other key gives an empty string.
        assertEquals("", js(page, "getDeviceInfo", "IMEI")); // not granted
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("860000000000001");
        assertEquals("860000000000001", js(page, "getDeviceInfo", "imei"));
        assertEquals("", js(page, "getDeviceInfo", "other"));
    }

    @Test
    public void keepsValuesLevelsAndStayPosition() throws Exception {
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        // A missing value reads as an empty string, and putValue answers the string true.
        assertEquals("", js(page, "getValue", "h5", "k"));
        assertEquals("true", js(page, "putValue", "h5", "k", "v1"));
        assertEquals("v1", js(page, "getValue", "h5", "k"));

        // Levels come from keys made of LEVEL_, the subject and the uid saved under SP_UID_KEY, so
        // LEVEL_art555 of another user is left out; with none stored the answer is empty,
        // otherwise a JSON object keyed by subject.
        SpUtils.putString(page, "SP_UID_KEY", "901");
        assertEquals("", js(page, "getLevel"));
        SpUtils.putString(page, "LEVEL_math901", "4");
        SpUtils.putString(page, "LEVEL_art901", "2");
        SpUtils.putString(page, "LEVEL_art555", "1");
        assertEquals("{\"art\":\"2\",\"math\":\"3\"}", js(page, "getLevel"));

        js(page, "setStayPosition", "course/3");
        assertEquals("course/3", js(page, "getStayPosition"));
    }

    @Test
    public void logsInAndOut() throws Exception {
        final List<Object> told = new ArrayList<>();
        // Both observers append what they are given, so told shows the announcements in order.
        LoginObservable.getInstance().addObserver((o, arg) -> told.add(arg));
        SyncObservable.getInstance().addObserver((o, arg) -> told.add(arg));
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        // login hands its raw JSON to the login observable and finishes the page, while syncOK
        // parses its JSON into a LoginResult for the sync observable.
        js(page, "login", "{\"uid\":\"5\",\"token\":\"t\"}");
        assertTrue(page.isFinishing());
        assertEquals("{\"uid\":\"5\",\"token\":\"t\"}", told.get(0));
        js(page, "syncOK", "{\"uid\":\"6\",\"token\":\"t6\"}");
        assertEquals("6", ((UserResult.LoginResult) told.get(1)).getUid());

        page = open(PAGE, WebViewActivity.class);
        SpUtils.putString(page, "SP_UID_KEY", "5");
        // logout clears the saved user, toasts the message the page passes and finishes the page.
        js(page, "logout", "已退出登录");
        assertNull(UserInfo.get());
        assertEquals("已退出登录", toastText());
        assertTrue(page.isFinishing());

        page = open(PAGE, WebViewActivity.class);
        js(page, "finish");
        assertTrue(page.isFinishing());
    }

    @Test
    public void signsInWithThirdParties() throws Exception {
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        // Without WeChat installed or a QQ user signed in, sign-in ends in toasts; Huawei sign-in
        // without an account evaluates no otherLoginCallback.
        js(page, "otherLogin", "weixin");
        assertEquals("未安装微信", toastText());
        js(page, "otherLogin", "qq");
        assertEquals("第三方登录失败：not signed in", toastText());
        js(page, "otherLogin", "huawei");
        assertFalse(String.valueOf(web(page).getLastEvaluatedJavascript()).startsWith("otherLoginCallback"));

        HashMap<String, Object> qqUser = new HashMap<>();
        qqUser.put("userId", "qq-1");
        qqUser.put("nickname", "Tom's");
        // With a signed-in QQ user the callback gets JSON with the user id as openid, and the
        // apostrophe in the nickname arrives escaped so the single-quoted JavaScript argument
        // stays intact.
        ShareSDK.getPlatform(QQ.NAME).setSignedInUser(qqUser);
        js(page, "otherLogin", "qq");
        String call = web(page).getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("otherLoginCallback('") && call.contains("\"openid\":\"qq-1\"") && call.contains("Tom\\'s"));

        // A Huawei account is reported under openId; both accounts are cleared at the end so later
        // tests start signed out.
        HuaweiApiClient.setSignedInAccount(new SignInHuaweiId("hw-1", "Ann", "at"));
        js(page, "otherLogin", "huawei");
        assertTrue(web(page).getLastEvaluatedJavascript().contains("\"openId\":\"hw-1\""));
        HuaweiApiClient.setSignedInAccount(null);
        ShareSDK.getPlatform(QQ.NAME).removeAccount(true);
    }

    @Test
    public void uploadsABehaviourEvent() throws Exception {
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        // uploadUB logs the given code as a user_behavior analytics event, the last one recorded.
        js(page, "uploadUB", "1001");
        assertArrayEquals(new Object[]{"user_behavior", "1001"}, MobclickAgent.events.get(MobclickAgent.events.size() - 1));
    }

    @Test
    public void showsThePopupForTheGoodsPaidFor() throws Exception {
        backend.addUser("77", "t77");
        // Each goods id gets a popup type and target: type 2 names a page, type 1 an image. Both
        // are then bought through the backend for user 77 so the backend has the purchases to
        // answer about.
        backend.setPopup("g-page", 2, "http://www.app.example/prize.html");
        backend.setPopup("g-dialog", 1, "http://www.app.example/gift.png");
        for (String goods : new String[]{"g-page", "g-dialog"}) {
            Map<String, String> order = new HashMap<>();
            order.put("uid", "77");
            order.put("token", "t77");
            order.put("goodsId", goods);
            ApiClient.post("http://pay.example:80/pay/payAction_buyKernel.do", order).close();
        }
        WebViewActivity page = open(PAGE, WebViewActivity.class);
        // fetchPopupWindow reads uid, token and the current goods id from preferences; for the
        // page-type popup it loads the URL in the activity's web view.
        SpUtils.putString(page, "SP_UID_KEY", "77");
        SpUtils.putString(page, "SP_TOKEN_KEY", "t77");
        SpUtils.putString(page, "SP_CURRENT_PAY_GOODS_ID", "g-page");
        page.fetchPopupWindow();
        awaitTrue(() -> "http://www.app.example/prize.html".equals(web(page).getLastLoadedUrl()));

        // For the image-type popup it shows a PrizeDialog whose own WebView loads the image.
        SpUtils.putString(page, "SP_CURRENT_PAY_GOODS_ID", "g-dialog");
        page.fetchPopupWindow();
        awaitTrue(() -> ShadowDialog.getLatestDialog() instanceof PrizeDialog);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("http://www.app.example/gift.png", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
