/*
 * Holds a user's uid and token. get() rebuilds the logged-in user from the preference keys
 * SP_UID_KEY and SP_TOKEN_KEY through SpUtils.
 */
package com.elrotro.mgarden.utils.netutils;

import android.text.TextUtils;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.SpUtils;

public class UserInfo {
    private String uid;
    private String token;

    public UserInfo() {
    }

    public UserInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    /** 已保存的登录用户，未登录时为 null */
    public static UserInfo get() {
        String uid = SpUtils.getString(MGardenApplication.instance, "SP_UID_KEY");
        // A missing or empty uid counts as logged out, whatever token is stored.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        // A missing token comes back as "", never null.
        return new UserInfo(uid, SpUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
