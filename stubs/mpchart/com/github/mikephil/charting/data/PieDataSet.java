package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's PieDataSet (not on Maven Central): the slices and their colours. */
public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private float sliceSpace;
    private MPPointF iconsOffset = new MPPointF(0, 0);
    private float selectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    public void setDrawIcons(boolean value) {
        drawIcons = value;
    }

    public void setSliceSpace(float value) {
        sliceSpace = value;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setIconsOffset(MPPointF value) {
        iconsOffset = value;
    }

    public void setSelectionShift(float value) {
        selectionShift = value;
    }

    public void setColors(List<Integer> value) {
        colors = value;
    }

    /** The colour of the slice at index: the list is repeated when shorter. */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }
}
