/* Stand-in for ShareSDK (MobTech share and sign-in SDK, not served): the entry point. */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;

public final class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        if (Facebook.NAME.equals(name)) {
            return new Facebook();
        }
        if (GooglePlus.NAME.equals(name)) {
            return new GooglePlus();
        }
        return null;
    }
}
