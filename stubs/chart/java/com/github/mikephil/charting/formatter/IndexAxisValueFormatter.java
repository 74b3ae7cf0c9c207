// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Labels an axis value with the string at the value's rounded index.
 */
public class IndexAxisValueFormatter extends ValueFormatter {

    private final List<String> values;

    /**
     * The labels are copied, so later changes to the collection are not seen.
     */
    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = new ArrayList<>(values);
    }

    /**
     * Returns the label at index Math.round(value), or "" when that index is outside the list.
     */
    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= values.size()) {
            return "";
        }
        return values.get(index);
    }
}
