/*
 * Stands in for MPAndroidChart's ValueFormatter (served only by JitPack): turns a slice value into
 * the text drawn on it.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
