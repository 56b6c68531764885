/*
 * Scores a guess against the model's wordTitle in two passes, first exact position matches, then
 * remaining letters against unmatched target letters, each target letter used at most once;
 * returns null when lengths differ.
 */
package wordle.keyboard

import com.bravolor.mainmodel.helper.wordle.GameModel

// Per letter: 1 = not in word, 2 = elsewhere in word, 3 = correct position
fun GameModel.evaluate(enteredWord: String): List<Int>? {
    if (enteredWord.length != wordTitle.length) return null

    val result = MutableList(enteredWord.length) { 1 }
    val targetWordChars = wordTitle.toMutableList()
    val enteredWordChars = enteredWord.toMutableList()

    // '-' marks letters already matched
    var i = 0
    for (enteredWordChar in enteredWord) {
        if (enteredWordChar == targetWordChars[i]) {
            result[i] = 3
            targetWordChars[i] = '-'
            enteredWordChars[i] = '-'
        }
        i++
    }

    i = 0
    for (j in enteredWordChars) {
        if (j != '-') {
            // Example: target "ABC", guess "AAB" gives 3 for the first A, 1 for the second A since
            // its match is used, and 2 for B, so [3, 1, 2].
            if (targetWordChars.contains(j)) {
                val indexOf = targetWordChars.indexOf(j)
                result[i] = 2
                targetWordChars[indexOf] = '-'
            }
        }
        i++
    }

    return result
}
