/*
 * A text view that recovers when setText throws IndexOutOfBoundsException. For a SpannableString
 * holding more than one StyleSpan, it drops the first StyleSpan and sets the text again.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class JellyBeanSpanFixTextView extends androidx.appcompat.widget.AppCompatTextView {

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException e) {
            try {
                if(text instanceof android.text.SpannableString) {
                    SpannableString ss2 = (SpannableString) text;
                    SpannableStringBuilder builder = new SpannableStringBuilder(ss2);
                    StyleSpan[] spans = ss2.getSpans(0, text.length(), StyleSpan.class);
                    if(spans.length>1)
                        builder.removeSpan(spans[0]);
                    // The retry goes through this override again, so StyleSpans are dropped one at
                    // a time until the text is set or at most one remains. Failures during the
                    // retry are sent to Crashlytics.
                    if(spans.length>1)
                        setText(SpannableString.valueOf(builder), type);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
