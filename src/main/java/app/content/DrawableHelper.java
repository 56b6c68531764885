/*
 * Loads a drawable through AppCompatResources, which also inflates vector drawables on older
 * platforms, and turns a zero or unresolvable id into null so callers only need a null check.
 */
package app.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads a drawable resource, vector drawables included, for the widget setup screen and its
 * colour scroll.
 */
public final class DrawableHelper {

    private DrawableHelper() {
    }

    /**
     * Returns null when the id is 0 or names no drawable.
     */
    public static Drawable getDrawable(Context context, int resId) {
        if (resId == 0) {
            return null;
        }
        // An unknown id raises Resources.NotFoundException, a RuntimeException, which is caught
        // here and answered with null.
        try {
            return AppCompatResources.getDrawable(context, resId);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
