/*
 * Two callbacks that bracket one spoken word: start, then completion.
 */
package app.listening2

/**
 * Speech events ListeningFragment passes on to its current card, so the card can animate its
 * waveform while the word is spoken.
 */
interface ListeningCardListener {
    fun onSpeakingStart()
    fun onSpeakingCompleted()
}
