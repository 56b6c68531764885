/*
 * Stands in for MPAndroidChart's MPPointF (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack): a point used for offsets. Only the members the app calls.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
