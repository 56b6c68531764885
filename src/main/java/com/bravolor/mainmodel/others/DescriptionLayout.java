/*
 * A LinearLayout with a yFraction property that shifts the view vertically by a fraction of its
 * own height. A fraction set before the layout has a height is kept and applied just before the
 * next draw.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class DescriptionLayout extends LinearLayout {
    public DescriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The last requested fraction. The deferred listener reads this field, so the most recent
     * value is the one applied.
     */
    private float yFraction = 0;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public float getYFraction() {
        return this.yFraction;
    }

    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        if (getHeight() == 0) {
            // Height is not known yet; apply the fraction again once the view is about to be drawn
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs once, then re-applies the
                        // stored fraction. Returning true lets that frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        // Example: with a height of 400 and a fraction of 0.5, translationY is 200. A fraction of
        // -1 moves the view up by its full height.
        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }
}
