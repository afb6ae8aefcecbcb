package com.elrotro.mgarden.utils;

public class DeviceUtils {
    /** 设备id，应用启动时从 device_id.xml 读取（首次生成） */
    public static String deviceId;
}
