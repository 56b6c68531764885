/*
 * A two-value pair that can be put in a Parcel, where it is written and read back as first and
 * then second.
 */
package com.bravolor.mainmodel.extension

import android.os.Parcel
import android.os.Parcelable

/**
 * Both values are compared by equals. The values are typed, so Gson restores a saved
 * Pair<String, List<Int>> with Int elements.
 */
class Pair<A, B>(val first: A, val second: B) : Parcelable {
    override fun toString(): String = "($first, $second)"
    override fun describeContents(): Int = 0
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Pair<*, *>) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    /**
     * Combines both hashes as 31 * first + second, with null counting as 0, so a null first and a
     * second hashing to 7 give 7.
     */
    override fun hashCode(): Int {
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        return result
    }

    /**
     * Each value must be a type that Parcel.writeValue accepts. createFromParcel reads them back
     * in the same order with Pair's class loader, so both come back typed as Any?.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(first)
        out.writeValue(second)
    }

    class PairCreator : Parcelable.Creator<Pair<Any?, Any?>> {
        override fun createFromParcel(parcel: Parcel): Pair<Any?, Any?> =
            Pair(parcel.readValue(Pair::class.java.classLoader), parcel.readValue(Pair::class.java.classLoader))

        override fun newArray(size: Int): Array<Pair<Any?, Any?>?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Pair<Any?, Any?>> = PairCreator()
    }
}
