/*
 * Sets up process-wide state at startup: a static instance, logging, a device id that stays the
 * same across launches, and the sync scheduler. logout clears the stored user.
 */
package com.elrotro.mgarden;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrotro.mgarden.job.SyncScheduler;
import com.elrotro.mgarden.utils.DeviceUtils;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.UUID;

public class MGardenApplication extends Application {
    public static MGardenApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.addLogAdapter(new AndroidLogAdapter());
        SharedPreferences sp = getSharedPreferences("device_id.xml", MODE_PRIVATE);
        String deviceId = sp.getString("device_id", "");
        // An empty value means no id exists yet, so a random UUID is made once and written with
        // commit, which puts it on disk before startup goes on.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("device_id", deviceId).commit();
        }
        DeviceUtils.deviceId = deviceId;
        SyncScheduler.getInstance(this);
    }

    /** 清除已保存的登录用户 */
    public void logout() {
        // With an empty uid and token, the sync jobs return early without uploading.
        SpUtils.putString(this, "SP_UID_KEY", "");
        SpUtils.putString(this, "SP_TOKEN_KEY", "");
    }
}
