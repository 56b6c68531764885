/*
 * Keeps one Wordle-style game's typing, guess history and status for the UI. Typed keys collect in
 * currentGuess. submitGuess checks the word with the data source and scores it with the loaded
 * GameModel. It then appends the row to guessHistory, streams cell and key events through the
 * one-shot channel with pauses between cells, and saves. loadInitialState fills gameModelState and
 * both lists from the data source, and restartGame resets the source, clears the lists and reloads
 * through saveAndInit.
 */
package wordle.keyboard

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.dictionary.Timers
import app.ui.SingleEventLiveData
import app.ui.removeLastItem
import com.bravolor.mainmodel.extension.Pair
import com.bravolor.mainmodel.helper.wordle.GameModel
import com.bravolor.mainmodel.helper.wordle.WordleDataSource
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WordleViewModel(
    private val dataSource: WordleDataSource,
    private val timeManager: DateHelper
): ViewModel()
{

    // === LiveData ===
    private val guessHistory = MutableLiveData(mutableListOf<Pair<String, List<Int>>>())
    /**
     * Each row pairs the guessed word with one flag per letter. add and clear on the held list
     * change it in place without calling setValue, so only the assignments in loadInitialState
     * notify observers.
     */
    val guessHistoryLive: LiveData<MutableList<Pair<String, List<Int>>>> = guessHistory

    private val currentGuess = MutableLiveData(mutableListOf<String>())
    /**
     * The row being typed, one string per key press.
     */
    val currentGuessLive: LiveData<MutableList<String>> = currentGuess

    /**
     * Carries one-shot instructions to the UI: typed text, cell reveals, key colors, clears and
     * end-of-game toggles.
     */
    private val eventChannel = SingleEventLiveData<InputEvent>()

    val eventChannelLive: SingleEventLiveData<InputEvent>
        get() = eventChannel

    // A new mapped LiveData is built on every access
    val keyboardStates: LiveData<MutableList<Pair<Char, Int>>>
        get() = guessHistory.switchMap { history ->
            KeyboardStateMapper.buildKeyStates(history)
        }

    /**
     * Holds no value until the first load or submit sets one.
     */
    private val gameStatus = MutableLiveData<GameStatus>()
    val gameStatusLive: LiveData<GameStatus>
        get() = gameStatus

    /**
     * Changed only through setLoadingFlag, which uses postValue, so the update reaches observers
     * asynchronously on the main thread.
     */
    private val loadingFlag = MutableLiveData(false)
    val loadingState: LiveData<Boolean>
        get() = loadingFlag

    // === Game Model ===
    private var gameModelState = MutableLiveData<GameModel?>()

    // === Wordle State / Progress ===
    fun getLanguage(): Int = dataSource.language
    /**
     * Used both as the letters per guess and, plus one, as the number of rows allowed.
     */
    fun getLetterCount(): Int = dataSource.letterCount
    fun getMillisUntilTomorrow(): Long = timeManager.getMillisUntilTomorrow()
    fun getPuzzleInfo() = dataSource.getStats()

    // === Input Handling ===
    fun addLetter(key: String) {
        // A null model, meaning nothing is loaded yet, does not block typing; only a finished one
        // does.
        val model = gameModelState.value
        if (model?.isFinished == true) return
        // Once the guess reaches getLetterCount() letters, further keys are ignored without any
        // event.
        if ((currentGuess.value?.size ?: 0) < getLetterCount()) {
            // Add to the list
            eventChannelLive.value = InputEvent.TextInput(key)
            // The event goes out before the letter is stored, so an observer reading the guess
            // during TextInput still sees the old length.
            currentGuess.value?.add(key)
        }
    }

    // === Input Handling ===
    fun setLanguage(language: Int) {
        // Only writes the setting to the data source and reloads nothing itself.
        dataSource.language = language
    }

    // === Input Handling ===
    fun setLetterCount(letterCount: Int) {
        // Like setLanguage, this changes only the data source and does not reload the game.
        dataSource.letterCount = letterCount
    }

    fun removeLastLetter() {
        val model = gameModelState.value
        if (model?.isFinished == true) return
        // Uses the same finished check as addLetter before dropping a letter.
        currentGuess.removeLastItem()
    }

    fun submitGuess() {
        val model = gameModelState.value
        if (model?.isFinished == true) return
        val size = currentGuess.value?.size;
        val letterCount = getLetterCount()
        Log.v("jordan", "jordan: submit: 1: $size - $letterCount")
        // A short row sends Clear and stops before anything is checked or scored.
        if ((currentGuess.value?.size ?: 0) < getLetterCount()) {
            eventChannelLive.value = InputEvent.Clear
            return
        }

        // The word is built before the coroutine starts, so it is fixed for the whole submission.
        val guess = currentGuess.value?.joinToString("") ?: ""
        viewModelScope.launch {
            Log.v("jordan", "jordan: submit: " + guess + " - " + gameModelState.value?.wordTitle)
            // For an unknown word, Submit is sent and the typed letters stay in place for editing.
            if (!dataSource.isValidWord(guess)) {
                eventChannelLive.value = InputEvent.Submit
                return@launch
            }
            gameStatus.value = GameStatus.Paused
            // The guess is lowercased with the data source's language locale, and the comparison
            // on the next line uses the same form.
            val result = gameModelState.value?.let { it.evaluate(guess.lowercase(Locale(dataSource.getLanguageCode()))) }
            val isCorrect = (gameModelState.value?.wordTitle == guess.lowercase(Locale(dataSource.getLanguageCode())))

            // A null result here means no model is loaded.
            if (result == null) {
                eventChannelLive.value = InputEvent.Submit
                gameStatus.value = GameStatus.Lost
                return@launch
            }

            // The row is added before the size check, so the new guess counts. With 5 letters, the
            // sixth row gives 6 > 5, which matches the letterCount + 1 maximum in buildShareText.
            guessHistory.value?.add(Pair(guess, result))
            // This is true only once the rows, counting the one just added, exceed
            // getLetterCount(). Together with a correct guess, it decides whether the game ends.
            var attemptsExhausted = (guessHistoryLive.value?.size ?: 0) > getLetterCount()
            // Animate cell-by-cell color reveal
            currentGuess.value?.clear()
            for (i in guess.indices) {
                val letter = guess[i]
                // The row index is history size minus one, the row just added.
                eventChannelLive.value = InputEvent.CellSelection(
                    letter.toString(),
                    result[i],
                    i,
                    (guessHistoryLive.value?.size ?: 1) - 1
                )
                delay(500) // smooth animation timing
            }
            // Flag 3 is always added; other flags only for keys not seen yet
            val keyStates = LinkedHashSet<Pair<Char, Int>>()
            // Rebuilt from the whole history in event order. If 'a' is scored 2 and later 3, it
            // yields (a,2) and then (a,3), so a UI applying them in turn ends on 3. If 3 comes
            // first, the later 2 is skipped.
            guessHistoryLive.value?.forEach { pair ->
                pair.first.toList().forEachIndexed { index, char ->
                    val flag = pair.second[index]
                    if (flag == 3) {
                        keyStates.add(Pair(char, flag))
                    } else if (keyStates.none { it.first == char }) {
                        keyStates.add(Pair(char, flag))
                    }
                }
            }
            keyStates.forEach {
                eventChannelLive.value = InputEvent.CharInput(it.first, it.second)
            }
            // Ending sets the model's finished and won flags and sends ToggleInput; gameStatus is
            // not set here.
            if (attemptsExhausted || isCorrect) {
                eventChannelLive.value = InputEvent.ToggleInput(isCorrect)
                gameModelState.value?.isFinished = true
                gameModelState.value?.isWon = isCorrect
            } else {
                gameStatus.value = GameStatus.Lost
            }
            // The save runs after the whole reveal, inside the same coroutine.
            saveGame()
        }
    }

    fun getRowWordId(index: Int): Int? {
        val pair = guessHistoryLive.value?.getOrNull(index)
        // Null when the index has no row; otherwise the data source looks up an id for that row's
        // word.
        return pair?.let { dataSource.findIdByTitle(it.first) }
    }


    // === Restart Game Logic ===
    fun restartGame() {
        // After the lists are cleared, saveGame gives the model empty lists, so its nonempty check
        // skips dataSource.save, and then the game reloads.
        dataSource.reset()
        currentGuess.value?.clear()
        guessHistory.value?.clear()
        saveAndInit()
    }

    fun saveAndInit() {
        // Saving and loading run in order here, but loadInitialState starts its own coroutine, so
        // loading may still be running when this block ends.
        viewModelScope.launch {
            // Step 1: save game
            saveGame()

            // Step 2: initialize
            loadInitialState()
        }
    }

    fun saveGame() {
        // The global timer is toggled before and after to time the save; this local name hides the
        // constructor field.
        val timeManager = Timers.Timer
        timeManager.toggle("viewmodel save")
        val model = gameModelState.value
        model?.apply {
            currentGuess.value?.let { enteredCharacters = it }
            guessHistory.value?.let { enteredWords = it }
            // A model with no rows is never written to the data source.
            if (enteredWords.isNotEmpty()) {
                dataSource.save(this)
            }
        }
        timeManager.toggle("viewmodel save")
    }


    /**
     * Null without a model. Each flag becomes a square, 3 green, 2 yellow, anything else white.
     * The title is the text of uniqueId before the first underscore. A 5-letter game won in four
     * rows gives " title 4/6", and a lost one gives "X/6".
     */
    fun buildShareText(): String? = gameModelState.value?.let { game ->
        val emojiRows = game.enteredWords.joinToString("\n") { row ->
            row.second.joinToString(separator = "") { key ->
                when (key) {
                    3 -> "🟩"
                    2 -> "🟨"
                    1 -> "⬜"
                    else -> "⬜"
                }
            }
        }
        val title = game.uniqueId.split("_")[0]
        val score = if (game.isWon) game.enteredWords.size else "X"
        val maxScore = game.letterCount + 1
        " $title $score/$maxScore \n$emojiRows"
    }

    /**
     * Saves any loaded model first. Then it stops with NotStarted if fewer than two games exist or
     * keyboard characters are empty, sending Backspace in those cases, or if no model is returned.
     * Otherwise it sets Finished or InProgress and replaces both lists with copies from
     * toMutableList.
     */
    fun loadInitialState() {
        viewModelScope.launch {
            Timers.start("viewModelInit")
            setLoadingFlag(true)
            gameModelState.value?.let {
                saveGame()
            }
            if (dataSource.countGames() < 2) {
                eventChannelLive.value = InputEvent.Backspace
                gameStatus.value = GameStatus.NotStarted
                setLoadingFlag(false)
                return@launch
            }
            if (dataSource.getKeyboardCharacters().isEmpty()) {
                eventChannelLive.value = InputEvent.Backspace
                gameStatus.value = GameStatus.NotStarted
                setLoadingFlag(false)
                return@launch
            }
            gameModelState.value = dataSource.getGameModel()
            if (gameModelState.value == null) {
                gameStatus.value = GameStatus.NotStarted
                setLoadingFlag(false)
                return@launch
            }
            if (gameModelState.value?.isFinished == true) {
                gameStatus.value = GameStatus.Finished(gameModelState.value?.isWon == true, dataSource.letterCount, dataSource.language)
            } else {
                gameStatus.value = GameStatus.InProgress(dataSource.letterCount, dataSource.language)
            }
            guessHistory.value = gameModelState.value?.enteredWords?.toMutableList() ?: mutableListOf()
            currentGuess.value = gameModelState.value?.enteredCharacters?.toMutableList() ?: mutableListOf()
            setLoadingFlag(false)
            Timers.end("viewModelInit")
        }
    }


    /**
     * Builds the same key colors as submitGuess from a history. A 3 is always appended, and any
     * other flag only for a letter not yet listed. The list is wrapped in a new MutableLiveData
     * that serves as the switchMap source.
     */
    object KeyboardStateMapper {

        fun buildKeyStates(
            history: List<Pair<String, List<Int>>>
        ): MutableLiveData<MutableList<Pair<Char, Int>>> {

            val keyStates = mutableListOf<Pair<Char, Int>>()

            history.forEach { pair ->
                pair.first.toList().forEachIndexed { index, char ->
                    val flag = pair.second[index]

                    // If flag == 3, always add (strongest)
                    if (flag == 3) {
                        keyStates += Pair(char, flag)
                        return@forEachIndexed
                    }

                    // Otherwise only insert if key does NOT exist yet
                    if (keyStates.none { it.first == char }) {
                        keyStates += Pair(char, flag)
                    }
                }
            }

            return MutableLiveData(keyStates)
        }

    }

    /**
     * Also false while no model is loaded.
     */
    fun isGameOver(): Boolean {
        val model = gameModelState.value
        return model?.isFinished == true
    }

    private fun setLoadingFlag(isLoading: Boolean) {
        this.loadingFlag.postValue(isLoading)
    }

    class ViewModelFactory(
        private val dataSource: WordleDataSource,
        private val timeManager: DateHelper
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a WordleViewModel, casting it unchecked to the
         * requested type.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return WordleViewModel(dataSource, timeManager) as T
        }
    }
}
