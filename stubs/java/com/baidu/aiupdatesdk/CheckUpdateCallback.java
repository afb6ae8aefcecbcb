package com.baidu.aiupdatesdk;

/** Stand-in for Baidu's update-check callback. */
public interface CheckUpdateCallback {
    void onCheckUpdateCallback(UpdateInfo info);
}
