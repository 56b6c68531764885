/*
 * Stands in for MPAndroidChart's PieChart (com.github.PhilJay:MPAndroidChart is served only by
 * JitPack, not Maven Central). A small working view: draws the data set's slices as a donut on a
 * Canvas, each non-empty slice with its formatted value, and the centre text in the hole.
 * Only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {
    private PieData data;
    private CharSequence centerText = "";
    private float centerTextSizePx;
    private int centerTextColor = Color.BLACK;
    private Typeface centerTextTypeface = Typeface.DEFAULT;
    private int holeColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private boolean drawEntryLabels = true;
    private final Description description = new Description();
    private float phase = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        centerTextSizePx = dp(12f);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextAlign(Paint.Align.LEFT);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    /** Size in dp. */
    public void setCenterTextSize(float sizeDp) {
        centerTextSizePx = dp(sizeDp);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /**
     * The description is kept but never drawn here; MPAndroidChart draws it in a corner while it
     * is enabled.
     */
    public Description getDescription() {
        return description;
    }

    /** Grows the slices in over the given time (both axes animate the same sweep here). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        // ValueAnimator's default accelerate-decelerate interpolator sets the pace here;
        // MPAndroidChart's animateXY without an easing runs linearly.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) return;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // With no data only the hole and centre text are drawn; MPAndroidChart draws its no-data
        // text instead.
        if (data != null && data.getDataSet() != null) {
            PieDataSet set = data.getDataSet();
            List<PieEntry> entries = set.getEntries();
            float sum = data.getYValueSum();
            if (sum > 0f) {
                float space = set.getSliceSpace();
                float angle = 270f;
                for (int i = 0; i < entries.size(); i++) {
                    float sweep = entries.get(i).getValue() / sum * 360f * phase;
                    if (sweep > 0f) {
                        slicePaint.setColor(set.getColor(i));
                        float gap = sweep > space * 2 ? space : 0f;
                        canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, slicePaint);
                    }
                    angle += sweep;
                }

                // values in the middle of the ring
                valuePaint.setColor(data.getValueTextColor());
                valuePaint.setTextSize(dp(data.getValueTextSize()));
                float ringMid = radius * (1f + holeRadiusPercent / 100f) / 2f;
                angle = 270f;
                for (int i = 0; i < entries.size(); i++) {
                    PieEntry e = entries.get(i);
                    float sweep = e.getValue() / sum * 360f * phase;
                    if (e.getValue() > 0f) {
                        double mid = Math.toRadians(angle + sweep / 2f);
                        float x = cx + (float) (ringMid * Math.cos(mid));
                        float y = cy + (float) (ringMid * Math.sin(mid));
                        String text = data.getValueFormatter().getFormattedValue(e.getValue());
                        // The label joins the value in one string at the value's spot;
                        // MPAndroidChart draws entry labels on their own line with a separate
                        // paint.
                        if (drawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty())
                            text = e.getLabel() + " " + text;
                        canvas.drawText(text, x, y - (valuePaint.descent() + valuePaint.ascent()) / 2f, valuePaint);
                    }
                    angle += sweep;
                }
            }
        }

        // hole
        if (Color.alpha(holeColor) != 0) {
            holePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, holePaint);
        }

        // centre text
        if (centerText.length() > 0) {
            centerPaint.setColor(centerTextColor);
            centerPaint.setTextSize(centerTextSizePx);
            centerPaint.setTypeface(centerTextTypeface);
            int width = (int) Math.max(1, radius * holeRadiusPercent / 100f * 2f * 0.9f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), centerPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
