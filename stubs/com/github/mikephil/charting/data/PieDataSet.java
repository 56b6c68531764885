/*
 * Stands in for MPAndroidChart's PieDataSet (served only by JitPack): the slices with their
 * colours and spacing. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private float sliceSpace = 0f;
    private float selectionShift = 18f;
    private MPPointF iconsOffset = new MPPointF(0f, 0f);

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    /** Space between slices in dp. */
    public void setSliceSpace(float spaceDp) {
        // Like the library, this clamps to 0 to 20, but it keeps the value in dp, while
        // MPAndroidChart stores it converted to pixels.
        sliceSpace = Math.max(0f, Math.min(20f, spaceDp));
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setSelectionShift(float shift) {
        // Kept exactly as given here, while MPAndroidChart converts the shift from dp to pixels.
        selectionShift = shift;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public void setIconsOffset(MPPointF offset) {
        iconsOffset = offset;
    }

    public MPPointF getIconsOffset() {
        return iconsOffset;
    }

    public void setColors(List<Integer> colors) {
        // A null list becomes an empty one here, while MPAndroidChart stores the null as given.
        this.colors = colors != null ? colors : new ArrayList<Integer>();
    }

    public List<Integer> getColors() {
        return colors;
    }

    /** The colour of slice i; colours repeat when there are fewer colours than slices. */
    public int getColor(int i) {
        if (colors.isEmpty()) return 0xFF8CEAFF;
        return colors.get(i % colors.size());
    }
}
