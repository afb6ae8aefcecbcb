package com.baidu.aiupdatesdk;

import android.content.Context;

/**
 * Stand-in for Baidu's update SDK (not served by any registry): it knows of no newer version unless a
 * test's own call to setPublished gives it one; updateDownload only counts the requests.
 */
public class AIUpdateSDK {
    private static UpdateInfo published;
    public static int downloads;

    public static void setPublished(UpdateInfo info) {
        published = info;
    }

    public static void updateCheck(Context context, CheckUpdateCallback callback) {
        callback.onCheckUpdateCallback(published);
    }

    public static void updateDownload(Context context) {
        downloads++;
    }
}
