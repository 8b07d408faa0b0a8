// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * What both axes share besides their text: the look of their grid lines.
 */
public abstract class AxisBase extends ComponentBase {
    private float[] gridDash;

    /** Draws the grid lines dashed. Lengths are in dp. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[]{lineLength, spaceLength, phase};
    }

    /** Dash line length, space length and phase in dp, or null for solid grid lines. */
    public float[] getGridDash() {
        return gridDash;
    }
}
