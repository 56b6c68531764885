/*
 * A preference category whose summary shows at 12 sp and may wrap over up to 10 lines instead of
 * one.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class PreferenceCategoryEx extends PreferenceCategory {
    public PreferenceCategoryEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceCategoryEx(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The bound layout may have no summary view, so null is skipped; setTextSize(float) takes
        // sp units.
        TextView textView = (TextView) holder.findViewById(android.R.id.summary);
        if (textView != null) {
            textView.setTextSize(12);
            textView.setSingleLine(false);
            textView.setMaxLines(10);
        }
    }
}
