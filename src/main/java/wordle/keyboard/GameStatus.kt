package wordle.keyboard

/**
 * The base row and column are not stored; only InProgress exposes them.
 */
sealed class GameStatus(row: Int = 0, column: Int = 0) {
    object NotStarted : GameStatus()
    class InProgress(val row: Int, val column: Int) : GameStatus(row, column)
    object Paused : GameStatus()
    object Lost : GameStatus()
    class Finished(val won: Boolean, val tryCount: Int, val score: Int) : GameStatus()
}
