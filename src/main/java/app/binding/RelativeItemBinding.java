/*
 * Binds a RelativeLayout-rooted item layout by resolving seven children with View.findViewById and
 * keeping them as final fields. Unlike ChartBinding and DialogSortBinding it has no inflate
 * method, so the caller must inflate the layout and pass its root to bind. Lookups run in a fixed
 * order, and the first absent ID aborts with a NullPointerException naming that resource.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.IdRes;

/**
 * View binding avec une racine RelativeLayout.
 */
public final class RelativeItemBinding {

    /**
     * Filled by casting the view passed to bind, so that view must be a RelativeLayout or bind
     * ends with ClassCastException after all seven lookups.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Resolved from IdRes.iconId. Several fields are looked up under IDs with different names:
     * timerText from titleId, levelText from subtitleId, settingsButton from thumbnailId and
     * statisticsButton from badgeId. When editing the layout, match by the IdRes constant, not by
     * the field name.
     */
    @NonNull
    public final ImageView infoButton;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView timerText;

    @NonNull
    public final TextView levelText;

    @NonNull
    public final ImageView settingsButton;

    @NonNull
    public final ImageView statisticsButton;

    @NonNull
    public final ImageView arrow;

    // ========================================================================================
    // CONSTRUCTEUR PRIVÉ
    // ========================================================================================

    private RelativeItemBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView infoButton,
            @NonNull TextView timerText,
            @NonNull TextView levelText,
            @NonNull ImageView settingsButton,
            @NonNull ImageView statisticsButton,
            @NonNull LinearLayout container,
            @NonNull ImageView arrow) {
        // Each field keeps its constructor argument unchanged. The parameter order (statisticsButton, then
        // container, then arrow) differs from the field declaration order.
        this.rootView = rootView;
        this.infoButton = infoButton;
        this.timerText = timerText;
        this.levelText = levelText;
        this.settingsButton = settingsButton;
        this.statisticsButton = statisticsButton;
        this.container = container;
        this.arrow = arrow;
    }

    // ========================================================================================
    // BIND STATIQUE
    // ========================================================================================

    @NonNull
    public static RelativeItemBinding bind(@NonNull View view) {
        int id;

        // --- infoButton ---
        id = IdRes.iconId;
        // View.findViewById checks the view itself before its descendants, so a root carrying this
        // ID would be returned here. The cast then fails with ClassCastException if the matched
        // view is not an ImageView.
        ImageView infoButton = (ImageView) view.findViewById(id);
        if (infoButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- timerText ---
        id = IdRes.titleId;
        TextView timerText = (TextView) view.findViewById(id);
        if (timerText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- levelText ---
        id = IdRes.subtitleId;
        TextView levelText = (TextView) view.findViewById(id);
        if (levelText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- settingsButton ---
        id = IdRes.thumbnailId;
        ImageView settingsButton = (ImageView) view.findViewById(id);
        if (settingsButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- statisticsButton ---
        id = IdRes.badgeId;
        ImageView statisticsButton = (ImageView) view.findViewById(id);
        if (statisticsButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- container ---
        id = IdRes.containerId;
        LinearLayout container = (LinearLayout) view.findViewById(id);
        if (container == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- arrow ---
        id = IdRes.arrowId;
        ImageView arrow = (ImageView) view.findViewById(id);
        if (arrow == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // Arguments follow the constructor's parameter order, with container between
        // statisticsButton and arrow. Three ImageView parameters and two TextView parameters sit
        // side by side, so swapping any of them would still compile while binding the wrong view.
        return new RelativeItemBinding((RelativeLayout) view, infoButton, timerText, levelText, settingsButton, statisticsButton, container, arrow);
    }
}
