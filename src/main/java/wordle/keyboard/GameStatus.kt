package wordle.keyboard

/**
 * The base letter count and language are not stored; only InProgress exposes them.
 */
sealed class GameStatus(letterCount: Int = 0, language: Int = 0) {
    object NotStarted : GameStatus()
    class InProgress(val letterCount: Int, val language: Int) : GameStatus(letterCount, language)
    object Paused : GameStatus()
    object Lost : GameStatus()
    class Finished(val won: Boolean, val letterCount: Int, val language: Int) : GameStatus()
}
