package ui;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class StrikeListTagHandler implements Html.TagHandler {
    /**
     * Holds the open "ul"/"ol" tags so that an "li" knows which kind of list it belongs to.
     */
    Stack<String> tagStack = new Stack<>();
    /**
     * One counter per open "ol", so a nested ordered list numbers from 1 without changing the
     * outer list's count.
     */
    Stack<Integer> orderedCounters = new Stack<>();

    private static class ItemMarker {
    }

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {

        if (tag.equalsIgnoreCase("strike") ||
                tag.equals("s")) {

            // Apply strike to the current text
            applyStrike(opening, output);

        } else if (tag.equalsIgnoreCase("ul")) {
            // Mark this location as a ul tag
            if (opening)
                tagStack.push(tag);
            else {
                tagStack.pop();
                output.append("\n");
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            // Mark this location as an ol tag and set the counter
            if (opening) {
                tagStack.push(tag);
                // Each ordered list starts counting at 1. The toString result is not used.
                orderedCounters.push(1).toString();
            } else {
                // Once the list is complete pop the stack.
                tagStack.pop();
                orderedCounters.pop().toString();
                output.append("\n");
            }
        } else if (tag.equalsIgnoreCase("li")) {
            final int firstIndent = 50;

            // Set the list item marker
            if (opening) {
                // Start a newline if there isn't one
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
                    output.append("\n");
                // See what kind of list we are in
                String parentList = tagStack.peek();
                if (parentList.equalsIgnoreCase("ol")) {
                    // A zero-width SPAN_MARK_MARK marker records where the item starts, so the
                    // margin can later cover the whole item.
                    attachSpan(output, new ItemMarker());
                    int before = output.length();
                    // Append the counter of the ordered list
                    output.append("\t\t\t" + orderedCounters.peek().toString() + ". ");
                    try {
                        output.setSpan(new StyleSpan(Typeface.BOLD), before, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // For bullets to be bold
                    } catch (Exception e) {
                    }

                    // Increment the counter after one list item
                    orderedCounters.push(orderedCounters.pop() + 1);
                } else if (parentList.equalsIgnoreCase("ul")) {
                    // Insert a bullet
                    output.append("\t\t\t" + " \u2022 ");
                }
            } else {
                /*
                 Each ordered list item is marked with an ItemMarker when it opens.
                 When it closes, the indent span is applied from that marker to the
                 current end of the text and the marker is removed.
                 */

                final String curList = tagStack.peek();
                // End the list item with a new line if there isn't one
                if (curList.equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // If there's ordered list inside ordered list, indent
                    int indentMultiplier = tagStack.size()-1;
                    int indentAdjustment = (indentMultiplier * firstIndent);
                    if (tagStack.size() > 2)
                        indentAdjustment -= ((tagStack.size() - 2) * firstIndent);
                    applySpan(output, ItemMarker.class, new LeadingMarginSpan.Standard(indentAdjustment));
                }
            }
        }
    }
    /**
     * Swaps the last marker of the given kind for the real spans, from the marker to the current
     * end. An empty range gets no span, although the marker is still removed.
     */
    private static void applySpan(Editable output, Class kind, Object... mark) {
        int where = output.length();
        Object obj = findLastSpan(output, kind);
        int start = output.getSpanStart(obj);
        output.removeSpan(obj);
        if (start != where)
            for (Object one : mark) {
                try {
                    output.setSpan(one, start, where, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch (Exception e){}
            }
    }

    private static Object findLastSpan(Spanned text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0)
            return null;
        return spans[spans.length - 1];
    }
    /**
     * Looks from the end for a span whose flags are exactly SPAN_MARK_MARK. This skips strikes
     * that were already closed, which were set EXCLUSIVE_EXCLUSIVE. Nested strikes therefore pair
     * innermost first.
     */
    private static Object findLastSpanWithFlags(Editable text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        if(spans.length == 0)
            return null;
        for(int i = spans.length; i > 0; --i) {
            if(text.getSpanFlags(spans[i - 1]) == Spanned.SPAN_MARK_MARK) {
                return spans[i - 1];
            }
        }
        return null;
    }


    // Attach given span to current text
    private static void attachSpan(final Editable output, final Object what) {
        final int length = output.length();
        try{
            output.setSpan(what, length, length, Spanned.SPAN_MARK_MARK);

        }catch (Exception e){}
    }

    /**
     * On opening, a zero-width marker is placed. On closing, it is replaced by a strike from the
     * marker to the current length.
     */
    private void applyStrike(final boolean opening, final Editable output){
        final int length = output.length();
        if(opening){
            try{
                // Mark the start of the strikethrough
                output.setSpan(new StrikethroughSpan(), length, length,Spanned.SPAN_MARK_MARK);

            }catch (Exception e){}

        }else{
            // Closing tag found, fetch the span with flags
            final Object obj = findLastSpanWithFlags(output, StrikethroughSpan.class);
            // Get the start position of the span
            final int where = output.getSpanStart(obj);
            // Remove the span
            output.removeSpan(obj);
            // If the start position and end position(which is length) are different then span body is not empty
            // Apply the given span from start to end
            if(where != length)
                try {
                    output.setSpan(new StrikethroughSpan(), where, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch (Exception e){}
        }
    }
}
