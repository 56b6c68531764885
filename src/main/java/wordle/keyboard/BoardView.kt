/*
 * Builds a grid of WordleLetterItem cells inside mainView and changes each cell's text and look by
 * row and column. Callers set size through initialize and assign mainView, then call rebuild,
 * which clears earlier cells and lays out size + 1 rows of size cells, recording each in
 * letterSlots. The setters, revealWord and fillRow find their cells in that list and hand them to
 * applyCell, which turns a LetterState into an item type and text color, at once or inside an
 * animation callback. Clicking a cell shakes it and reports its position through onCellUpdate.
 */
package wordle.keyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.ui.AnimationHelper
import app.ui.setMargins
import com.bravolor.mainmodel.helper.wordle.WordleLetterItem

class BoardView(private val context: Context) {
    /**
     * Column count, and one less than the row count; stays zero until initialize, in which case
     * rebuild makes one empty row.
     */
    private var size = 0
    /**
     * Filled row by row, left to right, in rebuild, so filtering by row yields cells in column
     * order.
     */
    private val letterSlots: MutableList<LetterDataHolder> = mutableListOf()
    /**
     * Must be assigned, and be a ViewGroup, before rebuild, which casts it.
     */
    lateinit var mainView: View
    lateinit var layoutInflater: LayoutInflater
    /**
     * Receives row, column and always an empty string from a cell click; does nothing until
     * replaced.
     */
    var onCellUpdate: (Int, Int, String) -> Unit = { _, _, _ -> }

    fun initialize(size: Int) {
        this.size = size
    }

    /**
     * Each call discards all cells and the letters on them. Example: size 5 gives rows 0 to 5, six
     * rows of five cells, 30 slots.
     */
    fun rebuild() {
        letterSlots.clear()
        (mainView as ViewGroup).removeAllViews()
        // One row more than there are columns
        for (x in 0..size) {
            val linearLayout = LinearLayout(context)
            linearLayout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.gravity = Gravity.CENTER
            for (i in 0 until size) {
                val wordleLetterItem = WordleLetterItem(context)
                linearLayout.addView(wordleLetterItem)

                wordleLetterItem.setMargins(1f, 1f, 1f, 1f)
                letterSlots.add(
                    LetterDataHolder(
                        row = x,
                        column = i,
                        wordleLetterItem = wordleLetterItem
                    )
                )
                val finalX = x
                val finalI = i
                wordleLetterItem.root.setOnClickListener {
                    notifyItemClicked(wordleLetterItem, finalX, finalI)
                }
            }
            (mainView as ViewGroup).addView(linearLayout)
        }


        afterRebuild()

    }

    private fun notifyItemClicked(view: View, row: Int, column: Int) {
        AnimationHelper.shake(view)
        onCellUpdate(row, column, "")
    }

    private fun afterRebuild() {

    }

    fun setLetter(char: String, row: Int, column: Int, state: LetterState, animate: Boolean) {
        // Does nothing when no slot has that row and column, such as a column at or past size.
        val letterSlot = letterSlots.firstOrNull { it.row == row && it.column == column }
        letterSlot?.let {
            applyCell(letterSlot, char, state, if (animate) CellAnimation.Flip() else CellAnimation.Instant)
        }
    }

    fun revealWord(
        word: String,
        row: Int,
        stateList: List<LetterState>,
        animate: Boolean = false
    ) {
        val letterSlots = this.letterSlots.filter { it.row == row }
        // Index doubles as column because of the slot order; missing letters or states leave the
        // text blank and the state Empty. With animation each cell's flip starts index × 600 ms
        // later, so column 4 starts after 2400 ms.
        letterSlots.forEachIndexed { index, it ->

            applyCell(
                it,
                word.getOrNull(index)?.toString() ?: "",
                stateList.getOrNull(index) ?: LetterState.Empty,
                if (animate) CellAnimation.Flip(duration = index * 600L) else CellAnimation.Instant
            )
        }
    }

    fun setLetterPulsed(character: String, row: Int, column: Int, state: LetterState, animate: Boolean) {
        val letterSlot = letterSlots.firstOrNull { it.row == row && it.column == column }
        letterSlot?.let {
            applyCell(letterSlot, character, state, if (animate) CellAnimation.Pulse() else CellAnimation.Instant)

        }
    }

    /**
     * Reads characters by the slot's column: with three characters in a row of five, columns 3 and
     * 4 are cleared to Empty and never animate.
     */
    fun fillRow(characters: List<String>, row: Int, state: LetterState, animate: Boolean = false) {
        letterSlots.filter { it.row == row }.forEach {
            val value = characters.getOrNull(it.column)
            setLetterPulsed(
                value ?: "",
                row,
                it.column,
                if (value != null) state else LetterState.Empty,
                value != null && animate
            )
        }
    }

    /**
     * Only shakes the row's cells; their text and state stay as they were.
     */
    fun resetRow(row: Int) {
        letterSlots.filter { it.row == row }.forEach {
            AnimationHelper.shake(it.wordleLetterItem)
        }
    }

    /**
     * A null text or state leaves that part of the cell unchanged; Pending and Empty get black
     * text, the other states white.
     */
    fun applyCell(letterSlot: LetterDataHolder, text: String?, state: LetterState?, animation: CellAnimation) {
        val function: () -> Unit = {
            text?.let { letterSlot.wordleLetterItem.setText(it) }
            state?.let {
                val (itemType, color) = when (it) {
                    LetterState.Pending -> 4 to Color.BLACK
                    LetterState.Empty -> 0 to Color.BLACK
                    LetterState.Present -> 2 to Color.WHITE
                    LetterState.Absent -> 1 to Color.WHITE
                    LetterState.Correct -> 3 to Color.WHITE
                }
                letterSlot.wordleLetterItem.setTextColor(ColorStateList.valueOf(color))
                letterSlot.wordleLetterItem.setItemType(itemType)
            }
        }
        when (animation) {
            CellAnimation.Instant -> {
                // Instant applies the change synchronously, before applyCell returns.
                function()
            }

            // A reveal flips the cell and applies the change at the half turn; a typed letter
            // pulses and is applied when the pulse ends.
            is CellAnimation.Flip -> {
                AnimationHelper.flipX(
                    letterSlot.wordleLetterItem,
                    onFirstFlipEnd = function,
                    startDelay = animation.duration
                )
            }

            is CellAnimation.Pulse -> AnimationHelper.pulse(
                letterSlot.wordleLetterItem,
                onFirstFlipEnd = function,
                startDelay = animation.duration
            )
        }
    }

    /**
     * Ties a cell view to its grid position; rebuild creates one per cell.
     */
    data class LetterDataHolder(
        val row: Int,
        val column: Int,
        val letter: String = "",
        val wordleLetterItem: WordleLetterItem
    )


    /**
     * duration is passed as the start offset of the animation.
     */
    sealed class CellAnimation(val duration: Long) {
        class Pulse(duration: Long = 0) : CellAnimation(duration)
        class Flip(duration: Long = 0) : CellAnimation(duration)
        object Instant : CellAnimation(0)
    }

    // Display state of a board cell
    sealed class LetterState {
        object Present : LetterState() // Letter present (not at correct position)
        /**
         * Shares black text with Empty, unlike the evaluated states.
         */
        object Pending : LetterState()
        object Absent : LetterState() // Letter not in word
        object Empty : LetterState() // Empty cell
        object Correct : LetterState() // Letter present and correct position
    }
}
