/*
 * Exposes a view's LinearLayout weight as the animatable float property yWeight, so the view must
 * sit directly in a LinearLayout or both casts fail.
 */
package com.bravolor.mainmodel.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.Keep
import logging.Logger

class WaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    val viewHeight get() = getHeight()
    var yWeight: Float
        get() {
            Logger.log("getYWeight")
            return (layoutParams as LinearLayout.LayoutParams).weight
        }
        @Keep set(value) {
            (layoutParams as LinearLayout.LayoutParams).weight = value
            requestLayout()
        }
}
