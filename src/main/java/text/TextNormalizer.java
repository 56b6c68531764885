/*
 * Makes a title into a key free of accents and case, so that a typed word and a stored title
 * compare equal. normalize does the work, and normalizeCandidate runs the same steps on values
 * read from the database.
 */
package text;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Brings titles to the form the search columns hold (build/make_database.py normalize): decomposed
 * (NFD), combining marks (Unicode category Mn) removed, then lower case. "Café" and "cafe" give
 * the same key.
 */
public class TextNormalizer {

    public TextNormalizer() {

    }

    /**
     * The key of the word being matched. null gives "". Surrounding spaces are dropped.
     */
    public String normalize(String text) {
        if (text == null) return "";
        // NFD splits a letter such as é into e followed by a combining acute accent, which the
        // loop below then drops.
        String decomposed = Normalizer.normalize(text.trim(), Normalizer.Form.NFD);
        StringBuilder builder = new StringBuilder(decomposed.length());
        // The loop steps by code point, not by char, so a surrogate pair outside the Basic
        // Multilingual Plane is tested and copied as one character.
        for (int i = 0; i < decomposed.length(); ) {
            int codePoint = decomposed.codePointAt(i);
            if (Character.getType(codePoint) != Character.NON_SPACING_MARK) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The key of a candidate title read from the database, compared with normalize(word) by
     * equals. Same rules as normalize, so a candidate and the word match when they differ only in
     * accents, case or surrounding spaces.
     */
    public String normalizeCandidate(String candidate) {
        return normalize(candidate);
    }
}
