// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.highlight;

/**
 * Describes a selected point: its x and y values and the index of its data set in the chart's
 * LineData.
 */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
