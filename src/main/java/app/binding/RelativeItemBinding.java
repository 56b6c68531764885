package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.IdRes;
import k1.a_2;

/**
 * View binding avec une racine RelativeLayout.
 */
public final class RelativeItemBinding {

    /**
     * Never null after construction: bind() passes the inflated view itself, cast to
     * RelativeLayout. No getter is declared, so code outside this class cannot reach it.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final ImageView thumbnail;

    @NonNull
    public final ImageView badge;

    @NonNull
    public final ImageView arrow;

    // ========================================================================================
    // CONSTRUCTEUR PRIVÉ
    // ========================================================================================

    private RelativeItemBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView icon,
            @NonNull TextView title,
            @NonNull TextView subtitle,
            @NonNull ImageView thumbnail,
            @NonNull ImageView badge,
            @NonNull LinearLayout container,
            @NonNull ImageView arrow) {
        // Each field keeps its constructor argument unchanged. The parameter order (badge, then
        // container, then arrow) differs from the field declaration order.
        this.rootView = rootView;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.thumbnail = thumbnail;
        this.badge = badge;
        // Most parameters here are ImageView, so swapping two of them at the call site still
        // compiles and silently binds the wrong view. Keep the call in bind() and this parameter
        // list in the same order.
        this.container = container;
        this.arrow = arrow;
    }

    // ========================================================================================
    // BIND STATIQUE
    // ========================================================================================

    @NonNull
    public static RelativeItemBinding bind(@NonNull View view) {
        // A single id variable is reused for every lookup, so the exception message always names
        // the ID whose lookup just returned null.
        int id;

        // --- icon ---
        id = IdRes.iconId;
        // The cast runs before the null check. A null result passes the cast and reaches the
        // check, but a view of another type under this ID throws ClassCastException instead of the
        // NullPointerException below.
        ImageView icon = (ImageView) a_2.a(view, id);
        if (icon == null) {
            // This fails on the first missing view and nothing is bound. getResourceName throws
            // Resources.NotFoundException if the ID is not a known resource, which hides this
            // message.
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- title ---
        id = IdRes.titleId;
        TextView title = (TextView) a_2.a(view, id);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- subtitle ---
        id = IdRes.subtitleId;
        TextView subtitle = (TextView) a_2.a(view, id);
        if (subtitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- thumbnail ---
        id = IdRes.thumbnailId;
        ImageView thumbnail = (ImageView) a_2.a(view, id);
        if (thumbnail == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- badge ---
        id = IdRes.badgeId;
        ImageView badge = (ImageView) a_2.a(view, id);
        if (badge == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- container ---
        id = IdRes.containerId;
        LinearLayout container = (LinearLayout) a_2.a(view, id);
        if (container == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- arrow ---
        id = IdRes.arrowId;
        ImageView arrow = (ImageView) a_2.a(view, id);
        if (arrow == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // The root cast comes only after every child lookup succeeds. A view whose root is not a
        // RelativeLayout therefore fails with ClassCastException after the children are found, not
        // with the missing-view message.
        return new RelativeItemBinding((RelativeLayout) view, icon, title, subtitle, thumbnail, badge, container, arrow);
    }
}
