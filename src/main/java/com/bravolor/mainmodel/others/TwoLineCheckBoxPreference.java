/*
 * A switch preference whose title wraps onto several lines. The constructors only pass through to
 * SwitchPreference; the one change is made each time the row is bound.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public class TwoLineCheckBoxPreference extends SwitchPreference {
    public TwoLineCheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TwoLineCheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineCheckBoxPreference(final Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        // super binds first so the title text is set, then single-line mode is turned off. The
        // cast expects the android.R.id.title view to be a TextView, and the null check skips
        // layouts without one.
        super.onBindViewHolder(holder);
        final View titleView = holder.findViewById(android.R.id.title);
        if (titleView != null) {
            ((TextView) titleView).setSingleLine(false);
        }
    }
}
