// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * The horizontal axis: its labels, its vertical grid lines and which edge the labels sit on.
 */
public class XAxis {

    /** The edge of the chart the labels are drawn along. */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private XAxisPosition position = XAxisPosition.TOP;
    private float[] gridDash;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** Text size in dp. */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Draws the grid lines dashed. Lengths are in dp. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[]{lineLength, spaceLength, phase};
    }

    /** Dash line length, space length and phase in dp, or null for solid grid lines. */
    public float[] getGridDash() {
        return gridDash;
    }
}
