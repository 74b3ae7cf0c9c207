// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Chart legend. The setters only store their value.
 */
public class Legend {

    /**
     * Shape drawn next to a legend label.
     */
    public enum LegendForm {
        SQUARE,
        CIRCLE,
        LINE
    }

    private LegendForm form = LegendForm.SQUARE;
    private int textColor = Color.BLACK;
    private boolean enabled = true;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
