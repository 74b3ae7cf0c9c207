// Stand-in for the MPAndroidChart library (not the library itself), written for this app's calls.
package com.github.mikephil.charting.data;

/**
 * One plotted point.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
