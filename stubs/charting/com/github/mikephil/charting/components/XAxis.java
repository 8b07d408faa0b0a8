// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis: its labels, its vertical grid lines and which edge the labels sit on.
 */
public class XAxis extends AxisBase {

    /** The edge of the chart the labels are drawn along. */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
