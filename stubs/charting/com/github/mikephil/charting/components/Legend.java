// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * The row under the chart naming each data set next to a small form in the set's color.
 */
public class Legend {

    /** The shape drawn before each label. */
    public enum LegendForm {
        SQUARE,
        LINE
    }

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private LegendForm form = LegendForm.SQUARE;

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

    public LegendForm getForm() {
        return form;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
