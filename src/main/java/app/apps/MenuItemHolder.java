/*
 * Keeps one MenuItem in a final field and acts as a Runnable whose run method does nothing.
 */
package app.apps;

import android.view.MenuItem;

public final class MenuItemHolder implements Runnable {
    public final MenuItem menuItem;

    public MenuItemHolder(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override public final void run() {
    }
}
