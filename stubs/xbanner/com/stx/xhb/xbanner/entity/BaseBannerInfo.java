/*
 * Stand-in for the XBanner library's BaseBannerInfo (XBanner is served only from JitPack, not here):
 * what a banner item gives the banner.
 */
package com.stx.xhb.xbanner.entity;

public interface BaseBannerInfo {
    Object getXBannerUrl();

    String getXBannerTitle();
}
