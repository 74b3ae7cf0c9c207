// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets shown by one LineChart.
 */
public class LineData {

    private final List<ILineDataSet> dataSets = new ArrayList<>();
    private ValueFormatter valueFormatter;

    public LineData() {
    }

    /**
     * Returns the data set at the given index, or null when there is none.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    public void addDataSet(ILineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Appends the entry to the data set at dataSetIndex. Does nothing when there is no such set.
     */
    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(entry);
        }
    }

    /**
     * Stores the formatter for the value labels; the stand-in does not draw them.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /**
     * Nothing is cached here, so there is nothing to recompute.
     */
    public void notifyDataChanged() {
    }

    /**
     * Sum of the entry counts of all data sets.
     */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
