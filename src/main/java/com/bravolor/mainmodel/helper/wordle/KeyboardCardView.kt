package com.bravolor.mainmodel.helper.wordle

import android.content.Context
import android.util.AttributeSet

import androidx.cardview.widget.CardView

class KeyboardCardView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {

    /**
     * -1 means no color has been recorded yet.
     */
    var defaultCardBackgroundColor : Int = -1

    /**
     * Calls super directly so restoring does not overwrite the remembered color.
     */
    fun restoreDefaultCardBackgroundColor(){
        if (defaultCardBackgroundColor != -1)
            super.setCardBackgroundColor(defaultCardBackgroundColor)
    }

    // Remembers the current color so it can be restored later
    override fun setCardBackgroundColor(color: Int) {
        defaultCardBackgroundColor = cardBackgroundColor.defaultColor
        super.setCardBackgroundColor(color)
    }
}
