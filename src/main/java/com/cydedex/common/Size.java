package com.cydedex.common;

/**
 * A width and height (e.g. of a video stream).
 */
public class Size {

    public int width;

    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
