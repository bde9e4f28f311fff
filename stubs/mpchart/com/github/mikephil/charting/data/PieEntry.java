package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's PieEntry (not on Maven Central): a slice's value and label. */
public class PieEntry {
    private final float value;
    private final String label;
    private final Object data;

    public PieEntry(float value, String label, Object data) {
        this.value = value;
        this.label = label;
        this.data = data;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
