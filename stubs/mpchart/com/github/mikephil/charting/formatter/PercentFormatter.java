package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Stand-in for MPAndroidChart's PercentFormatter (not on Maven Central): a value as "12.3 %". */
public class PercentFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
