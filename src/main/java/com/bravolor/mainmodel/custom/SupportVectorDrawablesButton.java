/*
 * A button that reads four drawables from its own styleable attributes and places them as start,
 * top, end and bottom compound drawables at their intrinsic sizes. Start and end follow the layout
 * direction.
 */
package com.bravolor.mainmodel.custom;

import app.resources.StyleableRes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.widget.TextViewCompat;

public class SupportVectorDrawablesButton extends androidx.appcompat.widget.AppCompatButton  {

    public SupportVectorDrawablesButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyVectorDrawables( attrs);
    }
    private void applyVectorDrawables(AttributeSet attrs) {
        if (attrs == null) return;

        final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.SupportVectorDrawablesButton);

        // An attribute that is not set yields null, which leaves that side without a drawable.
        final Drawable start = a.getDrawable(StyleableRes.SupportVectorDrawablesButton_drawableStart);
        final Drawable end = a.getDrawable(StyleableRes.SupportVectorDrawablesButton_drawableEnd);
        final Drawable top = a.getDrawable(StyleableRes.SupportVectorDrawablesButton_drawableTop);
        final Drawable bottom = a.getDrawable(StyleableRes.SupportVectorDrawablesButton_drawableBottom);

        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, start, top, end, bottom);

        // The TypedArray is recycled once all four drawables have been read from it.
        a.recycle();
    }
}
