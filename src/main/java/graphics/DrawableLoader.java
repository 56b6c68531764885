/*
 * Maps a country code to a drawable id by name lookup at runtime and falls back to the placeholder
 * id when the lookup finds nothing.
 */
package graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.resources.DrawableRes;

/**
 * Loads the flag drawable of a country code ("gb", "es"...), as given by
 * AppUtils.getFirstLanguageCountryCode / getSecondLanguageCountryCode.
 *
 * <p>The flag is the drawable named "flag_" + the lowercased code; a code without such a drawable
 * (or an empty one) gets the neutral {@code flag_placeholder}.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    public static Drawable load(Context context, String countryCode) {
        if (context == null) return null;
        int resId = 0;
        if (countryCode != null && !countryCode.trim().isEmpty()) {
            // Trimming and English-locale lowercasing make " GB" give flag_gb on every device,
            // whatever the device locale.
            String name = "flag_" + countryCode.trim().toLowerCase(Locale.ENGLISH);
            resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        // getIdentifier returns 0 for an unknown name, which routes both a missing flag and a
        // blank code here.
        if (resId == 0) resId = DrawableRes.flag_placeholder;
        return ContextCompat.getDrawable(context, resId);
    }
}
