// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.formatter;

/**
 * Turns a chart value into label text. Subclasses override getFormattedValue.
 */
public abstract class ValueFormatter {

    /**
     * Default: the value as String.valueOf gives it.
     */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
