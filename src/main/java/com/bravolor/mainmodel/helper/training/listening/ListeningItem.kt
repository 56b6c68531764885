/*
 * Models one listening exercise item: an id, two answer flags, a difficulty level and a list of
 * variant strings, plus three type codes exposed through getters. The item passes through a Parcel
 * by writing its fields in a fixed order, and ItemCreator reads them back in that same order.
 * reset clears only the answer flags.
 */
package com.bravolor.mainmodel.helper.training.listening

import android.os.Parcel
import android.os.Parcelable

class ListeningItem(
    val id: Int,
    var answered: Boolean = false,
    var correctAnswered: Boolean = false,
    var difficultyLevel: Int = 0,
    var variants: MutableList<String> = mutableListOf()
) : Parcelable {

    companion object {

        /**
         * The codes are not in declaration order: choice is 1, multiple is 2 and text is 3.
         */
        private const val TYPE_CHOICE = 1
        private const val TYPE_TEXT = 3
        private const val TYPE_MULTIPLE = 2

        val choiceType: Int
            get() = TYPE_CHOICE

        val textType: Int
            get() = TYPE_TEXT

        val multipleType: Int
            get() = TYPE_MULTIPLE

        @JvmField
        val CREATOR: Parcelable.Creator<ListeningItem> = ItemCreator()
    }

    // Every item starts with its own copy of the variant list passed in
    init {
        variants = variants.toMutableList()
    }

    /**
     * Clears both answer flags and keeps difficultyLevel and variants.
     */
    fun reset() {
        correctAnswered = false
        answered = false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        // Booleans are written as 1 or 0, and the reader treats any non-zero int as true.
        out.writeInt(if (answered) 1 else 0)
        out.writeInt(if (correctAnswered) 1 else 0)
        out.writeInt(difficultyLevel)
        out.writeStringList(variants)
    }

    class ItemCreator : Parcelable.Creator<ListeningItem> {
        override fun createFromParcel(parcel: Parcel): ListeningItem {
            return ListeningItem(
                id = parcel.readInt(),
                answered = parcel.readInt() != 0,
                correctAnswered = parcel.readInt() != 0,
                difficultyLevel = parcel.readInt(),
                variants = parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<ListeningItem?> {
            return arrayOfNulls(size)
        }
    }
}
