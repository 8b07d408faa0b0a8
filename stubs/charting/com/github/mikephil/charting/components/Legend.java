// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * The row under the chart naming each data set next to a small form in the set's color.
 */
public class Legend extends ComponentBase {

    /** The shape drawn before each label. */
    public enum LegendForm {
        SQUARE,
        LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public LegendForm getForm() {
        return form;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
