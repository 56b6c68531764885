/*
 * Shows a row of 40 dp swatches, one per color and then one per drawable, read from XML attributes
 * or assigned through the two reference properties. Construction and every assignment to either
 * property rebuild the container on the main thread. A tap on a swatch reports its index within
 * its own array together with a ChangeResponse. select reports a drawable by index through the
 * same onChangeListener without any tap.
 */
package com.bravolor.mainmodel.extension

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.content.DrawableHelper
import logging.Logger
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StyleableRes
import app.ui.dpToPx
import app.ui.setMargins
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ColorHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var fallbackColor = Color.RED
    /**
     * Colors and drawables are both counted from 0, so only the response type tells the two lists
     * apart.
     */
    var onChangeListener: (index: Int, response: ChangeResponse) -> Unit = { _, _ -> }

    private var inflatedView: View = inflate(context, LayoutRes.color_horizontal_scroll_view, this)
    val root = inflatedView.findViewById<View>(IdRes.color_scroll_root)

    private val itemContainer = inflatedView.findViewById<LinearLayout>(IdRes.color_scroll_container)!!

    /**
     * Writing an underscored field directly, as init does, stores the array without rebuilding the
     * items.
     */
    var _colorsReference: IntArray? = null
    var colorsReference: IntArray?
        get() = _colorsReference
        set(value) {
            _colorsReference = value
            // Each assignment rebuilds the full set of items, replacing those already in the
            // container.
            populateItems()
        }

    var _drawableReference: IntArray? = null
    var drawableReference: IntArray?
        get() = _drawableReference
        set(value) {
            _drawableReference = value
            populateItems()
        }

    init {
        context.obtainStyledAttributes(attrs, StyleableRes.ColorHorizontalScrollView, 0, 0).apply {
            if (hasValue(StyleableRes.ColorHorizontalScrollView_colors)) {
                val resourceId = getResourceId(StyleableRes.ColorHorizontalScrollView_colors, 0)
                _colorsReference = resources.getIntArray(resourceId)
            }
            if (hasValue(StyleableRes.ColorHorizontalScrollView_drawables)) {
                val colorsId = getResourceId(StyleableRes.ColorHorizontalScrollView_drawables, 0)
                val ta = resources.obtainTypedArray(colorsId)
                val l = ta.length()
                // Each entry of the drawables array is read as a resource id, with 0 where an
                // entry has none.
                _drawableReference = IntArray(l) {
                    ta.getResourceId(it, 0)
                }
                ta.recycle()
            }
            recycle()
        }
        // Because init wrote the fields directly, this single call builds the initial items.
        populateItems()
    }

    sealed class ChangeResponse(private val kind: Int) {
        class ColorResponse(val color: Int) : ChangeResponse(1)
        class DrawableResponse(val resId: Int) : ChangeResponse(2)

        companion object
    }

    /**
     * Builds and configures a swatch but does not attach it, so the setup block is where the
     * caller adds it to the container. When both a color and a resId are given, the drawable
     * replaces the color background.
     */
    private fun addItem(color: Int? = null, resId: Int? = null, setup: View.() -> Unit) {
        View(context).apply {
            val specW = context.dpToPx(40f)
            val specH = context.dpToPx(40f)
            layoutParams = LayoutParams(specW, specH)
            setMargins(10f)
            if (color != null) {
                setBackgroundColor(color)
            }
            if (resId != null) {
                background = DrawableHelper.getDrawable(context, resId)
            }
            isFocusable = true
            isClickable = true
            setup()
        }
    }


    private fun populateItems() {
        // Dispatchers.Main posts this block, so the items appear only after the current
        // main-thread work finishes, not when init or a setter returns. Calling removeAllViews
        // first keeps a repeated call from duplicating the swatches.
        CoroutineScope(Dispatchers.Main).launch {
            itemContainer.removeAllViews()
            _colorsReference?.forEachIndexed { i, color ->
                addItem(color = color) {
                    setOnClickListener {
                        onChangeListener.invoke(i, ChangeResponse.ColorResponse(color))
                    }
                    itemContainer.addView(this)
                }
            }
            _drawableReference?.forEachIndexed { i, resId ->
                addItem(resId = resId) {
                    setOnClickListener {
                        onChangeListener.invoke(i, ChangeResponse.DrawableResponse(resId))
                    }
                    itemContainer.addView(this)
                }
            }
        }
    }

    /**
     * Only drawables are considered. A negative i picks a random index and a larger i is clamped:
     * with 5 drawables, select(9) reports index 4 and select(-1) reports any of 0–4. With no
     * drawables it returns without calling the listener.
     */
    fun select(i: Int) {
        Logger.log("select: $i")
        var targetIndex: Int
        val childCount = drawableReference?.size ?: 0
        Logger.log("select: childCount: $childCount")
        if (childCount == 0) {
            return
        } else {
            targetIndex = if (i < 0) {
                // random
                (0..childCount - 1).random(Random.Default)
            } else {
                Math.min(i, childCount - 1)
            }
            drawableReference?.getOrNull(targetIndex)?.let {
                onChangeListener.invoke(targetIndex, ChangeResponse.DrawableResponse(it))
            }
        }
    }
}
