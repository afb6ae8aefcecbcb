/*
 * Exercises the Android host bridge under Robolectric. Each test calls bridge methods against the
 * launcher activity and checks a visible effect: started intents, dialogs, toasts, preferences,
 * window flags, or calls recorded by the stubbed SDKs. Started intents are read back one at a time
 * through started(), so each check must follow the bridge call that queued it. Several tests first
 * save a user with saveUserInfo, because course URLs, game launches and the story-app intent carry
 * that user's uid and token. Some SDK stubs keep static state that outlives a test, such as
 * signed-in platforms or a published update, so the tests that set it clear it again.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.ui.ShareDialogActivity;
import com.elrotro.mgarden.utils.bridge.HostBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HostBridgeTest extends AppTestBase {
    /**
     * JUnit makes a new instance for every test, so each test gets a freshly launched bridge.
     * Field initializers run top to bottom, so launcher below reads Gdx.app only after
     * launchBridge has returned.
     */
    HostBridge bridge = launchBridge();
    AndroidLauncher launcher = (AndroidLauncher) Gdx.app;

    /**
     * Pops the next intent the launcher started, or null when none is queued. Each call consumes
     * one intent, so calls must follow the order of the bridge calls being checked.
     */
    Intent started() {
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void answersFactsComputedOnTheDevice() {
        assertEquals(68, bridge.getVersionCode());
        assertEquals("2.7.8", bridge.getVersionName());
        assertEquals("android", bridge.getPlatformName());
        assertEquals("com.elrotro.bk", bridge.getPackageName());
        assertEquals("official", bridge.getChannel());
        assertEquals(DeviceUtils.deviceId, bridge.getDeviceId());
        assertEquals(36, bridge.getUniqueId().length());
        // Two calls must agree, so the id is kept once made, not produced anew on each call.
        assertEquals(bridge.getUniqueId(), bridge.getUniqueId());
        assertEquals("http://www.garden-host.example:80/", bridge.getServerUrl());
        assertEquals(MGardenApplication.instance.getExternalFilesDir("").getAbsolutePath() + "/", bridge.getExternalFilesPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 1024, 512); // 4 KiB blocks
        // Worked number: 512 available blocks × 4096 bytes = 2,097,152 bytes = 2 MiB. So the
        // result follows the available count, not the 1024 free blocks (4 MiB) or the 2048 total.
        assertEquals(2, bridge.getAvailableStorageMb());
        assertFalse(bridge.hasFlag(launcher));
        assertFalse(bridge.isRestricted(launcher));
        assertFalse(bridge.canUseLauncher(launcher));
        assertTrue(bridge.getConfig() instanceof GameConfig);
        // With no active network set in the shadow ConnectivityManager, Wi-Fi reads as off. The
        // next lines make a connected Wi-Fi network active, which flips the answer.
        assertFalse(bridge.isWifiConnected());
        shadowOf(launcher.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.isWifiConnected());
    }

    @Test
    public void keepsTheScreenOnAndPicksADate() {
        // Turning the flag on and then off must leave FLAG_KEEP_SCREEN_ON clear, so passing false
        // has to remove the flag, not merely skip adding it.
        bridge.setKeepScreenOn(true);
        bridge.setKeepScreenOn(false);
        assertEquals(0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final List<String> answers = new ArrayList<>();
        Input.TextInputListener listener = new Input.TextInputListener() {
            @Override
            public void input(String text) {
                answers.add(text);
            }

            @Override
            public void canceled() {
                answers.add("canceled");
            }
        };
        // The date text preselects the picker. DatePicker months count from zero, so March appears
        // as 2 in the check below.
        bridge.showDatePicker("生日", "2020年03月05日", listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        assertEquals(Arrays.asList(2020, 2, 5), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        // Confirming must yield the date without zero padding, 2020年3月5日, as the final assertion
        // expects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Text that cannot be parsed falls back to the picker showing 2016, month index 1
        // (February), day 1.
        bridge.showDatePicker("生日", "not a date", listener);
        picker = (DatePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(Arrays.asList(2016, 1, 1), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The answers are asserted only after idling the main looper and then running the app's
        // queued runnables by hand, as the render loop would. The listener may therefore be called
        // from either stage, but both answers must arrive in this order.
        shadowOf(launcher.getMainLooper()).idle();
        for (Runnable runnable : ((AndroidApplication) Gdx.app).getRunnables()) { // the game's render loop
            runnable.run();
        }
        assertEquals(Arrays.asList("2020年3月5日", "canceled"), answers);
    }

    @Test
    public void opensWebCentresWithTheCommonParams() {
        bridge.openCourseCenter(launcher, "1");
        Intent intent = started();
        assertEquals(CourseCenterActivity.class.getName(), intent.getComponent().getClassName());
        // Unlike getServerUrl, these page URLs carry no :80 port. With no saved user, uid and
        // token are empty, and classTypeList is empty too.
        assertEquals("http://www.garden-host.example/market/CourseCenter/CourseHome.html?uid=&token=&client_version=68"
                + "&package_name=com.elrotro.bk&channel=official&classTypeList=", intent.getStringExtra("url"));

        bridge.saveUserInfo(new UserInfo("3", "t3"));
        // The pageInfo preference, keyed by the saved uid, supplies classTypeList. The flush
        // commits the value so that the bridge can read it.
        Gdx.app.getPreferences("pageInfo").putString("3", "1,2").flush();
        // Type "2" must open the CourseCenter page, whereas type "1" above opened CourseHome.
        bridge.openCourseCenter(launcher, "2");
        Uri url = Uri.parse(started().getStringExtra("url"));
        assertEquals("/market/CourseCenter/CourseCenter.html", url.getPath());
        assertEquals(Arrays.asList("3", "t3", "1,2"), Arrays.asList(url.getQueryParameter("uid"),
                url.getQueryParameter("token"), url.getQueryParameter("classTypeList")));
        bridge.openFavorableCenter(launcher);
        assertTrue(started().getStringExtra("url").contains("/html/favorable.html?uid=3&"));
        bridge.openCoupons(launcher);
        assertEquals(MessageCenterActivity.class.getName(), started().getComponent().getClassName());
        // The common parameters are appended to the given URL after "?", with uid first and token
        // second.
        bridge.openMessageCenter(launcher, "http://www.app.example/msg.html");
        assertTrue(started().getStringExtra("url").startsWith("http://www.app.example/msg.html?uid=3&token=t3"));
        bridge.openShareDialog(launcher, "http://www.app.example/share.html");
        assertEquals(ShareDialogActivity.class.getName(), started().getComponent().getClassName());
        // openUrl takes no activity, yet its ACTION_VIEW intent on the plain URL is still read
        // from the launcher's queue.
        bridge.openUrl("http://www.app.example/");
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.app.example/", intent.getDataString());
    }

    @Test
    public void savesTheUserAndSignsOutOfThirdParties() {
        bridge.saveUserInfo(new UserInfo("20", "t20"));
        assertEquals("t20", UserInfo.get().getToken());
        // With no WeChat app on the test device, login stops at once with the failure toast.
        bridge.wechatLogin(launcher);
        assertEquals("登录失败：未安装微信", toastText());
        HashMap<String, Object> user = new HashMap<>();
        user.put("userId", "x");
        // ShareSDK hands out one static platform object per name. The stub platforms count as
        // signed in while a user map is set, so isAuthValid turning false shows that logout
        // removed both accounts.
        ShareSDK.getPlatform(QQ.NAME).setSignedInUser(user);
        ShareSDK.getPlatform(Wechat.NAME).setSignedInUser(user);
        assertTrue(bridge.logoutThirdParty(launcher));
        assertFalse(ShareSDK.getPlatform(QQ.NAME).isAuthValid());
        assertFalse(ShareSDK.getPlatform(Wechat.NAME).isAuthValid());
    }

    @Test
    public void startsACourseOnlyForASavedUser() {
        // Without a saved user, starting a game opens nothing: started() returning null shows that
        // no intent was queued.
        bridge.startGame("exam");
        assertNull(started());
        bridge.saveUserInfo(new UserInfo("22", "t22"));
        bridge.startGameWithLevel("c9", 2);
        Intent intent = started();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("22", intent.getStringExtra("uid"));
        assertEquals("c9", intent.getStringExtra("classId"));
        assertEquals(2, intent.getIntExtra("pyLevel", -1));
        // classPath is the external files path plus classes/. The -1 default above only marks a
        // missing pyLevel extra.
        assertEquals(bridge.getExternalFilesPath() + "classes/", intent.getStringExtra("classPath"));
    }

    @Test
    public void installsAnApkThroughTheFileProvider() {
        File apk = new File(launcher.getExternalFilesDir(""), "update.apk");
        // The apk must be exposed through the FileProvider authority, with the external files dir
        // mapped to external_files. Read permission is granted on the intent, so the receiving
        // installer can open the content URI.
        bridge.installApk(apk);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.elrotro.bk.fileProvider/external_files/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void tracksEvents() {
        // The static event list may already hold entries, so the checks count from before.
        int before = MobclickAgent.events.size();
        bridge.trackEvent(launcher, "open_shop", Collections.singletonMap("from", "map"));
        bridge.trackEvent(launcher, "open_map", null);
        // An empty event id is dropped, which is why three calls add only two entries. A null map
        // is recorded as null.
        bridge.trackEvent(launcher, "", null);
        assertEquals(before + 2, MobclickAgent.events.size());
        assertArrayEquals(new Object[]{"open_shop", Collections.singletonMap("from", "map")}, MobclickAgent.events.get(before));
        assertArrayEquals(new Object[]{"open_map", null}, MobclickAgent.events.get(before + 1));
    }

    @Test
    public void checksForAnUpdate() {
        // With false and no newer version the check shows nothing; with true it toasts that the
        // app is already current.
        bridge.checkAppUpdate(launcher, false);
        assertNull(toastText());
        bridge.checkAppUpdate(launcher, true);
        assertEquals("已是最新版本，无需更新", toastText());
        // 1024 × 1024 bytes appears as 1.00MB in the title. The change log is read as HTML, so the
        // <b> tags vanish from the message.
        AIUpdateSDK.setPublished(new UpdateInfo("3.0.0", 1024 * 1024, "<b>新课程</b>", false));
        bridge.checkAppUpdate(launcher, false);
        // The stub answers inside updateCheck, so the dialog already exists. Clearing the
        // published update keeps it from reaching later tests.
        AIUpdateSDK.setPublished(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级通知[3.0.0, 1.00MB]", shadowOf(dialog).getTitle().toString());
        assertEquals("新课程", shadowOf(dialog).getMessage().toString());
        // The positive button must request the download, which the stub counts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, AIUpdateSDK.downloads);
    }

    @Test
    public void launchesTheStoryApp() {
        bridge.saveUserInfo(new UserInfo("26", "t26"));
        // The story app is reached through an implicit action. Its extras hand over the saved
        // user, server URL, channel and version code.
        bridge.launchStoryApp(launcher);
        Intent intent = started();
        assertEquals("com.elrotro.story.launcher", intent.getAction());
        assertEquals(Arrays.asList("26", "t26", "http://www.garden-host.example:80/", "official", 68), Arrays.asList(
                intent.getStringExtra("uid"), intent.getStringExtra("token"), intent.getStringExtra("host"),
                intent.getStringExtra("channel"), intent.getIntExtra("versionCode", 0)));
    }

    @Test
    public void asksForTheRuntimePermissionsOnce() {
        // With RECORD_AUDIO granted beforehand, the request must hold exactly the three
        // permissions checked below.
        shadowOf(MGardenApplication.instance).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.requestPermissions(launcher);
        Object first = shadowOf(launcher).getLastRequestedPermission();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        // Sorted so that the check does not depend on the order in which the bridge lists the
        // permissions.
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // A second call must not ask again: the last request stays the very same object.
        bridge.requestPermissions(launcher);
        assertSame(first, shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void registersTheGamesListenerAndShares() {
        HostBridge.ActionListener listener = new HostBridge.ActionListener() {
        };
        assertTrue(bridge.registerListener(launcher, listener));
        assertSame(listener, launcher.getActionListener());

        final List<String> outcomes = new ArrayList<>();
        // Share outcomes arrive as content changes under the provider's share URI. The last path
        // segment, fail or ok, is recorded.
        launcher.getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.bk.provider/share"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        outcomes.add(uri.getLastPathSegment());
                    }
                });
        ShareResult result = new ShareResult();
        result.setShareType(3);
        result.setTitle("课程");
        // The stub's share reports an error while no user is set and completes once one is.
        // Signing Wechat in between the two calls therefore yields fail, then ok.
        bridge.shareContent(launcher, result);
        HashMap<String, Object> user = new HashMap<>();
        user.put("userId", "w");
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setSignedInUser(user);
        bridge.shareContent(launcher, result);
        // The account is removed because the platform object lives in ShareSDK's static map and
        // would otherwise stay signed in for other tests.
        wechat.removeAccount(true);
        bridge.dispose();
        assertEquals(Arrays.asList("fail", "ok"), outcomes);
    }
}
