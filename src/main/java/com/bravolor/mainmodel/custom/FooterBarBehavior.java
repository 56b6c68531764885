/*
 * Makes a FooterBarLayout in a CoordinatorLayout follow an AppBarLayout sibling. Each time the bar
 * moves, the footer gets a Y translation opposite to the bar's top.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FooterBarBehavior extends CoordinatorLayout.Behavior {
    private static Float  translationScale=null;

    public FooterBarBehavior() {
    }

    public FooterBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dependsOnAppBar(CoordinatorLayout parent,FooterBarLayout child,View dependency)
    {
        return dependency instanceof AppBarLayout;
    }
    public boolean updateTranslation(CoordinatorLayout parent,FooterBarLayout child,View dependency)
    {
        if(translationScale == null) {
            try{
                float t = (((float) dependency.getHeight()) / ((float)child.getHeight()));
                if(t>0)
                    translationScale = t;
            }catch (Exception e){}

        }
        translationScale = 1f;

        // translationScale is 1 here, so the footer moves exactly as far as the bar. A bar top of
        // -56 gives translationY 56, pushing the footer down as the bar scrolls up.
        child.setTranslationY((int)(-dependency.getTop()*(translationScale !=null?translationScale :1f)));

        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast requires the child to be a FooterBarLayout.
        return dependsOnAppBar(parent,(FooterBarLayout)child,dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateTranslation(parent,(FooterBarLayout)child,dependency);
    }
}
