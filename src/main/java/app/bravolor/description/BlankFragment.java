/*
 * A placeholder page with its own options menu and a layout that has no wired views. It reports
 * page id 9, takes its title from StringIds.blankTitle, and passes every menu item to the base
 * class.
 */
package app.bravolor.description;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.dictionary.BaseMenuFragment;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

public class BlankFragment extends BaseMenuFragment {

  /**
   * Calling it only makes the JVM load and initialize this class.
   */
  public static void warmUp() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The options menu is enabled only on the pass where isVisibleTab() was still false.
    if (isVisibleTab()) {
      return;
    }

    setVisibleTab(true);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuRes.blankMenu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(LayoutRes.blankFragment, container, false);

    return root;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    return super.onOptionsItemSelected(item);
  }

  @Override
  public int getPageId() {
    return 9;
  }

  @Override
  public String getActionBarTitle() {
    return getString(StringIds.blankTitle);
  }

}
