/*
 * Static helpers that read manifest meta-data, device identifiers and network, launcher and debug
 * state from a Context. Each one returns "" or false instead of throwing when the information is
 * missing. getChannel and getWxAppId only call getMetaData with a fixed key.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class AppUtils {

    /**
     * Returns the meta-data value as text. It returns "" when the package lookup fails, when the
     * app has no meta-data bundle or when the key is absent. Non-string values, such as integers,
     * come back through toString.
     */
    static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** 渠道名，取自清单的 UMENG_CHANNEL */
    public static String getChannel(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    /** 微信开放平台 AppID，取自清单的 WX_APP_ID */
    public static String getWxAppId(Context context) {
        return getMetaData(context, "WX_APP_ID");
    }

    public static String getMacAddress() {
        try {
            // Only the first interface named wlan0, in any letter case, that reports a hardware
            // address is used; every other interface is skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || nif.getHardwareAddress() == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : nif.getHardwareAddress()) {
                    // Each byte becomes two upper-case hex digits and a colon, so a 6-byte address
                    // builds 18 characters, and cutting the trailing colon leaves 17.
                    sb.append(String.format("%02X:", b));
                }
                return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getImei(Context context) {
        // Any exception, such as a missing phone-state permission or no telephony service, gives
        // "", and so does a null device id.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 本应用是否为系统默认桌面 */
    public static boolean isLauncherAvailable(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The home intent is resolved with MATCH_DEFAULT_ONLY and the result's package is compared
        // with this app's package; a null result or a null activityInfo gives false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** 是否为调试包 */
    public static boolean hasFlag(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
