package com.elrotro.mgarden.utils.behavior;

public class UserPrefKeys {
    /** 关卡等级记录的键前缀，键为 PREFIX + 关卡 + uid */
    public static final String PREFIX = "LEVEL_";
}
