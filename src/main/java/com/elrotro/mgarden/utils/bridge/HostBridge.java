/*
 * Declares what the libGDX game asks of its Android host: screen, version and device info, login
 * state, course-record storage and sync, sharing, updates and navigation. Many calls take the
 * game's Application object. The nested ActionListener is an empty type that the game registers
 * through registerListener.
 */
package com.elrotro.mgarden.utils.bridge;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Input;
import com.elrotro.mgarden.utils.config.GameConfigBase;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 游戏访问 Android 宿主的接口
 */
public interface HostBridge {

    /** 游戏注册给宿主的回调 */
    interface ActionListener {
    }

    /**
     * The tests check FLAG_KEEP_SCREEN_ON on the window after running the main looper.
     */
    void setKeepScreenOn(boolean keepScreenOn);

    GameConfigBase getConfig();

    void showDatePicker(String title, String date, Input.TextInputListener listener);

    int getVersionCode();

    String getVersionName();

    String getPlatformName();

    void openCourseCenter(Application application, String centerType);

    void openFavorableCenter(Application application);

    String getExternalFilesPath();

    String getExternalCachePath();

    /**
     * In the tests, once a user is saved, study records inserted for that uid are uploaded to the
     * server.
     */
    void saveUserInfo(UserInfo userInfo);

    void startGame(String clsId);

    void startGameWithLevel(String clsId, int level);

    boolean isWifiConnected();

    void installApk(File file);

    String getPackageName();

    String getChannel();

    String getDeviceId();

    String getUniqueId();

    /**
     * In the tests, a server row whose local copy still has is_need_sync 1 is left unchanged,
     * other rows are stored with is_need_sync 0, and the class list may be null.
     */
    void syncUpdateRecords(List<Map<String, String>> recordChapters, List<Map<String, String>> recordClasses);

    /**
     * The tests read the result under "chs" for chapter rows and "cls" for class rows.
     */
    Map<String, List<Map<String, String>>> loadUpdateRecords(String uid);

    void recordChapterFinish(String uid, String classId, long startTime, long totalTime);

    boolean isNativeHost();

    void openUrl(String url);

    void openMessageCenter(Application application, String url);

    void trackEvent(Application application, String event, Map<String, String> map);

    boolean hasFlag(Application application);

    boolean wechatLogin(Application application);

    boolean registerListener(Application application, ActionListener listener);

    boolean isTestMode();

    void dispose();

    void openCoupons(Application application);

    int getAvailableStorageMb();

    String getServerUrl();

    void checkAppUpdate(Application application, boolean verbose);

    boolean isRestricted(Application application);

    boolean logoutThirdParty(Application application);

    boolean launchStoryApp(Application application);

    boolean requestPermissions(Application application);

    boolean canUseLauncher(Application application);

    void openShareDialog(Application application, String text);

    void shareContent(Application application, ShareResult result);
}
