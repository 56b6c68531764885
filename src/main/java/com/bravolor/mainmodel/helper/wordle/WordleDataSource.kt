/*
 * Stores and looks up daily word-game state for an Android app. The current letter count and
 * language are kept in private shared preferences, and saved games are kept there as a parcelable
 * list under the key "list". Candidate words come from the database helper. A game is keyed by day
 * index, language and letter count. getGameModel prefers a saved game with that key and otherwise
 * builds a fresh one from the database, while save and reset rewrite the stored list.
 */
package com.bravolor.mainmodel.helper.wordle

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import app.ui.getParcelableList
import app.ui.putCollection
import app.ui.removeIf
import app.ui.sharedPrefsInt
import logging.Logger
import wordle.keyboard.DateHelper
import java.util.Locale

class WordleDataSource(context: Context, databaseHelper: AppDatabaseHelper, timeManager: DateHelper) {

    val context = context
    val sharedPreferences by lazy { context.getSharedPreferences(prefName, Context.MODE_PRIVATE) }
    private val databaseHelper = databaseHelper
    private val timeManager = timeManager

    /**
     * A preference-backed setting read and written through sharedPrefsInt; the default passed here
     * is 4 letters.
     */
    var letterCount: Int by sharedPreferences.sharedPrefsInt(DefaultLetterCount, KEY_LETTER_COUNT)
    /**
     * The default comes from defaultLanguage, so it depends on which languages the app supports.
     */
    var language: Int by sharedPreferences.sharedPrefsInt(defaultLanguage(), KEY_LANGUAGE)

    /**
     * Picks 0 (the first language) when only one language is supported or when the first language
     * supports this game, and picks 1 only when two languages are supported and the first does
     * not.
     */
    private fun defaultLanguage(): Int {
        return if (!AppUtils.isTwoLanguageSupported(context)) {
            0
        } else if (AppUtils.isWordleFirstLangSupported(context)) {
            0
        } else {
            1
        }
    }

    companion object {
        private const val prefName = "wordle_game_data"
        private const val DefaultLetterCount = 4
        private const val KEY_LANGUAGE = "wordle_language"
        private const val KEY_LETTER_COUNT = "wordle_letter_count"
    }

    fun getKeyboardCharacters(): String {
        return AppUtils.buildKeyboardCharacters(context as Activity?, language)
    }


    /**
     * The key joins day, language and letter count, so day 9000, language 1 and 5 letters give
     * "9000_1_5". A saved game with that key is returned first. Otherwise the database item for
     * that day becomes a new, unsaved GameModel whose title is lowercased with the current
     * language's locale. Returns null when neither exists.
     */
    fun getGameModel(dateIndex: Int = timeManager.getDaysSince2000()): GameModel? {
        val uniqueId = "${dateIndex}_${language}_${letterCount}"
        var gameModel: GameModel? = null

        // 1. Check if user already has saved game
        context?.let { safeCtx ->
            val list = sharedPreferences?.getParcelableList<GameModel>("list")
                ?.toMutableList() ?: mutableListOf()
            gameModel = list.find { it.uniqueId == uniqueId }
        }

        // 2. If not found → find word in DB
        if (gameModel == null) {
            val dictItem = databaseHelper.findItemByLetters(
                language,
                letterCount,
                dateIndex,
                getKeyboardCharacters()
            )

            dictItem?.let {
                gameModel = GameModel(
                    uniqueId = uniqueId,
                    locale = language,
                    id = it.id,
                    letterCount = letterCount,
                    wordTitle = it.title.lowercase(Locale(getLanguageCode())),
                )
            }
        }

        return gameModel
    }

    /**
     * Looks up the id within the current language only.
     */
    fun findIdByTitle(title: String): Int? {
        return databaseHelper.findItemIdByNormalizedTitle(title, language)
    }

    /**
     * The number of database words usable under the current language, letter count and keyboard
     * characters.
     */
    fun countGames(): Int {
      var count =databaseHelper.countItemsMatchingLetters(language, letterCount, getKeyboardCharacters())
      Logger.log("wordle count:$count" )
      return count
    }

    fun getLanguageCode(): String {
        return if (language == 1) AppUtils.getSecondLanguageCode(context) else AppUtils.getFirstLanguageCode(context)
    }

    /**
     * Counts every saved game regardless of day, language or length; for example, three saved
     * games of which two are won give (3, 2).
     */
    fun getStats(): Pair<Int, Int>{
        val savedList = sharedPreferences?.getParcelableList<GameModel>("list") ?: mutableListOf<GameModel>()
        val mutableList =  savedList.toMutableList()

        var n = 0
        var winCount = 0;
        mutableList.forEach {
            n++
            if(it.isWon){
                winCount++
            }
        }

        return Pair(n, winCount)
    }

    fun isValidWord(word: String): Boolean {
        return databaseHelper.hasItemWithTitle(word, language)
    }

    /**
     * Deletes only today's saved game for the current language and letter count, so the next
     * getGameModel call for today rebuilds it from the database.
     */
    fun reset() {
        Logger.log("rewared reset")
        val savedList = sharedPreferences.getParcelableList<GameModel>(
            "list"
        )
        val mutableList = savedList?.toMutableList() ?: mutableListOf()
        val gameId =
            "${timeManager.getDaysSince2000()}_${language}_${letterCount}"
        Logger.log("rewared game id: $gameId")

        Logger.log("rewared reset: ${mutableList.size}")
        mutableList.removeIf { it.uniqueId == gameId }

        Logger.log("rewared reset: ${mutableList.size}")
        val editor = sharedPreferences.edit()
        editor.putCollection("list", mutableList)
        editor.apply()
    }

    /**
     * If the list already holds an entry equal to gameModel, every entry with its uniqueId is
     * removed and the model is appended at the end; otherwise the model is simply appended. The
     * whole list is then written back.
     */
    fun save(gameModel: GameModel) {
        Log.v("mira", "mira: save datasource: 1")
        context?.let { safeCtx ->
            val mutableList = sharedPreferences?.run {
                getParcelableList<GameModel>("list")?.toMutableList()
            } ?: mutableListOf()

            if (mutableList.contains(gameModel)) {
                mutableList.removeIf { it.uniqueId == gameModel.uniqueId }
                mutableList.add(gameModel)
            } else {
                mutableList.add(gameModel)
            }

            sharedPreferences?.edit {
                putCollection("list", mutableList)
            }
        }
    }
}
