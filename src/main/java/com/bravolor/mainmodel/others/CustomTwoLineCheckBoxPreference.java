/*
 * A checkbox preference whose title can wrap onto several lines instead of being cut off at one.
 * The constructors only pass through to CheckBoxPreference; the change is made each time the row
 * is bound.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomTwoLineCheckBoxPreference extends CheckBoxPreference {
    public CustomTwoLineCheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomTwoLineCheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTwoLineCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTwoLineCheckBoxPreference(final Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        // super binds first so the title text is in place, then single-line mode is turned off.
        // The cast assumes the android.R.id.title view is a TextView, and the null check covers
        // layouts without a title.
        super.onBindViewHolder(holder);
        final View titleView = holder.findViewById(android.R.id.title);
        if (titleView != null) {
            ((TextView) titleView).setSingleLine(false);
        }
    }
}
