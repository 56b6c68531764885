/*
 * Exercises the toolbar manager of an entry page. setUp prepares the database, reloads the setting
 * items with null and builds MainActivity directly. The test opens an entry and opens the manager
 * through setting item 15. It unticks one row, reorders the manager's items list, saves, and reads
 * the toolbar's content descriptions. A second entry must keep that layout. Reset, after its
 * confirmation, must bring share back and move copy off the front.
 */
package app.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.bravolor.description.DescriptionFragment;
import app.bravolor.description.DescriptionFragmentTest;
import app.dictionary.SettingItem;
import app.dictionary.SettingItemRegistry;
import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;

/** The entry page's toolbar manager: hide, reorder, and reset, kept across a new page. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarDialogTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainScreen.prepare();
        SettingItemRegistry.reload(null);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
    }

    /**
     * Opens entry itemId the way a row tap does and returns its page. The previous page is handed
     * to DescriptionFragmentTest.entry.
     */
    private DescriptionFragment openEntry(int itemId, DescriptionFragment previous) throws Exception {
        activity.onRangeSelected(itemId, -1);
        return DescriptionFragmentTest.entry(activity, previous);
    }

    private ToolbarDialog openManager(DescriptionFragment page) {
        // Setting item 15 opens the manager. Idling the main looper lets its show transaction
        // commit before the lookup by tag.
        page.onItemTap(new SettingItem(15), null);
        shadowOf(Looper.getMainLooper()).idle();
        return (ToolbarDialog) activity.getSupportFragmentManager().findFragmentByTag("description_toolbar_manager");
    }

    /** The toolbar buttons' titles, in order. */
    private String toolbar(DescriptionFragment page) {
        RecyclerView list = page.getView().findViewById(IdRes.toolbarList);
        // The list is measured and laid out by hand on a 4000 by 200 strip so the buttons exist as
        // children. Without this, getChildCount could miss buttons.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(list.getChildAt(i).getContentDescription()).append('|');
        return titles.toString();
    }

    @Test
    public void hiddenAndMovedItemsStayAfterANewPageUntilReset() throws Exception {
        DescriptionFragment page = openEntry(5, null);
        String share = activity.getString(StringIds.toolbarShare), copy = activity.getString(StringIds.toolbarCopy);
        assertTrue(toolbar(page).contains(share));

        ToolbarDialog manager = openManager(page);
        DragListView rows = manager.getDialog().findViewById(IdRes.dragList);
        RecyclerView rowList = rows.getRecyclerView();
        // Laid out 800 by 4000 so every row has a view holder; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        rowList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rowList.layout(0, 0, 800, 4000);
        // untick "share" (the fourth row), then drag "copy" (the last row) to the top
        rowList.findViewHolderForAdapterPosition(3).itemView.findViewById(IdRes.itemLayout).performClick();
        int last = manager.items.size() - 1;
        // Since last + 1 is the size, this rotates the whole list by one, moving the last item to
        // index 0. For example, [a, b, c, copy] becomes [copy, a, b, c]. It edits manager.items
        // directly instead of dragging, and save reads that order.
        Collections.rotate(manager.items.subList(0, last + 1), 1);
        manager.getDialog().findViewById(IdRes.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toolbar text is passed as the message, so a failure shows the actual order.
        assertTrue(toolbar(page), toolbar(page).startsWith(copy + "|") && !toolbar(page).contains(share));
        DescriptionFragment again = openEntry(1, page);
        assertTrue(toolbar(again), toolbar(again).startsWith(copy + "|") && !toolbar(again).contains(share));

        manager = openManager(again);
        manager.getDialog().findViewById(IdRes.resetButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset asks first in an AlertDialog, and the reset is applied only through its positive
        // button.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String reset = toolbar(again);
        // Only the return of share and copy leaving the front are asserted, not the full default
        // order.
        assertTrue(reset, reset.contains(share) && !reset.startsWith(copy + "|"));
    }
}
