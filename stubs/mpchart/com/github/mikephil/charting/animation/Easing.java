package com.github.mikephil.charting.animation;

/** Stand-in for MPAndroidChart's Easing (not on Maven Central): only the option the usage chart names. */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
