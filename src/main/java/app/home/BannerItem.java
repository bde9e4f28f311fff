/*
 * Holds the data for one banner and hands it to the XBanner carousel through BaseBannerInfo, which
 * gets the image URL as the item source.
 */
package app.home;

import com.stx.xhb.xbanner.entity.BaseBannerInfo;

/**
 * Simple banner data model for XBanner.
 */
public class BannerItem implements BaseBannerInfo {

    public String imageUrl;
    public int sortOrder;
    public String title;
    public int viewType;
    public String subtitle;

    public BannerItem(String imageUrl, int sortOrder, String title, int viewType, String subtitle) {
        this.imageUrl = imageUrl;
        this.sortOrder = sortOrder;
        this.title = title;
        this.viewType = viewType;
        this.subtitle = subtitle;
    }

    @Override
    public Object getXBannerUrl() {
        return imageUrl;
    }

    @Override
    public String getXBannerTitle() {
        // Always returns null, so the title field is never passed to XBanner through this method.
        return null;
    }
}
