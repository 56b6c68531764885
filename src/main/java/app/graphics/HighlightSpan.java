/*
 * Line background span that clips its character range to each line it is asked to draw and fills a
 * rounded rectangle under that part. Horizontal positions come from the TextView's layout when it
 * has the line, otherwise from measuring the text with the paint.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.LineBackgroundSpan;
import android.widget.TextView;

/**
 * Draws a rounded background of one colour behind the characters start..end of a text shown in
 * textView (the search page's NEW / UPDATED category badges). The span itself may cover the whole
 * text; only the given range is painted.
 */
public class HighlightSpan implements LineBackgroundSpan {

    private final TextView textView;
    private final int start;
    private final int end;
    private final int color;

    public HighlightSpan(TextView textView, int start, int end, int color) {
        this.textView = textView;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        int from = Math.max(start, lineStart);
        int to = Math.min(end, lineEnd);
        if (from >= to) return;
        float x1;
        float x2;
        Layout layout = textView != null ? textView.getLayout() : null;
        if (layout != null && lineNumber < layout.getLineCount()) {
            x1 = layout.getPrimaryHorizontal(from);
            // When the range reaches the line's end, the fill extends to the line's right edge.
            x2 = to >= layout.getLineEnd(lineNumber) ? layout.getLineRight(lineNumber) : layout.getPrimaryHorizontal(to);
        } else {
            x1 = left + paint.measureText(text, lineStart, from);
            x2 = x1 + paint.measureText(text, from, to);
        }
        int oldColor = paint.getColor();
        paint.setColor(color);
        float radius = (bottom - top) / 4f;
        // Min and max order the edges, since right-to-left text gives x2 below x1.
        canvas.drawRoundRect(new RectF(Math.min(x1, x2), top, Math.max(x1, x2), bottom), radius, radius, paint);
        // The paint is shared with text drawing, so its colour is put back.
        paint.setColor(oldColor);
    }
}
