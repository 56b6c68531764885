/*
 * A card that reports its height and reads or writes its weight in its parent LinearLayout. The
 * casts throw ClassCastException unless its layout params are LinearLayout.LayoutParams.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

public class DescriptionCardView extends MaterialCardView {

    public DescriptionCardView(Context context, AttributeSet attrs) {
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
        // Changing the params object in place does not relayout by itself, hence requestLayout.
        requestLayout();
    }
}
