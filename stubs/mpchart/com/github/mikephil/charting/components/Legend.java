package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (not on Maven Central): keeps the settings the usage chart
 * makes; the stand-in chart draws its slices' labels itself and no legend.
 */
public class Legend {

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private float textSize = 10f;
    private int textColor;
    private float xEntrySpace = 6f;
    private float yEntrySpace;
    private float xOffset = 5f;
    private float yOffset = 3f;

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public void setTextSize(float value) {
        textSize = value;
    }

    public void setTextColor(int value) {
        textColor = value;
    }

    public void setXEntrySpace(float value) {
        xEntrySpace = value;
    }

    public void setYEntrySpace(float value) {
        yEntrySpace = value;
    }

    public void setXOffset(float value) {
        xOffset = value;
    }

    public void setYOffset(float value) {
        yOffset = value;
    }
}
