/*
 * Joins strings with a separator and wraps the result in a prefix and postfix; a string can first
 * be split into characters, so "abc" with "-", "[" and "]" gives "[a-b-c]".
 */
package app.ui

abstract class JoinHelper {
    companion object {
        fun joinCharacters(
            separator: String,
            prefix: String,
            postfix: String,
            input: String
        ): String {
            return joinWithAffixes(separator, prefix, postfix, input.toList().map { it.toString() })
        }

        fun joinWithAffixes(
            separator: String,
            prefix: String,
            postfix: String,
            input: List<String>
        ): String {
            return input.joinToString(separator, prefix, postfix)
        }
    }
}
