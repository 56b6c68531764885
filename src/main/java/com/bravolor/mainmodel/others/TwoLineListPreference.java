/*
 * A list preference whose title wraps onto several lines instead of being cut off. The
 * constructors delegate to ListPreference, and the wrapping is set again on every bind.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class TwoLineListPreference extends ListPreference {


    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineListPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after super so the default binding cannot restore single-line mode. A missing title
        // view is skipped by the null check.
        super.onBindViewHolder(holder);
        final View titleView = holder.findViewById(android.R.id.title);
        if (titleView != null) {
            ((TextView) titleView).setSingleLine(false);
        }
    }
}
