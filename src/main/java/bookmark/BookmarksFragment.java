/*
 * Lists bookmarks from AppDatabaseHelper in a RecyclerView built in code, with an anonymous
 * adapter over the items list. Every change, whether a delete confirmed after a long press or a
 * bookmark command from the host, goes through reload. reload refills items from getAllBookmarks
 * and redraws the whole list. items is first filled in onCreate, before any view exists, so the
 * adapter already has data when onCreateView attaches it.
 */
package bookmark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;

import java.util.ArrayList;
import java.util.List;

import app.dictionary.BaseMenuFragment;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

/**
 * The Bookmarks page (tab 5): every bookmark with its colour, title and item count. Add opens
 * BookmarkDialog in add mode, a tap on a row opens it in edit mode, a long press deletes the
 * bookmark after a confirmation. The list is read again when a bookmark or a bookmark's items
 * change (the commands BookmarkDialog and AddBookmarkFragment send as page 6).
 */
public class BookmarksFragment extends BaseMenuFragment {

    /**
     * Set in onCreate. reload and the delete handler read it, so neither may run before onCreate.
     */
    private AppDatabaseHelper database;
    /**
     * A raw list of ThreadItem rows. onBindViewHolder casts every entry, so nothing else may be
     * added to it.
     */
    private final List items = new ArrayList();
    private final RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View row = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.bookmarkItem, parent, false);
            // The row's own click area is hidden; the click and long-press listeners go on the
            // whole row in onBindViewHolder instead.
            row.findViewById(IdRes.itemClickArea).setVisibility(View.GONE);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Child views
            // are looked up again on every bind.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again on each bind, so a recycled row always acts on the item now
            // at its position, not on one from an earlier bind.
            ThreadItem item = (ThreadItem) items.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(IdRes.itemTitle)).setText(item.title);
            ((TextView) row.findViewById(IdRes.itemCount)).setText("" + item.count);
            ((ImageView) row.findViewById(IdRes.itemColor)).setColorFilter(item.color);
            // Mode 1 opens the dialog to edit this bookmark; the menu's add item uses mode 0 with
            // no item.
            row.setOnClickListener(v -> BookmarkDialog.show(getActivity(), 1, item));
            row.setOnLongClickListener(v -> {
                // The delete runs only from the confirmation's positive callback. reload then
                // reads every bookmark again instead of removing a single row.
                Helper.showConfirmDialog(StringIds.deleteLabel, 0, getContext(), true, false, (dialog, which) -> {
                    database.deleteBookmark(item.id);
                    reload();
                });
                // Returning true consumes the long press, so the row's click listener does not
                // fire as well.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
        database = AppDatabaseHelper.getInstance(getActivity(), null);
        // Loading happens before the view exists; the RecyclerView shows the data once
        // onCreateView attaches the adapter.
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is a bare RecyclerView, with no layout file.
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.bookmarks_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.bookmarks_add) {
            // A null item with mode 0 opens the dialog for a new bookmark.
            BookmarkDialog.show(getActivity(), 0, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        // clear followed by addAll replaces the contents in place, so the adapter keeps reading
        // the same list object.
        items.clear();
        items.addAll(database.getAllBookmarks());
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getActionBarTitle() {
        return getString(StringIds.tabTitle5);
    }

    @Override
    public int getPageId() {
        // Page id 5 matches this fragment's entry in MainActivity's page table.
        return 5;
    }

    /**
     * All four bookmark commands are handled the same way, by reading the full list again; their
     * arguments are never used.
     */
    @Override
    public void onBookmarkAdded(ThreadItem threadItem) {
        reload();
    }

    @Override
    public void onBookmarkUpdated(ThreadItem item) {
        reload();
    }

    @Override
    public void onBookmarkItemRemoved(int start, int end) {
        reload();
    }

    @Override
    public void onBookmarkItemAdded(Folder folder) {
        reload();
    }
}
