// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of one line plus its label. The visual setters only store their value.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries = new ArrayList<>();
    private final String label;
    private int color;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawValues = true;

    /**
     * The entries are copied; a null list gives an empty set.
     */
    public LineDataSet(List<Entry> values, String label) {
        if (values != null) {
            entries.addAll(values);
        }
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
