package com.selsavel;

import android.graphics.Bitmap;

public abstract class SeetaFace {
    static {
        // The native library loads on first use of the class, before any native call.
        System.loadLibrary("Seetaface");
    }

    /**
     * init face detection
     */
    public static native boolean init(String model);

    /**
     * uninit face detection
     */
    public static native void unInit();

    /**
     * run face detection on a bitmap
     */
    public static native String faceDetection(Bitmap bitmap);
}
