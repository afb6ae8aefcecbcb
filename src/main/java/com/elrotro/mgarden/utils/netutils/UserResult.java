/*
 * Groups response types; LoginResult is a UserInfo with nothing added.
 */
package com.elrotro.mgarden.utils.netutils;

public class UserResult {
    public static class LoginResult extends UserInfo {
    }
}
