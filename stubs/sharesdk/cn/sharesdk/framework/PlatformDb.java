/*
 * Stand-in for ShareSDK (MobTech share and sign-in SDK, not served): the stored sign-in of a
 * platform. No account is ever signed in here, so every field is empty.
 */
package cn.sharesdk.framework;

public class PlatformDb {
    public String getToken() {
        return "";
    }

    public String getUserId() {
        return "";
    }

    public String getUserName() {
        return "";
    }

    public String getUserIcon() {
        return "";
    }

    public String getUserGender() {
        return "";
    }
}
