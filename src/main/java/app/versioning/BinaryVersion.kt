/*
 * A version made of integer parts, built on the Kotlin metadata BinaryVersion base. It is read
 * from a stream as a count followed by that many big-endian ints, and it is judged compatible
 * against 1.0.7 by the base class's rule.
 */
package app.versioning

import java.io.DataInputStream
import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion as VersionBase

class BinaryVersion(vararg numbers: Int) : VersionBase(*numbers) {
    companion object {
        @JvmField
        val VERSION_1_0_7 = BinaryVersion(1, 0, 7)
        @JvmField
        val EMPTY = BinaryVersion()

        fun read(stream: InputStream): BinaryVersion {
            val dataStream = DataInputStream(stream)
            val numberList = mutableListOf<Int>()

            // A count of zero or less reads nothing and gives a version with no parts.
            for (index in 1..dataStream.readInt()) {
                numberList.add(dataStream.readInt())
            }

            return BinaryVersion(*numberList.toIntArray())
        }
    }

    fun isCompatibleWithCurrent(): Boolean {
        return isCompatibleTo(VERSION_1_0_7)
    }
}
