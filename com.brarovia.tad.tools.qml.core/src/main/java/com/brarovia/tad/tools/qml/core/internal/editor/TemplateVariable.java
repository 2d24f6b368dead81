/*
 * Holds one template variable as parallel arrays of values and offsets. The first value is the
 * default, and its length is the variable's length; for example, the value "item" gives a length
 * of 4.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.Arrays;

public class TemplateVariable {

    private int[] offsets;
    private String[] values;

    public TemplateVariable(String value, int offset) {
        this.offsets = new int[] {offset};
        this.values = new String[] {value};
    }

    /**
     * The arrays are kept as given, and getDefaultValue needs values to hold at least one element.
     */
    public TemplateVariable(String[] values, int[] offsets) {
        this.offsets = offsets;
        this.values = values;
    }

    public String getDefaultValue() {
        return getValues()[0];
    }

    public String[] getValues() {
        return values;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int getLength() {
        return getDefaultValue().length();
    }

    @Override
    public String toString() {
        return getDefaultValue() + " " + Arrays.toString(offsets);
    }
}
