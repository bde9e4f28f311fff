/*
 * Chart base bound to a BarDataProvider, which it passes straight up to ChartBase.
 */
package chart;

import chart2.BarDataProvider;

public class ChartData extends ChartBase {

    public ChartData(BarDataProvider b) {
        super(b);
    }
}
