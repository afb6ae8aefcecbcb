/*
 * Lists the permissions requested at runtime. Arrays.asList makes the list fixed-size, so adding
 * or removing entries throws.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    /** 需要运行时申请的权限 */
    public static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE);
}
