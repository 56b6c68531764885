/*
 * A title text view that, when its last line would be ellipsized, allows up to two lines, takes
 * the medium text appearance size and measures again.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import resources.StyleableIds;

public class DialogTitle extends AppCompatTextView {
    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            // The last line's ellipsis count is above zero only when text was cut, so titles that
            // fit keep their first measure.
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                setSingleLine(false);
                setMaxLines(2);
                TypedArray a = getContext().obtainStyledAttributes(null, StyleableIds.TextAppearance, android.R.attr.textAppearanceMedium, android.R.style.TextAppearance_Medium);
                int mTextSize = a.getDimensionPixelSize(StyleableIds.TextAppearance_android_textSize, 0);
                // A size of 0 means the appearance gave none, so the current size stays.
                if (mTextSize != 0)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                a.recycle();
                // A second measure is needed because the line limit and text size changed.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
