package de.garrerel.sbr.ams4506;

import java.util.ArrayList;

/**
 * Pairs of X and Y, kept in the order their X was first put, so that both can be read by index.
 * A put with an X already held replaces that pair's Y in its place.
 */
public class IndexXYMap<X, Y> {

    private final ArrayList<X> xValues = new ArrayList<>();
    private final ArrayList<Y> yValues = new ArrayList<>();

    public void put(X x, Y y) {
        int index = xValues.indexOf(x);
        if (index >= 0) {
            yValues.set(index, y);
        } else {
            xValues.add(x);
            yValues.add(y);
        }
    }

    public int size() {
        return xValues.size();
    }

    public X getXByIndex(int index) {
        return xValues.get(index);
    }

    public Y getYByIndex(int index) {
        return yValues.get(index);
    }

    public void clear() {
        xValues.clear();
        yValues.clear();
    }
}
