/*
 * Supplies ViewPager2 pages from a list of Tab objects that hold ready-made fragments. Tabs are
 * identified by id: equality, hashing and the pager's item ids all use it, so pages follow their
 * tab across list changes. The lookup helpers return -1, an empty string or null for unknown ids
 * and out-of-range positions.
 */
package ui.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPageAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    private val tabs = arrayListOf<Tab>()

    class Tab(
        val id: Int,
        val fragment: Fragment,
        val title: String,
        private val icon: Int,
        var orderId: Int
    ) {
        // A Tab built without orderId gets -1.
        constructor(id: Int, fragment: Fragment, title: String, icon: Int) : this(id, fragment, title, icon, -1)

        // Equality and hashCode use only id, so two tabs with the same id but different fragments
        // or titles count as equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            other as Tab
            return id == other.id
        }

        override fun hashCode(): Int {
            return id
        }

        override fun toString(): String {
            return "Tab(id=$id, fragment=$fragment, title=$title, icon=$icon, orderId=$orderId)"
        }

    }

    /**
     * Replaces the whole list in place; this method itself does not notify the pager of the
     * change.
     */
    fun setTabs(tabs: List<Tab>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    /**
     * Returns the index of the first tab with this id, or -1 if none matches.
     */
    fun indexOfTabId(id: Int) : Int {
        tabs.forEachIndexed{ index, tab ->
            if(tab.id == id) return index
        }
        return -1
    }

    fun getTabIdAt(position: Int)  = tabs.getOrNull(position)?.id ?: -1
    fun getTitleAt(position: Int)  = tabs.getOrNull(position)?.title ?: ""
    fun getFragmentAt(position: Int)  = tabs.getOrNull(position)?.fragment
    fun getTabCount() = tabs.size

    override fun getItemCount() = tabs.size

    // Items are keyed by tab id, so the pager keeps each page's fragment when tabs are added,
    // removed or reordered.
    override fun getItemId(position: Int): Long = tabs[position].id.toLong()

    /**
     * Matches the id-based getItemId, so the pager can tell which saved fragments still belong to
     * a tab.
     */
    override fun containsItem(itemId: Long): Boolean = tabs.any { it.id.toLong() == itemId }

    override fun createFragment(position: Int): Fragment {
        // Returns the stored fragment instance instead of creating a new one.
        return tabs[position].fragment
    }

}
