/*
 * Base for the chart classes: it holds the ChartDataProvider it was given and an untyped values
 * list that starts empty.
 */
package chart;

import chart2.ChartDataProvider;

import java.util.ArrayList;
import java.util.List;

public class ChartBase implements ContactManager {

    protected List values;
    protected ChartDataProvider chartData;

    public ChartBase(ChartDataProvider b)  {
        values = new ArrayList<>();
        chartData = b;
    }
}
