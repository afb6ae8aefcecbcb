/*
 * Keeps the given id, name and token; photo, gender, status and country are fixed.
 */
package com.huawei.hms.support.api.hwid;

/** Stand-in for the HMS signed-in account (getters the app reads only). */
public class SignInHuaweiId {
    private final String openId;
    private final String displayName;
    private final String accessToken;

    public SignInHuaweiId(String openId, String displayName, String accessToken) {
        this.openId = openId;
        this.displayName = displayName;
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return "";
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getGender() {
        return 0;
    }

    public int getStatus() {
        return 1;
    }

    public String getServiceCountryCode() {
        return "CN";
    }
}
