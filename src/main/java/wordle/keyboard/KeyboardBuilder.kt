/*
 * Builds an on-screen keyboard from a row string and forwards key taps to a KeyboardListener.
 * buildKeyboard inflates one key view per character into horizontal LinearLayouts and adds those
 * rows to rootView. Every KeyView is also kept in a list, so setKeyState can recolour a letter's
 * key later. rootView, layoutInflater, letters and keyLayoutId must be set before building, and
 * rootView must be a ViewGroup. The enabled flag and the listener are read when a key is tapped,
 * so changing either after building still takes effect.
 */
package wordle.keyboard

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.IdRes
import app.resources.StringIds
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.wordle.KeyboardCardView
import java.util.Locale

class KeyboardBuilder(private val context: Context) {

    companion object {
        // Text colour for keys in the default state, taken from the last created builder
        @JvmStatic
        var defaultKeyTextColor: Int = -1
    }

    private val keys = mutableListOf<KeyView>()
    lateinit var layoutInflater: LayoutInflater
    private var listener: KeyboardListener? = null
    var keyLayoutId: Int = 0
    lateinit var letters: String
    var enabled: Boolean = true


    fun setListener(onKeyboardClickListener: KeyboardListener) {
        this.listener = onKeyboardClickListener
    }

    lateinit var rootView: View

    init {
        defaultKeyTextColor = Helper.getPrimaryTextColor(context)
    }

    // Rows are separated by '|'; '-' is backspace, '+' is enter and '>' is a "next" key
    suspend fun buildKeyboard() {
        (rootView as ViewGroup).removeAllViews()
        // Clearing the list on each rebuild matters: stale KeyViews from an earlier build would
        // stay first in the list, and setKeyState would recolour those detached views instead of
        // the visible keys.
        keys.clear()

        // For example, "QWE|AS-" yields the rows "QWE" and "AS-", each with three keys.
        val rows = letters.split("|")

        rows.indices.forEach { index ->
            val row = rows[index]

            val rowLayout = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // The weight sum equals the key count, so in a ten-key row a key with layout
                // weight 1 gets a tenth of the width.
                weightSum = row.length.toFloat()

            }

            row.forEachIndexed { rowIndex, char ->
                val keyView = layoutInflater.inflate(keyLayoutId, rowLayout, false)

                // Every key, special ones included, goes into the list; special keys keep the
                // default keyChar of a space.
                val key = KeyView().apply {
                    this.cardView = keyView.findViewById(IdRes.keyCard)
                    this.textView = keyView.findViewById(IdRes.keyText)

                }.also { keys.add(it) }

                // '>' shares the Enter state and the submit callback with '+', and differs only in
                // its label.
                when (char) {
                    '-' -> {
                        key.label = "\u232B" // backspace icon
                        key.state = KeyState.Backspace

                        key.cardView?.setOnClickListener {
                            if (enabled) listener?.onBackspace()
                        }
                    }
                    '+' -> {
                        key.label = "\u23CE"
                        key.state = KeyState.Enter

                        key.cardView?.setOnClickListener {
                            if (enabled) listener?.onSubmit()
                        }
                    }
                    '>' -> {
                        // Locale.ROOT makes the uppercase result independent of the device locale.
                        val adaptedText = context.getString(StringIds.flashcard_next).uppercase(Locale.ROOT)
                        key.label = adaptedText
                        key.state = KeyState.Enter

                        key.cardView?.setOnClickListener {
                            if (enabled) listener?.onSubmit()
                        }
                    }
                    else -> {
                        // Here row[rowIndex] is the same character as char.
                        key.keyChar = row[rowIndex]
                        key.label = row[rowIndex].toString()
                        key.state = KeyState.Default

                        key.cardView?.setOnClickListener {
                            // A tap is dropped if no listener has been set or enabled is false.
                            if (enabled) listener?.onKeyPressed(row[rowIndex].toString())
                        }

                    }
                }

                rowLayout.addView(keyView)
            }

            (rootView as ViewGroup).addView(rowLayout)
        }
        rootView.invalidate()
    }

    fun setKeyState(state: KeyState, letter: Char) {
         // Only the first key with a matching character changes, so a letter that appears twice in
         // the layout recolours only its first key. Passing a space matches the first special key,
         // because special keys keep a space as keyChar.
         keys.filter { it.keyChar == letter }.firstOrNull()?.state = state
    }

    enum class KeyState {
        Absent,
        Correct,
        Present,
        Default,
        Enter,
        Backspace,
    }

    enum class KeyType {
        KEY, ENTER, BACKSPACE
    }

    interface KeyboardListener {
        fun onKeyPressed(key: String)
        fun onSubmit()
        fun onBackspace()
    }

    /**
     * Equality and hashing use keyChar alone, so all special keys compare equal to one another.
     */
    data class KeyView(
        var keyChar: Char = ' ',
        private val type: KeyType = KeyType.KEY,
        var cardView: KeyboardCardView? = null,
        var textView: TextView? = null
    ) {

        var state: KeyState = KeyState.Default
            set(value) {
                field = value
                // Setting the state recolours the text and the card right away; Default restores
                // the card's own background and the shared defaultKeyTextColor.
                when (value) {
                    KeyState.Correct -> {
                        textView?.setTextColor(Color.WHITE)
                        cardView?.setCardBackgroundColor(Color.parseColor("#6aaa64"))
                    }
                    KeyState.Present -> {
                        textView?.setTextColor(Color.WHITE)
                        cardView?.setCardBackgroundColor(Color.parseColor("#c9b458"))
                    }
                    KeyState.Absent -> {
                        textView?.setTextColor(Color.WHITE)
                        cardView?.setCardBackgroundColor(Color.parseColor("#787c7e"))
                    }
                    KeyState.Backspace -> {
                        textView?.setTextColor(Color.WHITE)
                        cardView?.setCardBackgroundColor(Color.parseColor("#F44336"))
                    }
                    KeyState.Enter -> {
                        textView?.setTextColor(Color.WHITE)
                        cardView?.setCardBackgroundColor(Color.parseColor("#2196F3"))
                    }
                    KeyState.Default -> {
                        textView?.setTextColor(defaultKeyTextColor)
                        cardView?.restoreDefaultCardBackgroundColor()
                    }
                }
            }

        var label: String = ""
            set(value) {
                field = value
                // The label goes straight to the TextView, so it has no effect if textView was not
                // found in the inflated layout.
                textView?.text = value
            }

        // Keys are identified by their character only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as KeyView
            return keyChar == other.keyChar
        }

        override fun hashCode(): Int {
            // The hash is the character code, which matches equals: equal keys share a keyChar and
            // so a hash.
            return keyChar.code
        }

        override fun toString(): String {
            return "KeyBoardView(data=$keyChar, type=$type, view=$cardView, textView=$textView)"
        }
    }

}
