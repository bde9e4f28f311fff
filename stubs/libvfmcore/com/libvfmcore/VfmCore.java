/*
 * Stand-in of the native fisheye dewarp library "libvfmcore" (VfmCore, JNI; not served by any
 * registry). It draws nothing: it keeps the view's pan/tilt/zoom, mount and dewarp state so that
 * the fisheye view's gestures and limits work.
 */
package com.libvfmcore;

public class VfmCore {
    private static final float[] ptz = {0f, 0f, 1f};
    private static int width, height, dewarpType, mountType;
    private static byte[] frame;

    public static synchronized void initial(int w, int h) {
        width = w;
        height = h;
    }

    public static synchronized void setWH(int w, int h) {
        width = w;
        height = h;
    }

    public static synchronized void setYUVBuffer(int w, int h, int stride, byte[] buffer) {
        frame = buffer;
    }

    public static synchronized void setDewarpType(int type) {
        dewarpType = type;
    }

    public static synchronized void setMountType(int type) {
        mountType = type;
    }

    /** mode 0 sets the values, mode 1 adds them; zoom stays within 1..4, tilt within the boundary. */
    public static synchronized void setPanTiltZoom(int mode, float pan, float tilt, float zoom) {
        if (mode == 0) {
            ptz[0] = pan;
            ptz[1] = tilt;
            ptz[2] = zoom;
        } else {
            ptz[0] += pan;
            ptz[1] += tilt;
            ptz[2] += zoom;
        }
        ptz[0] = ((ptz[0] % 360f) + 360f) % 360f;
        ptz[2] = Math.max(1f, Math.min(4f, ptz[2]));
        float[] b = getCurrentTiltBoundary();
        ptz[1] = Math.max(b[0], Math.min(b[1], ptz[1]));
    }

    public static synchronized float[] getPanTiltZoom() {
        return ptz.clone();
    }

    /** The tilt range narrows as the view zooms in: +-90 degrees divided by the zoom. */
    public static synchronized float[] getCurrentTiltBoundary() {
        float limit = 90f / ptz[2];
        return new float[]{-limit, limit};
    }

    public static synchronized void setRotation(float x, float y, float z) {
        ptz[0] = ((x % 360f) + 360f) % 360f;
    }

    public static void drawObject(int x, int y, int w, int h, int mode) {
    }
}
