/*
 * Sealed set of input events: three plain commands, plus classes carrying a character and count, a
 * cell's letter, state and position, a key string, or a flag.
 */
package wordle.keyboard

 sealed class InputEvent {
    object Backspace : InputEvent()
    object Submit : InputEvent()

    object Clear : InputEvent()
    class CharInput(val character: Char, val count: Int) : InputEvent()
    class CellSelection(val letter: String, val state: Int, val column: Int, val row: Int) : InputEvent()
    class TextInput(val key: String) : InputEvent()
    class ToggleInput(val enabled: Boolean) : InputEvent()
}
