// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A line data set as LineData and LineChart see it.
 */
public interface ILineDataSet {

    int getEntryCount();

    /**
     * Returns the entry at the given position; throws IndexOutOfBoundsException outside the set.
     */
    Entry getEntryForIndex(int index);

    /**
     * Appends the entry at the end of the set.
     */
    void addEntry(Entry entry);
}
