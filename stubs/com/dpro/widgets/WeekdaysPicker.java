/*
 * Shows seven toggles, Monday to Sunday, labelled with the first letter of the locale's short
 * weekday name; setSelectedDays checks each listed Calendar day value, and getSelectedDays returns
 * checked values Monday first.
 */
package com.dpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.dpro.widgets.WeekdaysPicker (github.com/DavidProdinger/weekdays-selector,
 * served only through JitPack, not Maven Central). A row of seven toggles, Monday to Sunday; days
 * are Calendar.DAY_OF_WEEK values (Sunday = 1). Only the members the app calls.
 */
public class WeekdaysPicker extends LinearLayout {

    private static final int[] DAYS = {2, 3, 4, 5, 6, 7, 1};
    private final ToggleButton[] toggles = new ToggleButton[DAYS.length];

    public WeekdaysPicker(Context context) {
        this(context, null);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < DAYS.length; i++) {
            ToggleButton toggle = new ToggleButton(context);
            String name = names[DAYS[i]];
            String label = name.isEmpty() ? name : name.substring(0, 1);
            toggle.setText(label);
            toggle.setTextOn(label);
            toggle.setTextOff(label);
            toggle.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            toggles[i] = toggle;
            addView(toggle);
        }
    }

    public void setSelectedDays(List<Integer> days) {
        for (int i = 0; i < DAYS.length; i++) {
            toggles[i].setChecked(days != null && days.contains(DAYS[i]));
        }
    }

    public List<Integer> getSelectedDays() {
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < DAYS.length; i++) {
            if (toggles[i].isChecked()) {
                days.add(DAYS[i]);
            }
        }
        return days;
    }
}
