package com.cydedex.support.widget.cropper;

/** A point of a detection outline, as fractions (0..1) of the view's width and height. */
public class Node {

    public float x;
    public float y;

    public Node(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
