/*
 * Adds no behavior beyond AppCompatEditText; the three constructors mirror the platform ones, so
 * the view can be created in code or inflated from XML.
 */
package com.bravolor.mainmodel.screen.search;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the search bar (SearchBarBinding.searchInput). A plain EditText: the search
 * page attaches its own touch, click and text-change listeners.
 */
public class SearchView extends AppCompatEditText {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
