/*
 * Horizontal variant of ChartData that adds nothing beyond passing its BarDataProvider upward.
 */
package chart;

import chart2.BarDataProvider;

public class HorizontalBarData extends ChartData {
    public HorizontalBarData(BarDataProvider b) {
        super(b);
    }
}
