/*
 * Stand-in for it.sephiroth.android.library.xtooltip.Tooltip (xtooltip 1.1.x, not served by Maven
 * Central): a plain PopupWindow with the text next to the anchor, closed by a touch or after the
 * show duration. Arrow, overlay and style are accepted and not drawn. Only the members the app
 * calls.
 */
package it.sephiroth.android.library.xtooltip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    private final Context context;
    private final CharSequence text;
    private final ClosePolicy closePolicy;
    private final long showDuration;
    private PopupWindow popup;

    private Tooltip(Builder builder) {
        context = builder.context;
        text = builder.text;
        closePolicy = builder.closePolicy;
        showDuration = builder.showDuration;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /** Shows the text above (TOP) or below (other gravities) the anchor. */
    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        if (parent == null || parent.getWindowToken() == null) return;
        TextView view = new TextView(context);
        view.setText(text);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(0xEE333333);
        view.setTextColor(0xFFFFFFFF);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, closePolicy == null || closePolicy.consume());
        popup.setOutsideTouchable(closePolicy == null || closePolicy.anywhere());
        popup.setClippingEnabled(fitToScreen);
        view.setOnClickListener(v -> hide());
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int yOff = gravity == Gravity.TOP ? -(parent.getHeight() + view.getMeasuredHeight()) : 0;
        popup.showAsDropDown(parent, 0, yOff);
        if (showDuration > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this::hide, showDuration);
        }
    }

    public void hide() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private CharSequence text = "";
        private ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        private long showDuration;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View view, int xoff, int yoff, boolean follow) {
            // The anchor and its offsets are ignored here, and show places the popup against the
            // view passed to it, while xtooltip positions the tooltip by this anchor.
            return this;
        }

        public Builder closePolicy(ClosePolicy policy) {
            this.closePolicy = policy;
            return this;
        }

        public Builder text(int resId) {
            this.text = context.getString(resId);
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder showDuration(long millis) {
            this.showDuration = millis;
            return this;
        }

        /** Fade in/out time; the stand-in shows and hides at once. */
        public Builder fadeDuration(long millis) {
            return this;
        }

        public Builder arrow(boolean arrow) {
            return this;
        }

        public Builder overlay(boolean overlay) {
            return this;
        }

        public Builder styleId(int styleId) {
            return this;
        }

        public Tooltip create() {
            return new Tooltip(this);
        }
    }
}
