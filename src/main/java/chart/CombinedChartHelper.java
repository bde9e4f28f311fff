/*
 * Chart helper built on a combined data provider that also takes a bar provider; combinedData is
 * always null once construction finishes.
 */
package chart;

import chart2.BarDataProvider;
import chart2.CombinedDataProvider;

public class CombinedChartHelper extends ChartBase implements ContactManager {

    protected ChartData combinedData;

    public CombinedChartHelper(CombinedDataProvider b, BarDataProvider d)  {
        super(b);

        d.getBarData();

        combinedData = null;
    }
}
