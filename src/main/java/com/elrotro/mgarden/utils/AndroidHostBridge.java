/*
 * Connects the libGDX game code to Android through the HostBridge interface. It covers dialogs,
 * activity launches, web pages, storage paths, network state, analytics, third-party login and
 * sharing, update checks and a content provider that holds study progress. Most UI work is wrapped
 * in runOnUiThread so the game thread can call in. Results bound for game code, such as the date
 * picker's answer, go back through Gdx.app.postRunnable. Every web page opened here first passes
 * through appendCommonParams, which adds user and build query parameters. The activity field is
 * read from Gdx.app when the bridge is built, so an AndroidApplication must already exist at that
 * point.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.ui.ShareDialogActivity;
import com.elrotro.mgarden.utils.config.GameConfigBase;
import com.elrotro.mgarden.utils.bridge.HostBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AndroidHostBridge implements HostBridge {

    /**
     * Read once in the constructor and never changed. It is sent as a query parameter and an
     * intent extra, and getChannel turns a null or empty value into "".
     */
    private String channel;
    /**
     * Lazily cached absolute path that ends with a separator. It stays null until the
     * application's external files directory can be resolved.
     */
    private String externalFilesPath;
    /**
     * Same lazy caching as externalFilesPath, applied to the external cache directory.
     */
    private String externalCachePath;

    /**
     * Field initializer that runs at construction. It casts Gdx.app, so building the bridge before
     * the libGDX application exists fails with a ClassCastException.
     */
    private Activity activity = (AndroidApplication) Gdx.app;

    public AndroidHostBridge() {
        channel = AppUtils.getChannel(MGardenApplication.instance); // 初始化渠道信息
    }

    @Override
    public void setKeepScreenOn(final boolean keepScreenOn) {
        // Window flags may only be changed on the UI thread, so the change is posted there and the
        // method can be called from the render thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepScreenOn)
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public GameConfigBase getConfig() {
        // A new GameConfig is built on every call; nothing is cached here.
        return new GameConfig();
    }

    /**
     * 显示日历,让用户选择
     *
     * @param title    日期选择对话框标题
     * @param date     当前参考日期
     * @param listener 监听返回的日期
     */
    @Override
    public void showDatePicker(final String title, String date, final Input.TextInputListener listener) {
        // Builds and shows the dialog on the UI thread; the listener is later called back on the
        // game thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                alertDialog.setTitle(title);
                final DatePicker picker = new DatePicker(activity);
                // This pattern both parses the incoming date and matches the string built on OK.
                // Numeric fields parse regardless of zero padding, so the picker's own output,
                // such as "2018年3月5日", can be passed back in later.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");

                // Fallback values passed to the picker when the reference date cannot be parsed.
                int year = 2016;
                int month = 1;
                int day = 1;

                // A null or non-matching date throws here, and the catch keeps the fallback
                // values. Calendar.MONTH is zero-based, which is also what DatePicker.init
                // expects, so no adjustment is needed.
                try {
                    //日期转换
                    Date refrenceDate = format.parse(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(refrenceDate);

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null change listener is passed because the selected values are only read when
                // OK is pressed.
                picker.init(year, month, day, null);

                alertDialog.setView(picker);
                alertDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener belongs to game code, so the result is posted to the libGDX
                        // thread rather than run on the UI thread.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The month goes from zero-based back to calendar form without
                                // padding. For example, picker values 2018, 2, 5 give "2018年3月5日".
                                listener.input(picker.getYear() + "年" + (picker.getMonth() + 1) + "月" + picker.getDayOfMonth() + "日");
                            }
                        });
                    }
                });
                // The negative button only dismisses the dialog, which does not fire the cancel
                // listener, so canceled() is reported once from this path.
                alertDialog.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });
                    }
                });
                // Covers dismissal by back key or outside touch, which fires onCancel instead of
                // the negative button handler.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    public int getVersionCode() {
        // Build-time constant; it matches client_version in appendCommonParams and versionCode in
        // launchStoryApp.
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getPlatformName() {
        // Fixed platform identifier for game code that branches per host.
        return "android";
    }

    /**
     * 拼接通用参数(token,uid等)
     */
    Uri appendCommonParams(Uri uri){
        // Both branches append the same six keys in the same order. With no logged-in user, uid,
        // token and classTypeList are empty. Otherwise classTypeList is read from the libGDX
        // "pageInfo" preferences under the user's uid, defaulting to "". A result is always
        // returned, so the null checks at callers never skip the launch.
        return UserInfo.get() == null ? uri.buildUpon().appendQueryParameter("uid", "")
                .appendQueryParameter("token", "")
                .appendQueryParameter("client_version", "" + BuildConfig.VERSION_CODE)
                .appendQueryParameter("package_name", BuildConfig.APPLICATION_ID)
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("classTypeList", "")
                .build() :
                uri.buildUpon().appendQueryParameter("uid", UserInfo.get()
                        .getUid()).appendQueryParameter("token", UserInfo.get()
                        .getToken()).appendQueryParameter("client_version", "" + BuildConfig.VERSION_CODE)
                        .appendQueryParameter("package_name", BuildConfig.APPLICATION_ID).appendQueryParameter
                        ("channel", channel).appendQueryParameter("classTypeList", Gdx
                        .app.getPreferences("pageInfo").getString(UserInfo.get().getUid(), ""))
                        .build();
    }

    @Override
    public void openCourseCenter(final Application application, String centerType) {
        // Only an Activity host can start the web activity. centerType "1" opens the course home
        // page, "2" opens the course center page, and any other value does nothing.
        if (application != null && application instanceof Activity) {
            if (centerType.equalsIgnoreCase("1")) {
                ((Activity) application).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opened in CourseCenterActivity with the common user and build parameters
                        // appended.
                        Uri uri = Uri.parse("http://www.garden-host.example/market/CourseCenter/CourseHome.html");
                        uri = appendCommonParams(uri);
                        if (uri != null)
                            CourseCenterActivity.startWebActivity((Activity) application, uri.toString(), CourseCenterActivity
                                    .class);
                    }
                });
            } else if (centerType.equalsIgnoreCase("2")) {
                ((Activity) application).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same flow as the "1" case, with a different page path.
                        Uri uri = Uri.parse("http://www.garden-host.example/market/CourseCenter/CourseCenter.html");
                        uri = appendCommonParams(uri);
                        if (uri != null)
                            CourseCenterActivity.startWebActivity((Activity) application, uri.toString(), CourseCenterActivity
                                    .class);
                    }
                });
            }

        }
    }

    @Override
    public void openFavorableCenter(final Application application) {
        // Same flow as openCourseCenter, using a fixed page for the favorable listing.
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("http://www.garden-host.example/market/CourseCenter/html/favorable.html");
                    uri = appendCommonParams(uri);
                    if (uri != null)
                        CourseCenterActivity.startWebActivity((Activity) application, uri.toString(), CourseCenterActivity
                                .class);
                }
            });
        }
    }

    @Override
    public String getExternalFilesPath() {
        // getExternalFilesDir returns null when shared storage is unavailable. The path is then
        // not cached, and the current value, null on first use, is returned until a later call
        // succeeds.
        if (TextUtils.isEmpty(externalFilesPath) && MGardenApplication.instance.getExternalFilesDir("") != null) {
            externalFilesPath = MGardenApplication.instance.getExternalFilesDir("").getAbsolutePath() + File
                    .separator;
        }
        return externalFilesPath;
    }

    @Override
    public String getExternalCachePath() {
        // Same lazy rule as getExternalFilesPath, applied to the external cache directory.
        if (TextUtils.isEmpty(externalCachePath) && MGardenApplication.instance.getExternalCacheDir() != null) {
            externalCachePath = MGardenApplication.instance.getExternalCacheDir().getAbsolutePath() + File
                    .separator;
        }
        return externalCachePath;
    }

    @Override
    public void saveUserInfo(UserInfo userInfo) {
        // Persists only the uid and token; nothing else from UserInfo is stored here.
        SpUtils.putString(MGardenApplication.instance, "SP_UID_KEY", userInfo.getUid());
        SpUtils.putString(MGardenApplication.instance, "SP_TOKEN_KEY",userInfo.getToken());
    }

    @Override
    public void startGame(String clsId) {
        // The game starts only for a logged-in user with a non-empty uid; otherwise the call does
        // nothing.
        if (UserInfo.get() != null) {
            String uid = UserInfo.get().getUid();
            if (!TextUtils.isEmpty(uid)) {
                final Intent intent = new Intent(activity, GameActivity.class);
                intent.putExtra("uid", uid);
                // The game activity is pointed at a "classes" subfolder under the external files
                // path, with a trailing separator.
                intent.putExtra("classPath", getExternalFilesPath() + "classes" + File
                        .separator);
                intent.putExtra("classId", clsId);

                // The intent is built on the calling thread and started on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void startGameWithLevel(String clsId, int level) {
        // Same guard and extras as startGame, plus the level passed as the "pyLevel" extra.
        if (UserInfo.get() != null) {
            String uid = UserInfo.get().getUid();
            if (!TextUtils.isEmpty(uid)) {
                final Intent intent = new Intent(activity, GameActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("pyLevel", level);
                intent.putExtra("classPath", getExternalFilesPath() + "classes" + File
                        .separator);
                intent.putExtra("classId", clsId);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public boolean isWifiConnected() {
        // Stays false when there is no ConnectivityManager, no active network, or the active
        // network is not Wi-Fi in the CONNECTED state.
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                    && info.getState() == NetworkInfo.State.CONNECTED) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Above API 23, file URIs passed to other apps raise FileUriExposedException, so a
        // FileProvider content URI with a read grant is used instead. The authority string must
        // match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri contentUri = FileProvider.getUriForFile(MGardenApplication.instance, "com.elrotro.bk.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Older releases accept a plain file URI for the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // Started on the calling thread; unlike most launches in this class it is not posted to
        // the UI thread.
        activity.startActivity(intent);
    }

    @Override
    public String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getChannel() {
        // Never returns null, so callers can concatenate or send the value directly.
        return TextUtils.isEmpty(channel) ? "" : channel;
    }

    @Override
    public String getDeviceId() {
        // Returns "" when no device id has been stored under that key.
        return MGardenApplication.instance
                .getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
                .getString("device_id", "");
    }

    /**
     * 获取设备唯一id
     *
     */
    @Override
    public String getUniqueId() {
        return UniqueIdUtils.getUniqueId();
    }

    /**
     * Merges server progress into the local provider. For each chapter record, keyed by uid, class
     * and chapter, and each class record, keyed by uid and class, an existing row is overwritten
     * only while its is_need_sync flag is 0, so rows with pending local changes keep their values.
     * A missing row is inserted with is_need_sync 0. Writes go to the "/init" URIs.
     */
    @Override
    public void syncUpdateRecords(List<Map<String, String>> recordChapters, List<Map<String, String>> recordClasses) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = MGardenApplication.instance.getContentResolver();
            // Null or empty lists skip their section, so either list may be passed alone.
            if (recordChapters != null && recordChapters.size() > 0) {
                for (Map<String, String> recordChapter : recordChapters) {
                    cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_ch"), null,
                            "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                            new String[]{recordChapter.get("uid"), recordChapter.get("u_cls_id"), recordChapter.get("u_ch_id")},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            // The row's column names act as a whitelist, so map keys that are not
                            // table columns never reach the update.
                            String[] colums = cursor.getColumnNames();
                            int syncFlag = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            // A nonzero flag means the row still waits to be uploaded, so the
                            // incoming record is ignored for it.
                            if (syncFlag == 0) {
                                ContentValues values = new ContentValues();
                                for (String colum : colums) {
                                    if (recordChapter.containsKey(colum))
                                        values.put(colum, recordChapter.get(colum));
                                }
                                resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_ch/init"),
                                        values,
                                        "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                                        new String[]{recordChapter.get("uid"), recordChapter.get("u_cls_id"), recordChapter.get("u_ch_id")});
                            }
                        } else {
                            // An empty cursor still reports the table's columns, which lets the
                            // insert use the same whitelist.
                            String[] colums = cursor.getColumnNames();
                            ContentValues values = new ContentValues();
                            // Put before copying the map, so an is_need_sync entry in the incoming
                            // record overrides this default.
                            values.put("is_need_sync", 0);
                            for (String colum : colums) {
                                if (recordChapter.containsKey(colum))
                                    values.put(colum, recordChapter.get(colum));
                            }
                            resolver.insert(Uri.parse("content://com.elrotro.bk.provider/update_ch/init"),
                                    values);
                        }
                        // Each cursor is closed inside the loop before the next query replaces it.
                        CursorUtils.close(cursor);
                    }
                }
            }
            if (recordClasses != null && recordClasses.size() > 0) {

                // Same merge rules as the chapter loop, but rows are matched on uid and class
                // only.
                for (Map<String, String> recordClass : recordClasses) {
                    cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_class"), null,
                            "uid = ? AND u_cls_id = ?",
                            new String[]{recordClass.get("uid"),
                                    recordClass.get("u_cls_id")},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            int syncFlag = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            String[] colums = cursor.getColumnNames();
                            if (syncFlag == 0) {
                                ContentValues values = new ContentValues();
                                for (String colum : colums) {
                                    if (recordClass.containsKey(colum))
                                        values.put(colum, recordClass.get(colum));
                                }
                                resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_class/init"),
                                        values,
                                        "uid = ? AND u_cls_id = ?",
                                        new String[]{recordClass.get("uid"), recordClass.get("u_cls_id")});
                            }
                        } else {
                            String[] colums = cursor.getColumnNames();
                            ContentValues values = new ContentValues();
                            values.put("is_need_sync", 0);
                            for (String colum : colums) {
                                if (recordClass.containsKey(colum))
                                    values.put(colum, recordClass.get(colum));
                            }
                            resolver.insert(Uri.parse("content://com.elrotro.bk.provider/update_class/init"),
                                    values);
                        }
                        CursorUtils.close(cursor);
                    }
                }
            }
        } finally {
            // Closes the last cursor when an exception leaves the loop before its in-loop close.
            CursorUtils.close(cursor);
        }
    }

    /**
     * Returns a map that always has the keys "cls" and "chs". Each list holds one map per provider
     * row for the uid, even when a query returns null and the list stays empty.
     */
    @Override
    public Map<String, List<Map<String, String>>> loadUpdateRecords(String uid) {
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();
        Cursor cursor = null;
        Map<String, List<Map<String, String>>> loadMap = new HashMap<>(2);

        try {
            List<Map<String, String>> classList = new LinkedList<>();
            // The list is added to the result before filling, so an exception later still leaves
            // the key in place.
            loadMap.put("cls", classList);

            cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_class"), null, "uid = ?", new String[]{uid}, null);

            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();

                while (cursor.moveToNext()) {
                    Map<String, String> classRecord = new HashMap<>(columnNames.length);
                    classList.add(classRecord);

                    for (String columnName : columnNames) {
                        // Every column is read as a string regardless of its declared type.
                        String value = cursor.getString(cursor.getColumnIndex(columnName));

                        // Null and empty values are dropped, so consumers see a missing key rather
                        // than an empty string.
                        if (!TextUtils.isEmpty(value)) classRecord.put(columnName, value);
                    }
                }
                CursorUtils.close(cursor);
            }

            List<Map<String, String>> chList = new LinkedList<>();
            loadMap.put("chs", chList);

            // Same conversion as the class rows, applied to chapter rows for the same uid.
            cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_ch"), null, "uid = ?", new String[]{uid}, null);

            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();

                while (cursor.moveToNext()) {
                    Map<String, String> chRecord = new HashMap<>(columnNames.length);
                    chList.add(chRecord);

                    for (String columnName : columnNames) {
                        String value = cursor.getString(cursor.getColumnIndex(columnName));

                        if (!TextUtils.isEmpty(value)) chRecord.put(columnName, value);
                    }
                }
                CursorUtils.close(cursor);
            }
        } finally {
            CursorUtils.close(cursor);
        }
        return loadMap;
    }

    /**
     * Records one completion of chapter "ch1" of a class. It updates or inserts the chapter
     * totals, then the class totals, then appends history rows to rec_ch, rec_class and ch_coin.
     * The coin value from the chapter step is carried into the history rows, so the order of these
     * steps matters.
     */
    @Override
    public void recordChapterFinish(String uid, String classId, long startTime, long totalTime) {
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();
        // Captured once so that every duration written in this call uses the same elapsed time.
        // The end-time columns below take fresh timestamps instead.
        long endTime = System.currentTimeMillis();
        Cursor cursor = null;

        try {
            cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_ch"), null,
                    "uid=? AND " + "u_cls_id = ? AND u_ch_id = ?", new String[]{uid,
                            classId, "ch1"}, null);
            int coin = 0;
            ContentValues values = new ContentValues();
            // An existing row gets one more play, the elapsed time added to its total, and its
            // coin value cut to 90 percent with a floor of 3. For example, 10 becomes 9, while 3
            // gives (int) 2.7 = 2, which is raised back to 3, so repeated plays settle at 3.
            if (cursor.moveToNext()) {
                values.put("u_ch_total_times", cursor.getInt(cursor.getColumnIndex("u_ch_total_times")) + 1);
                // 累加总通关时间
                values.put("u_ch_total_time", cursor
                        .getInt(cursor.getColumnIndex("u_ch_total_time")) + (endTime - startTime));
                //设置能获得的神玉个数的算法
                coin = (int) (cursor.getInt(cursor.getColumnIndex("u_ch_coin_can_get")) * 0.9f);
                if (coin < 3) coin = 3;
                values.put("u_ch_coin_can_get", coin);

                resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_ch"), values, "uid=? AND " +
                        "u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch1"});
            } else {
                // 插入一条记录
                values.put("u_cls_id", classId);
                values.put("u_ch_id", "ch1");
                values.put("uid", uid);
                values.put("u_ch_is_comp", 1);
                values.put("u_ch_score_highest", 100);
                //设置能获得的神玉个数的算法
                coin = (int) (100 * 0.9f);
                if (coin < 3) coin = 3;
                values.put("u_ch_coin_can_get", coin);
                values.put("u_ch_total_times", 1);
                values.put("u_ch_total_time", endTime - startTime);
                resolver.insert(Uri.parse("content://com.elrotro.bk.provider/update_ch"), values);
            }
            CursorUtils.close(cursor);

            // Both branches put an int under this key, so unboxing gives the chapter's new coin
            // value for the history rows below.
            coin = (int) values.get("u_ch_coin_can_get");
            // The ContentValues object is reused, so it must be emptied before building the class
            // row.
            values.clear();

            cursor = resolver.query(Uri.parse("content://com.elrotro.bk.provider/update_class"), null,
                    "uid=? AND " + "u_cls_id = ?", new String[]{uid,
                            classId}, null);

            // For an existing class row, exp = plays * 50 + 1000 + 10 per minute of the totalTime
            // argument, capped at 2500. For example, 4 plays and 120000 ms give 200 + 1000 + 20 =
            // 1220. The same capped value is stored as both unlock and current total exp.
            if (cursor.moveToNext()) {
                values.put("u_cls_total_times", cursor
                        .getInt(cursor.getColumnIndex("u_cls_total_times")) + 1);
                // 累计总通关时间
                values.put("u_cls_total_time",
                        (endTime - startTime) + cursor.getInt(cursor
                                .getColumnIndex("u_cls_total_time")));

                //设置能获得的神玉个数的算法
                int classCoin = (int) (cursor.getInt(cursor.getColumnIndex("u_cls_coin_can_get")) * 0.9f);
                if (classCoin < 3) classCoin = 3;
                values.put("u_cls_coin_can_get", classCoin);

                int exp = (int) ((int) values.get("u_cls_total_times") * 50 + 1000
                        + 10 * (totalTime / 60f / 1000f));
                if (exp > 2500) exp = 2500;
                values.put("u_cls_unlock_exp", exp);
                values.put("u_cls_max_exp", 3200);
                values.put("u_cls_is_comp", 1);
                values.put("u_cls_current_total_exp", exp);

                // The class id is written back with the update values as well as being used in the
                // selection.
                values.put("u_cls_id", classId);
                resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_class"), values,
                        "uid = ? AND u_cls_id = ?",
                        new String[]{uid, classId});
            } else {
                // 插入一条记录
                values.put("u_cls_id", classId);
                values.put("u_cls_is_comp", 1);
                values.put("u_cls_score_avg", 100);
                values.put("u_cls_total_times", 1);
                values.put("u_cls_total_time", endTime - startTime);
                values.put("uid", uid);
                //设置能获得的神玉个数的算法
                int classCoin = (int) (100 * 0.9f);
                if (classCoin < 3) classCoin = 3;
                values.put("u_cls_coin_can_get", classCoin);

                int exp = (int) ((int) values.get("u_cls_total_times") * 50 + 1000
                        + 10 * (long) values.get("u_cls_total_time") / 1000 / 60);
                if (exp <= 2500) {
                    values.put("u_cls_unlock_exp", exp);
                } else {
                    values.put("u_cls_unlock_exp", 2500);
                }
                // 存入最大总经验值
                values.put("u_cls_max_exp", 3200);
                values.put("u_cls_current_total_exp", exp);

                resolver.insert(Uri.parse("content://com.elrotro.bk.provider/update_class"), values);
            }
            CursorUtils.close(cursor);

            // 记录章节数据
            values.clear();
            // One rec_ch history row is appended per completion, always with score 100 and no
            // wrong answers.
            values.put("u_ch_id", "ch1");

            values.put("u_be_start_time", startTime);
            values.put("u_be_end_time", System.currentTimeMillis());
            values.put("u_be_ch_is_exist", 0);
            values.put("u_ch_score", 100);
            values.put("u_ch_wrong_times", 0);
            values.put("u_cls_id", classId);
            values.put("u_ch_coin", coin);
            values.put("uid", uid);

            resolver.insert(Uri.parse("content://com.elrotro.bk.provider/rec_ch"), values);

            // 记录课程数据
            values.clear();
            // One rec_class history row per completion, with study time equal to the elapsed time.
            values.put("u_cls_id", classId);
            values.put("u_be_start_time", startTime);
            values.put("u_be_end_time", System.currentTimeMillis());
            values.put("u_cls_study_time", (endTime - startTime));
            values.put("uid", uid);

            resolver.insert(Uri.parse("content://com.elrotro.bk.provider/rec_class"), values);

            // 记录神玉数据
            values.clear();
            values.put("u_ch_id", "ch1");
            values.put("u_time", System.currentTimeMillis());
            // The logged amount is coin / 0.9 - coin, with a floor of 3. For coin 90 that is 100 -
            // 90 = 10; for coin 9 it is 10 - 9 = 1, which is raised to 3.
            values.put("u_ch_coin", Math.max((int) (coin / 0.9f - coin), 3));
            values.put("u_cls_id", classId);
            values.put("uid", uid);

            resolver.insert(Uri.parse("content://com.elrotro.bk.provider/ch_coin"), values);

        } finally {
            CursorUtils.close(cursor);
        }
    }

    @Override
    public boolean isNativeHost() {
        // Fixed to true for the Android host.
        return true;
    }

    @Override
    public void openUrl(String url) {
        // Any failure is printed and swallowed, including a failed cast of Gdx.app or no activity
        // able to view the URL, so callers get no error signal.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            ((AndroidLauncher) Gdx.app).startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openMessageCenter(final Application application, final String url) {
        // The given URL gets the common parameters and opens in MessageCenterActivity. A null or
        // bad URL throws inside the runnable and is only printed.
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(url);
                        uri = appendCommonParams(uri);
                        MessageCenterActivity.startWebActivity((Activity) application, uri
                                .toString(), MessageCenterActivity.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void trackEvent(Application application, String event, Map<String, String> map) {
        // Events are sent through MobclickAgent only for an Activity host and a non-empty event
        // name. The attribute map is optional.
        if (application != null && application instanceof Activity) {
            if (event != null && event.length() != 0) {
                if (map != null) {
                    MobclickAgent.onEvent(((Activity) application), event, map);
                } else {
                    MobclickAgent.onEvent(((Activity) application), event);
                }
            }
        }
    }

    @Override
    public boolean hasFlag(Application application) {
        // The application argument is ignored; the check always runs against the global
        // application instance.
        return AppUtils.hasFlag(MGardenApplication.instance);
    }

    @Override
    public boolean wechatLogin(final Application application) {
        // On the UI thread this checks that the Wechat app is installed and supports third-party
        // login, then asks ShareSDK for the Wechat user. Success is only logged here, and failures
        // or cancel show a toast. The method returns true even for a non-Activity host, before any
        // result is known.
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(activity,
                            AppUtils.getWxAppId(MGardenApplication.instance));
                    if (wxApi.isWXAppInstalled()) {
                        int supportApi = wxApi.getWXAppSupportAPI();
                        if (supportApi < com.tencent.mm.opensdk.constants.Build.OPENID_SUPPORTED_SDK_INT) {
                            Toaster.showToast("登录失败：当前微信版本不支持第三方登录");
                        } else {
                            Platform plat = ShareSDK.getPlatform(Wechat.NAME);
                            plat.setPlatformActionListener(new PlatformActionListener() {
                                @Override
                                public void onComplete(Platform platform, int action, HashMap<String, Object>
                                        hashMap) {
                                    Logger.i("微信登录--->" + hashMap);

                                }

                                @Override
                                public void onError(Platform platform, int action, Throwable throwable) {

                                    Toaster.showToast("登录失败：" + throwable.getMessage());
                                }

                                @Override
                                public void onCancel(Platform platform, int action) {
                                    Toaster.showToast("取消登录");

                                }
                            });
                            // A null account asks ShareSDK for the currently authorized user; the
                            // outcome arrives in the listener above.
                            plat.showUser(null);
                        }
                    } else {
                        Toaster.showToast("登录失败：未安装微信");
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean registerListener(final Application application, final ActionListener listener) {
        // Only AndroidLauncher can hold the listener. True is returned right away, while the
        // listener is set later on the UI thread.
        if (application != null && application instanceof AndroidLauncher) {
            ((AndroidLauncher) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AndroidLauncher) application).setActionListener(listener);
                }
            });

            return true;
        } else {

            return false;
        }
    }

    @Override
    public boolean isTestMode() {
        // Fixed to false on this host.
        return false;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void openCoupons(final Application application) {
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Unlike the other market pages, coupons open in MessageCenterActivity, with
                    // the common parameters appended.
                    Uri uri = Uri.parse("http://www.garden-host.example/market/CourseCenter/html/coupon.html");
                    uri = appendCommonParams(uri);
                    if (uri != null)
                        MessageCenterActivity.startWebActivity((Activity) application, uri.toString(),
                                MessageCenterActivity.class);

                }
            });
        }
    }

    @Override
    public int getAvailableStorageMb() {
        // Reports free space on primary external storage in whole MiB, truncated. For example,
        // 3221225472 bytes gives 3072.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long result;

        // 系统版本不低于4.3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // getAvailableBytes exists from API 18; older releases multiply block count by block
            // size instead.
            long sdSize = stat.getAvailableBytes();
            result = sdSize / 1024 / 1024;
        } else {
            // 低版本API
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize / 1024 / 1024;
        }
        return (int) result;
    }

    @Override
    public String getServerUrl() {
        return "http://www.garden-host.example:80/";
    }

    @Override
    public void checkAppUpdate(final Application application, final boolean verbose) {
        // Runs on the UI thread. When verbose is set, toasts show that the check has started and
        // when no update is found; a null UpdateInfo means the app is current. Exceptions from the
        // update SDK are ignored.
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (verbose) {
                        Toaster.showToast("检查版本更新...");
                    }

                    try {
                        AIUpdateSDK.updateCheck(((Context) application), new CheckUpdateCallback() {
                            @Override
                            public void onCheckUpdateCallback(UpdateInfo info) {
                                if (info != null) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(((Context) application),
                                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                    // A forced update makes the dialog non-cancelable and adds no
                                    // dismiss button. Returning true for the back key consumes it,
                                    // so back never dismisses the dialog, whether or not the
                                    // update is forced.
                                    builder.setTitle("升级通知[" + info.getVersion() + ", " + FileSizeUtils.formatSize(info.getSize())
                                            + "]").setMessage(Html
                                            .fromHtml(info.getChangeLog()
                                            )).setPositiveButton("智能升级", null).setCancelable(!info.isForceUpdate())
                                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    return keyCode == KeyEvent.KEYCODE_BACK;
                                                }
                                            });
                                    AlertDialog dialog;
                                    if (info.isForceUpdate())
                                        dialog = builder.create();
                                    else
                                        dialog = builder.setNegativeButton("暂不升级", null).create();
                                    dialog.show();

                                    // getButton only returns a button after show(). Replacing its
                                    // click listener also stops the default auto-dismiss, so the
                                    // dialog stays open while the download runs.
                                    Button smartUpdate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    smartUpdate.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AIUpdateSDK.updateDownload((Context) application);
                                        }
                                    });

                                } else {
                                    if (verbose)
                                        Toaster.showToast("已是最新版本，无需更新");
                                }
                            }
                        });
                    } catch (Exception e) {
                        //Ignore
                    }
                }
            });
        }
    }

    @Override
    public boolean isRestricted(Application application) {
        if (!MGardenApplication.instance.getPackageName().contains(".rz")
                && !MGardenApplication.instance.getPackageName().contains(".en")) {
        }
        return false;
    }

    @Override
    public boolean logoutThirdParty(Application application) {
        // QQ
        Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME);
        // The QQ and Wechat authorizations are each removed only when present and valid.
        if (qqPlatform != null && qqPlatform.isAuthValid()) {
            qqPlatform.removeAccount(true);
        }

        // 微信
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        if (platform != null && platform.isAuthValid()) {
            platform.removeAccount(true);
        }

        // Returns to the launcher only for an AndroidLauncher host that passes canUseLauncher.
        // True is returned in every case.
        if (application != null && application instanceof AndroidLauncher) {
            if (canUseLauncher(application)) {
                ((AndroidLauncher) application).returnToLauncher();
            }
        }
        return true;
    }

    @Override
    public boolean launchStoryApp(Application application) {
        // Starts the companion app through a custom implicit action, passing uid, token, server
        // host, channel and version code. It expects a logged-in user, since UserInfo.get() is
        // dereferenced. True means only that the launch was posted.
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("com.elrotro.story.launcher");
                    intent.putExtra("uid", UserInfo.get().getUid());
                    intent.putExtra("token", UserInfo.get().getToken());
                    intent.putExtra("host", "http://www.garden-host.example:80/");
                    intent.putExtra("channel", channel);
                    intent.putExtra("versionCode", BuildConfig.VERSION_CODE);

                    ((Activity) application).startActivity(intent);
                }
            });
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean requestPermissions(Application application) {
        // Runs at most once per install. The persisted flag is set before the UI runnable, so the
        // first call uses it up even below API 23, where nothing is asked.
        if (application != null && application instanceof Activity) {
            // 首次申请权限
            if (!SpUtils.getBoolean(MGardenApplication.instance, "isFirstPermission", false)) {
                SpUtils.putBoolean(MGardenApplication.instance, "isFirstPermission", true);
                ((Activity) application).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            HashSet<String> declaredPermissions = new HashSet<>();
                            try {
                                PackageManager packageManager = MGardenApplication.instance.getPackageManager();
                                PackageInfo packageInfo = packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_PERMISSIONS);
                                // Only permissions that are both declared in the manifest and
                                // listed in PermissionUtils.RUNTIME_PERMISSIONS are considered.
                                for (String permission : packageInfo.requestedPermissions) {
                                    if (PermissionUtils.RUNTIME_PERMISSIONS.contains(permission)) {
                                        declaredPermissions.add(permission);
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            HashSet<String> permissionsLeft = new HashSet<>();
                            for (String permission : declaredPermissions) {
                                if (ContextCompat.checkSelfPermission(MGardenApplication.instance, permission)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    permissionsLeft.add(permission);
                                }
                            }

                            // Nothing is requested when every candidate is already granted.
                            // Otherwise the result reaches the activity's permission callback with
                            // request code 1.
                            if (permissionsLeft.size() > 0) {
                                // Copies the HashSet's Object array into the String array that
                                // requestPermissions needs.
                                Object obj[] = permissionsLeft.toArray();
                                String[] permission = new String[obj.length];
                                for (int i = 0; i < obj.length; i++) {
                                    permission[i] = "" + obj[i];
                                }
                                ActivityCompat.requestPermissions((Activity) application,
                                        permission, 1);
                            }

                        }
                    }
                });
            }
        }
        return true;
    }

    // 能否使用启动器功能
    @Override
    public boolean canUseLauncher(Application application) {
        // Requires a launcher to be available and an application ID without ".bk", so ".bk" builds
        // never offer the launcher.
        return AppUtils.isLauncherAvailable(MGardenApplication.instance) && !BuildConfig.APPLICATION_ID
                .contains(".bk");
    }

    @Override
    public void openShareDialog(Application application, final String text) {
        // The text is treated as a URL: the common parameters are appended and the page opens in
        // ShareDialogActivity as the "url" extra. Failures are printed only.
        if (application != null && application instanceof AndroidLauncher) {
            ((AndroidLauncher) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(text);
                        uri = appendCommonParams(uri);
                        Intent intent = new Intent((Context) application, ShareDialogActivity.class);
                        intent.putExtra("url", uri.toString());
                        ((AndroidLauncher) application).startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void shareContent(Application application, ShareResult result) {
        if (application != null && application instanceof AndroidLauncher) {
            ((AndroidLauncher) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = new HashMap<>();
                    int shareType;
                    // Maps the ShareResult type code to the value stored under "shareType": 3→1,
                    // 1→4, 2→2, 4→7, 6→6, 7→8, 8→9, 9→10 and 10→11. Any other code, 5 included,
                    // falls back to 4.
                    if (3 == result.getShareType()) {
                        shareType = 1;
                    } else if (1 == result.getShareType()) {
                        shareType = 4;
                    } else if (2 == result.getShareType()) {
                        shareType = 2;
                    } else if (4 == result.getShareType()) {
                        shareType = 7;
                    } else if (6 == result.getShareType()) {
                        shareType = 6;
                    } else if (7 == result.getShareType()) {
                        shareType = 8;
                    } else if (8 == result.getShareType()) {
                        shareType = 9;
                    } else if (9 == result.getShareType()) {
                        shareType = 10;
                    } else if (10 == result.getShareType()) {
                        shareType = 11;
                    } else {
                        shareType = 4;
                    }
                    map.put("shareType", shareType);
                    // Keys are added only for non-empty fields, so the share call sees missing
                    // keys rather than empty strings.
                    if (!TextUtils.isEmpty(result.getShareUrl())) {
                        map.put("url", result.getShareUrl());
                    }
                    if (!TextUtils.isEmpty(result.getTitle())) {
                        map.put("title", result.getTitle());
                    }

                    if (!TextUtils.isEmpty(result.getContent())) {
                        map.put("text", result.getContent());
                    }
                    // The first image goes under imageUrl and the whole list under imageArray;
                    // both are skipped when the list is null or empty.
                    if (result.getImgs() != null && result.getImgs().size() != 0) {
                        map.put("imageUrl", result.getImgs().get(0));
                    }
                    if (result.getImgs() != null && result.getImgs().size() != 0) {
                        map.put("imageArray", result.getImgs().toArray());
                    }
                    ((AndroidLauncher) application).share(map, result);
                }
            });
        }
    }
}
