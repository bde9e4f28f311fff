/*
 * Shared base for the pie and radar renderers: it keeps the chart passed to its constructor and an
 * untyped entries list that starts empty, both visible to subclasses.
 */
package chart;

import com.github.mikephil.charting.charts.PieRadarChartBase;

import java.util.ArrayList;
import java.util.List;

public abstract class PieRadarRenderer implements ContactManager {

    protected PieRadarChartBase chart;
    protected List entries;

    public PieRadarRenderer(PieRadarChartBase pieRadarChartBase) {
        this.entries = new ArrayList();
        this.chart = pieRadarChartBase;
    }
}
