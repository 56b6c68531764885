package com.bravolor.mainmodel.helper.wordle

import android.content.Context
import android.util.AttributeSet

import androidx.cardview.widget.CardView

class KeyboardCardView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {

    /**
     * null means no color has been recorded yet.
     */
    var defaultCardBackgroundColor : Int? = null

    /**
     * Calls super directly so restoring does not overwrite the remembered color.
     */
    fun restoreDefaultCardBackgroundColor(){
        defaultCardBackgroundColor?.let { super.setCardBackgroundColor(it) }
    }

    // Remembers the first color so it can be restored later
    override fun setCardBackgroundColor(color: Int) {
        if (defaultCardBackgroundColor == null) defaultCardBackgroundColor = cardBackgroundColor.defaultColor
        super.setCardBackgroundColor(color)
    }
}
