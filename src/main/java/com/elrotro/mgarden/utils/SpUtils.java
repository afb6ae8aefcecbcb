/*
 * Wraps one private SharedPreferences file named by SP_NAME, which every getter and setter reopens
 * through sp(context). The two-argument getString returns "" for a missing key.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SpUtils {
    static final String SP_NAME = "mgarden";

    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to disk before it returns, so the value is stored by the time putString
        // returns; the success flag it returns is discarded. putBoolean works the same way.
        sp(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static Map<String, ?> getAll(Context context) {
        return sp(context).getAll();
    }
}
