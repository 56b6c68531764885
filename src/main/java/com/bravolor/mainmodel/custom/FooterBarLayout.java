package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A bar at the bottom of a CoordinatorLayout that FooterBarBehavior moves with the app bar.
 */
public class FooterBarLayout extends LinearLayout {

    public FooterBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
