/*
 * Reports the default locale and derives a stable device id, reading settings through the
 * application instance.
 */
package com.elrotro.mgarden.utils;

import android.os.Build;
import android.provider.Settings;

import com.elrotro.mgarden.MGardenApplication;

import java.util.Locale;
import java.util.UUID;

public class UniqueIdUtils {

    public static String getLocation() {
        return Locale.getDefault().toString();
    }

    /** 由 ANDROID_ID 与设备型号算出的设备唯一id */
    public static String getUniqueId() {
        String androidId = Settings.Secure.getString(MGardenApplication.instance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes hashes the joined text into a name-based UUID, so the same inputs
        // always give the same id; a null ANDROID_ID is joined as the text "null".
        return UUID.nameUUIDFromBytes((androidId + Build.MANUFACTURER + Build.MODEL).getBytes()).toString();
    }
}
