/*
 * Holds the state of one word game: its identity and word data, the words entered so far (each
 * paired with a list of ints), the entered characters, and finished and won flags. Gson uses the
 * SerializedName keys for JSON. Parcelable support writes the fields in a fixed order, and
 * GameModelCreator reads them back in that same order. Equality and hashing depend on uniqueId
 * alone, which overrides the data class defaults.
 */
package com.bravolor.mainmodel.helper.wordle

import android.os.Parcel
import android.os.Parcelable

import com.bravolor.mainmodel.extension.Pair
import com.google.gson.annotations.SerializedName

data class GameModel(

    @SerializedName("unique_id")
    val uniqueId: String,

    @SerializedName("locale")
    val locale: Int,

    @SerializedName("word_id")
    val id: Int,

    @SerializedName("letter_count")
    val letterCount: Int,

    @SerializedName("word_title")
    val wordTitle: String,

    @SerializedName("entered_words")
    var enteredWords: List<Pair<String, List<Int>>> = mutableListOf(),

    @SerializedName("entered_characters")
    var enteredCharacters: MutableList<String> = mutableListOf<String>(),

    @SerializedName("is_finished")
    var isFinished: Boolean = false,

    @SerializedName("is_won")
    var isWon: Boolean = false
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GameModel> = GameModelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares only uniqueId, so two models with the same uniqueId but different entered words or
     * flags are equal. The class check rejects null and any other class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != GameModel::class.java) return false
        other as GameModel

        if (uniqueId != other.uniqueId) return false

        return true
    }

    /**
     * Hashes uniqueId only, to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }

    override fun toString(): String {
        return "GameModel(" +
                "uniqueId=" + uniqueId +
                ", locale=" + locale +
                ", id=" + id +
                ", letterCount=" + letterCount +
                ", wordTitle=" + wordTitle +
                ", enteredWords=" + enteredWords +
                ", enteredCharacters=" + enteredCharacters +
                ", isFinished=" + isFinished +
                ", isWon=" + isWon +
                ")"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uniqueId)
        out.writeInt(locale)
        out.writeInt(id)
        out.writeInt(letterCount)
        out.writeString(wordTitle)

        // The entered words are written as a count followed by each Pair's own parcel form. For
        // two words, the parcel holds 2, then the first pair, then the second pair.
        val wordSize = enteredWords.size
        out.writeInt(wordSize)
        for (i in 0 until wordSize) {
            val item = enteredWords[i]
            item.writeToParcel(out, flags)
        }

        out.writeStringList(enteredCharacters)
        out.writeInt(if (isFinished) 1 else 0)
        out.writeInt(if (isWon) 1 else 0)
    }

    class GameModelCreator : Parcelable.Creator<GameModel> {
        override fun createFromParcel(parcel: Parcel): GameModel {

            // Reads must follow writeToParcel's order exactly, because a single mismatch shifts
            // every later field.
            val uniqueId = parcel.readString()
            val locale = parcel.readInt()
            val wordId = parcel.readInt()
            val letterCount = parcel.readInt()
            val wordTitle = parcel.readString()

            val size = parcel.readInt()
            val items: ArrayList<Pair<String, List<Int>>> = ArrayList(size)
            var index = 0
            while (index < size) {
                // The creator's result needs an unchecked cast to Pair<String, List<Int>> before
                // it can be added to the typed list.
                @Suppress("UNCHECKED_CAST")
                items.add(Pair.CREATOR.createFromParcel(parcel) as Pair<String, List<Int>>)
                index++
            }

            val enteredCharacters = parcel.createStringArrayList()
            val finished = parcel.readInt() != 0
            val won = parcel.readInt() != 0

            // The !! assertions throw a NullPointerException if the parcel held null for uniqueId,
            // wordTitle or the character list.
            return GameModel(
                uniqueId!!,
                locale,
                wordId,
                letterCount,
                wordTitle!!,
                items,
                enteredCharacters!!,
                finished,
                won
            )
        }

        override fun newArray(size: Int): Array<GameModel?> {
            return arrayOfNulls(size)
        }
    }
}
