/*
 * Renderer for a RadarChart that keeps all of its state in PieRadarRenderer.
 */
package chart;

import com.github.mikephil.charting.charts.RadarChart;

public class RadarChartRenderer extends PieRadarRenderer{

    public RadarChartRenderer(RadarChart chart) {
        super(chart);
    }
}
