package com.elrotro.mgarden.utils.netutils;

public class NetUtils {
    /** OkHttp 是否跟随 http/https 之间的重定向 */
    public static boolean clientSetting = true;
}
