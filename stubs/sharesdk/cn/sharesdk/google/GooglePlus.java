/* Stand-in for ShareSDK (MobTech share and sign-in SDK, not served): the Google+ platform. */
package cn.sharesdk.google;

import cn.sharesdk.framework.Platform;

public class GooglePlus extends Platform {
    public static final String NAME = "GooglePlus";

    public GooglePlus() {
        super(NAME);
    }
}
