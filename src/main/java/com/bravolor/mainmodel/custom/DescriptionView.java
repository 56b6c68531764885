/*
 * A LinearLayout that exposes its height and its own weight inside a parent LinearLayout. Both
 * weight methods need LinearLayout.LayoutParams, or the cast fails.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class DescriptionView extends LinearLayout {
        public DescriptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getViewHeight() {
        return getHeight();
    }

    public float getYWeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
        return params.weight;
    }

    public void setYWeight(float weight)
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
        params.weight = weight;
        // The new weight only takes effect after the requested layout pass.
        requestLayout();
    }
}
