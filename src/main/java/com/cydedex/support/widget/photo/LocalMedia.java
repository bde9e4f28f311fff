package com.cydedex.support.widget.photo;

/** One picture or video of the device's media store. pictureType is its MIME type ("image/jpeg", "video/mp4"). */
public class LocalMedia {

    private final String path;
    private final long duration;
    private final String pictureType;
    private final int width;
    private final int height;
    private final String name;

    public LocalMedia(String path, long duration, String pictureType, int width, int height, String name) {
        this.path = path;
        this.duration = duration;
        this.pictureType = pictureType == null ? "" : pictureType;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public String getPictureType() {
        return pictureType;
    }
}
