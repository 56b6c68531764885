/*
 * A single letter tile view for the word game. It inflates its own layout, reads optional XML
 * attributes for text, text colour, tile state and size, and applies them in init. Callers later
 * change the tile through setItemType, setText, setItemSize and setTextVisibility. These act on
 * the inflated container and its text view rather than on this LinearLayout itself.
 */
package com.bravolor.mainmodel.helper.wordle

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bravolor.mainmodel.helper.Helper
import resources.R

class WordleLetterItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private var textColor: ColorStateList? = null
    private var backgroundColor: ColorStateList? = null
    private var itemType: Int? = null
    private var itemSizeType: Int? = null
    private var text: String? = null
    private var cornerRadius :Float? = null
    private var itemPosition :Int? = null
    private var inflatedView: View = inflate(context, R.layout.wordle_letter_item, this)
    private val rootView: View = inflatedView.findViewById(R.id.wordle_letter_container)
    private val textView: android.widget.TextView =
        inflatedView.findViewById(R.id.wordle_letter_text)

    init {
        // When attributes are absent, the defaults are item type 0 (disabled look) and size type 1
        // (moderate). The typed array is recycled before applyAttributes runs because every value
        // has already been copied into fields.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WordleLetterItem, 0, 0)
        textColor = typedArray.getColorStateList(R.styleable.WordleLetterItem_textColor)
        backgroundColor = typedArray.getColorStateList(R.styleable.WordleLetterItem_backgroundColor)
        itemType = typedArray.getInt(R.styleable.WordleLetterItem_itemType, 0)
        itemSizeType = typedArray.getInt(R.styleable.WordleLetterItem_itemSizeType, 1)
        text = typedArray.getString(R.styleable.WordleLetterItem_text)
        cornerRadius = typedArray.getDimension(R.styleable.WordleLetterItem_cornerRadius, 5f)
        itemPosition = typedArray.getInteger(R.styleable.WordleLetterItem_itemPosition, 0)
        typedArray.recycle()
        applyAttributes()
    }

    /**
     * Text colour is set before the item type, so types 1 to 4 override a text colour given in
     * XML, while type 0 keeps it.
     */
    private fun applyAttributes() {
        setTextColor(textColor)
        setItemType(itemType)
        setText(text)
        setItemSize(itemSizeType)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Exposes the inflated container, which carries the state background and the size layout
     * params.
     */
    val root : View
    get() = rootView


    /**
     * Maps 0, 1 and 2 to the small, moderate and big dimension resources and any other value to
     * small; null leaves the current size. The resolved pixel sizes replace the container's layout
     * params, so any earlier params on it are discarded.
     */
    fun setItemSize(itemSizeType: Int?) {
        itemSizeType?.let {
            val width: Int
            val height: Int

            when (itemSizeType) {
                0 -> {
                    width = R.dimen.wordle_letter_small_width
                    height = R.dimen.wordle_letter_small_height
                }
                1 -> {
                    width = R.dimen.wordle_letter_moderate_width
                    height = R.dimen.wordle_letter_moderate_height
                }
                2 -> {
                    width = R.dimen.wordle_letter_big_width
                    height = R.dimen.wordle_letter_big_height
                }
                else -> {
                    width = R.dimen.wordle_letter_small_width
                    height = R.dimen.wordle_letter_small_height
                }
            }

            rootView.layoutParams = LayoutParams(
                resources.getDimensionPixelSize(width),
                resources.getDimensionPixelSize(height)
            )
        }
    }

    /**
     * Types 1 to 3 put white text on the absent, misplaced and match colours. Type 4 restores the
     * default background with the theme's primary text colour. Type 0 changes only the background,
     * and any other value or null changes nothing.
     */
    fun setItemType(itemType: Int?) {
        if (itemType == 0) {
            rootView.setBackgroundResource(R.color.wordle_item_disabled)

        } else if (itemType == 1) {
            rootView.setBackgroundResource(R.color.wordle_item_absent)
            textView.setTextColor(Color.WHITE)
        } else if (itemType == 2) {
            rootView.setBackgroundResource(R.color.wordle_item_misplaced)
            textView.setTextColor(Color.WHITE)
        } else if (itemType == 3) {
           rootView.setBackgroundResource(R.color.wordle_item_match)
            textView.setTextColor(Color.WHITE)
        } else if (itemType == 4) {
            rootView.setBackgroundResource(R.color.wordle_item_default)
            textView.setTextColor(Helper.getPrimaryTextColor(context))
        }

    }

    /**
     * Null keeps the text already shown.
     */
    fun setText(text: String?) {
        text?.let { textView.setText(it) }
    }

    /**
     * Null keeps the current colour, so the layout's own text colour stays unless an attribute or
     * item type sets one.
     */
    fun setTextColor(textColor: ColorStateList?) {
        textColor?.let { textView.setTextColor(it) }
    }

    fun setBackgroundColor(backgroundColor: ColorStateList?) {

    }

    /**
     * Takes the View visibility constants; only the letter is hidden, while the coloured tile
     * stays.
     */
    fun setTextVisibility(visibility: Int) {
        textView.visibility = visibility
    }


    companion object
}
