/*
 * Decides by one test whether a body is already HTML: a single tag anywhere sends the body back
 * untouched, otherwise the plain text is escaped character by character. Repeat calls are stable
 * because the escaped output holds only character references, which the escaper keeps, or <br>
 * tags, which make the next call return the text unchanged.
 */
package format;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Turns a stored item body into the HTML that is shown. Bodies are normally HTML already (see
 * src/main/assets/database.sql) and are returned unchanged, so formatting the same text twice gives
 * the same result (ItemEditDialog compares the formatted text with the edited one). A body without
 * any HTML tag is plain text: &lt;, &gt;, " and any &amp; that does not start a character reference
 * are escaped, and its line breaks become &lt;br&gt;.
 */
public class TextFormatter {

    // An opening or closing tag such as <p>, </b>, <br/> or <span class="x">.
    private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>");

    // A character reference such as &amp;, &#233; or &#xE9;, left as it is so formatting twice
    // does not escape it again.
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    private final Context context;

    public TextFormatter(Context context) {
        this.context = context;
    }

    /**
     * title is the item title, or "" when the caller has none; it is not inserted into the text,
     * because the callers show (or export) the title separately. A null body gives "".
     */
    public String format(String title, String body) {
        if (body == null) return "";
        // Example: "a <b>x</b>" contains a tag and is returned as is, while "3 < 5" has no letter
        // after '<' and is escaped to "3 &lt; 5".
        if (HTML_TAG.matcher(body).find()) {
            return body;
        }
        return plainToHtml(body);
    }

    private static String plainToHtml(String text) {
        // Sixteen extra characters of room for the longer escape sequences.
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    // lookingAt on a region starting at i checks that a reference begins exactly
                    // at this '&': "&amp;" is copied as is, while "a & b" becomes "a &amp; b".
                    if (ENTITY.matcher(text).region(i, text.length()).lookingAt()) builder.append(c);
                    else builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\r':
                    // "\r\n" counts as one line break
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                    builder.append("<br>");
                    break;
                case '\n':
                    builder.append("<br>");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
}
