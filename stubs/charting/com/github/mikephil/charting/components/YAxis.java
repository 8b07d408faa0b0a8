// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis: its labels, its horizontal grid lines and optional fixed limits. Without a
 * fixed limit the chart uses the data's minimum or maximum.
 */
public class YAxis extends AxisBase {
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        customMinimum = true;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        customMaximum = true;
    }

    public boolean isAxisMinimumSet() {
        return customMinimum;
    }

    public boolean isAxisMaximumSet() {
        return customMaximum;
    }
}
