/*
 * Renderer for a PieChart that keeps all of its state in PieRadarRenderer.
 */
package chart;

import com.github.mikephil.charting.charts.PieChart;

public class PieChartRenderer extends PieRadarRenderer {

    public PieChartRenderer(PieChart chart) {
        super(chart);
    }
}
