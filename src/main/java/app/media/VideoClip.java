package app.media;

/**
 * A clip frame of the video editor's thumbnail strip: the path of its image.
 */
public class VideoClip {

    public String path;

    public VideoClip() {
    }

    public VideoClip(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "VideoClip{path=" + path + "}";
    }
}
