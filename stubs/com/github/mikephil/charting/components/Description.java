/*
 * Stands in for MPAndroidChart's Description (served only by JitPack): the chart's description
 * label. The small PieChart here draws no description; only the enabled flag is kept.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
