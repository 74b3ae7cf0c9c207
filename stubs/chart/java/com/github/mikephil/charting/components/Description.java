// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.components;

/**
 * Text shown on the chart, e.g. the unit. Position and size are only stored.
 */
public class Description {

    private String text = "";
    private float posX;
    private float posY;
    private float textSize;

    public void setPosition(float x, float y) {
        this.posX = x;
        this.posY = y;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
