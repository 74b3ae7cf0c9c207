// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vertical axis of a chart, holding its limit lines. The other setters only store their value.
 */
public class YAxis extends AxisBase {

    /**
     * Whether the y labels are drawn outside or inside the chart area.
     */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART,
        INSIDE_CHART
    }

    private final List<LimitLine> limitLines = new ArrayList<>();
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean drawTopYLabelEntry = true;
    private boolean drawAxisLine = true;
    private boolean drawZeroLine;
    private boolean drawLabels = true;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        this.drawTopYLabelEntry = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    /**
     * Read-only view of the current limit lines, in the order they were added.
     */
    public List<LimitLine> getLimitLines() {
        return Collections.unmodifiableList(limitLines);
    }
}
