/*
 * AppBarLayout behavior that ends a fling once the app bar reaches a limit it cannot pass. Both
 * nested-scroll callbacks let the default behavior move the bar first, then check the resulting
 * offset.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
    }

    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void stopNestedScrollAtEdge(int dyUnconsumed, AppBarLayout child, View target, int type) {
        // Only non-touch scrolls, the fling phase, are stopped; finger drags are left alone.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            // Offset 0 is fully expanded and -getTotalScrollRange() is fully collapsed. With a
            // range of 168 px, dy > 0 at offset -168 or dy < 0 at offset 0 stops the scroll.
            final int currOffset = getTopAndBottomOffset();
            //noinspection ConstantConditions
            if ((dyUnconsumed < 0 && currOffset == 0) ||
                    (dyUnconsumed > 0 && currOffset == -child.getTotalScrollRange()))
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        stopNestedScrollAtEdge(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollAtEdge(dy, child, target, type);
    }

}
