/*
 * Shows a dialog with one dictionary item picked per day. It lets the user bookmark it, add it to
 * a list, share it, or choose how often the dialog appears. onCreate gets the AppDatabaseHelper
 * and the host BaseScreen before onCreateDialog builds the view. onCreateDialog then loads the
 * item on the IO dispatcher through loadWord and fills the views once loading ends. The chosen
 * item id and a per-day show counter are kept as int preferences whose keys contain the current
 * day number. The companion's shouldShowDialog compares that counter with the "wd_status" setting
 * chosen in showStatusDialog.
 */
package app.donate

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.binding.WordDetailBinding
import app.dictionary.BaseScreen
import app.dictionary.DictItem
import app.dictionary.HistoryCommands
import app.dictionary.LocaleUtils
import graphics.DrawableLoader
import app.resources.AuthThemeRes
import app.resources.ColorRes
import app.resources.StringIds
import bookmark.AddBookmarkFragment
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.Helper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import wordle.keyboard.DateHelper

class WordDetailDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreate. Every method using it returns early while it is null.
     */
    private var bookmarkStore: AppDatabaseHelper? = null
    /**
     * Stays null until the load coroutine in onCreateDialog finishes, so bookmark and share taps
     * before then do nothing.
     */
    var word: DictItem? = null
    /**
     * Taken from the host activity in onCreate; the cast throws if that activity is not a
     * BaseScreen.
     */
    private var listener: BaseScreen? = null
    private fun showBookmarkManager() {
        if (word == null) return
        if (bookmarkStore == null) return
        // show manage dialog with a single target (add mode)
        val fragment = AddBookmarkFragment.newInstance(
            intArrayOf(word!!.id), AddBookmarkFragment.AddMode.ADD_ITEM
        )
        if (activity != null && !requireActivity().isFinishing) {
            try {
                // Shown through childFragmentManager so it is nested in this dialog. Any exception
                // from showing is sent to Crashlytics instead of crashing.
                fragment.show(childFragmentManager, "bookmark_manager")
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    private fun dismissSafely() {
        //noinspection EmptyCatchBlock
        try {
            dismiss()
        } catch (ignored: Exception) {
        }
    }

    lateinit var binding: WordDetailBinding
    private fun loadWord(): DictItem? {
        val context = context
        // The cache key holds the day number, so each day gets its own item. A stored 0 means no
        // item has been fixed for that day yet.
        val id = AppUtils.getIntValue(context, "wd_" + DateHelper().getDaysSince2000() + "_id", 0)
        var toShow: DictItem?
        if (id > 0) {
            // A cached id is reloaded by id; the preference is not rewritten.
            toShow = bookmarkStore?.getItemDetails(id, false, false)
        } else {
            // With no cached id, loadItemAt picks an item from the day number. Its id is then
            // stored, or 0 when nothing was found, so the next call for that day will try again.
            // For example, if day 9000 yields item 42, later calls that day read 42 and go through
            // getItemDetails(42, ...).
            if (bookmarkStore != null) toShow =
                bookmarkStore!!.loadItemAt(DateHelper().getDaysSince2000(), context) else toShow = null
            AppUtils.setIntPreference(
                context,
                "wd_" + DateHelper().getDaysSince2000() + "_id",
                if (toShow == null) 0 else toShow.id
            )
        }
        return toShow
    }

    // Listeners ------------------------------------------------------------------------------------

    private fun onCloseClicked(view: View) {
        dismissSafely()
    }

    private fun onBookmarkClicked(view: View) {
        toggleBookmark()
    }

    private fun onManageBookmarksClicked(view: View) {
     showBookmarkManager()
    }

    private fun onStatusClicked(view: View) {
        showStatusDialog()
    }

    private fun onShareClicked(view: View) {
        shareWord()
    }

    private fun onStatusMenuClicked(view: View) {
        showStatusDialog()
    }

    // UI -------------------------------------------------------------------------------------------




    private fun shareWord() {
        if (word == null) return
        if (this.context == null) return
        val catItem = word!!.categoryItem
        // In category mode the category title goes between the word title and the body. The body
        // HTML is turned into plain text for sharing in both cases.
        if (AppUtils.isCategoryModeEnabled(this.requireContext()) && catItem != null) {
            val text =
                word!!.title + "\n" + catItem.title + "\n\n" + Html.fromHtml(word!!.readBody(this.requireContext()))
            Helper.shareText(text, -1, -1, activity)
            return
        }
        val text = word!!.title + "\n\n" + Html.fromHtml(word!!.readBody(this.requireContext()))
        Helper.shareText(text, -1, -1, activity)
    }

    private fun showStatusDialog() {
        val context = context ?: return
        // List position is the stored status: 0 always, 1 once per day, 2 six times per day, 3
        // never. shouldShowDialog reads the values in this same order.
        val items: MutableList<String> = arrayListOf(
            getString(StringIds.statusAlways),
            getString(StringIds.statusOncePerDay),
            getString(StringIds.statusSixTimesPerDay),
            getString(StringIds.statusNever)
        )
        MaterialAlertDialogBuilder(context)
            .setTitle(StringIds.statusDialogTitle)
            .setSingleChoiceItems(
                items.toTypedArray<CharSequence>(),
                AppUtils.getIntValue(context, "wd_status", 1)
            ) { dialog: DialogInterface?, which: Int -> onStatusSelected(context, dialog!!, which) }
            .show()
    }

    private fun onStatusSelected(context: Context, dialog: DialogInterface, which: Int) {
        // Picking a choice closes the picker, saves the index, and then closes this dialog as
        // well.
        dialog.dismiss()
        AppUtils.setIntPreference(context, "wd_status", which)
        dismiss()
    }

    private fun toggleBookmark() {
        if (word == null) return
        if (bookmarkStore == null) return
        // A result equal to ACTION_INIT counts as "now bookmarked" and sets favorite to 1. Any
        // other result, null included, counts as removed and sets it to 0.
        val r = bookmarkStore!!.toggleFavorite(word!!.id, false)
        word!!.favorite = if (r != null && r == AppDatabaseHelper.ACTION_INIT) 1 else 0
        if (r == null || r != AppDatabaseHelper.ACTION_INIT) {
            // The host is told which way the toggle went so it can update its own state.
            listener?.onAttachedTo(HistoryCommands.RemoveFavorite(-1, word!!.id))
        } else {
            listener?.onAttachedTo(HistoryCommands.BookmarkCommand(-1, word!!))
        }
        updateBookmarkIcon()
    }





    private fun updateBookmarkIcon() {
        if (word == null) return
        // A favorite shows a filled icon tinted red. Otherwise an outline icon is tinted with the
        // app's primary color.
        binding.bookmarkButton.setImageResource(if (word!!.favorite == 1) ColorRes.bookmarkFilled else ColorRes.bookmarkOutline)
        binding.bookmarkButton.imageTintList = ColorStateList.valueOf(if (word!!.favorite == 1) Color.RED else AppUtils.getPrimaryColor(
            context
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // onCreate runs before onCreateDialog, so the store and listener exist before any view or
        // click handler uses them.
        bookmarkStore = AppDatabaseHelper.getInstance(requireContext(), null)
        listener = requireActivity() as BaseScreen
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // binding is lateinit and first assigned here, so updateBookmarkIcon must not run before
        // this line.
        binding = WordDetailBinding.inflate(layoutInflater)
        binding.closeButton.setOnClickListener { view: View ->
            this.onCloseClicked(
                view
            )
        }
        binding.bookmarkButton.setOnClickListener { view: View ->
            this.onBookmarkClicked(
                view
            )
        }
        binding.addToListButton.setOnClickListener { view: View ->
            onManageBookmarksClicked(
                view
            )
        }
        binding.statusButton.setOnClickListener { view: View ->
            this.onStatusClicked(
                view
            )
        }
        binding.shareButton.setOnClickListener { view: View ->
            this.onShareClicked(
                view
            )
        }
        binding.statusMenuButton.setOnClickListener { view: View ->
            this.onStatusMenuClicked(
                view
            )
        }
        try {
            val locale = LocaleUtils.getLocale(context)
            // Pattern gives the full month name, a two-digit day and a four-digit year, in the
            // locale from LocaleUtils. If formatting throws, dateText keeps its layout value.
            val sdf = SimpleDateFormat("MMMM dd, yyyy", locale)
            val formattedDate = sdf.format(Date(System.currentTimeMillis()))
            binding.dateText.text = formattedDate
        } catch (ignored: Exception) {
        }


        // The coroutine is tied to the fragment's lifecycle. Only loadWord runs on IO; the view
        // updates after withContext run back on the main thread.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                word = loadWord()
            }
            // The loading view is hidden whether or not an item was found.
            binding.loadingView.visibility = View.GONE

            if (word != null) {
                try {
                    binding.titleText.text = Html.fromHtml(word!!.title)
                    val wordBody = word!!.readBody(context)
                    binding.bodyText.text = (Html.fromHtml(wordBody))
                } catch (e: Exception) {
                    binding.bodyText.text = ("")
                    binding.titleText.text = ("")
                }
                val isCategoryModeEnabled = AppUtils.isCategoryModeEnabled(requireContext())
                if (isCategoryModeEnabled) {
                    // categoryLayout is only ever made visible here. Without category mode or a
                    // category, it keeps its layout visibility.
                    if (word!!.categoryItem != null) {
                        binding.categoryText.text = (word!!.categoryItem.title)
                        binding.categoryLayout.visibility = View.VISIBLE
                    }
                }
                val twoLanguageSupported = AppUtils.isTwoLanguageSupported(requireContext())
                if (twoLanguageSupported) {
                    // SETS LANGUAGE ICON.
                    val lang = word!!.lang
                    // lang 0 selects the first language's flag; any other value selects the
                    // second.
                    binding.languageIcon.setImageDrawable(
                        if (lang == 0) DrawableLoader.load(
                            context, AppUtils.getFirstLanguageCountryCode(context)
                        ) else DrawableLoader.load(context, AppUtils.getSecondLanguageCountryCode(context))
                    )
                    binding.languageIcon.visibility = View.VISIBLE
                }
            }
            // Runs even when no item loaded; updateBookmarkIcon then returns without touching the
            // button.
            updateBookmarkIcon()
        }
        // A plain Dialog with no title bar; touching outside it closes it.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        val wlp = window?.attributes
        wlp?.windowAnimations = AuthThemeRes.dialogAnimation
        // A transparent window background and a full-width, wrap-height size let the layout's own
        // shape control how the dialog looks.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Each dialog creation adds one to today's counter, which shouldShowDialog checks. Because
        // the key holds the day number, the count starts again from 0 each day.
        val wdShowCount = AppUtils.getIntValue(
            requireContext(),
            "wd_show_count_" + DateHelper().getDaysSince2000(),
            0
        )
        AppUtils.setIntPreference(
            requireContext(),
            "wd_show_count_" + DateHelper().getDaysSince2000(),
            wdShowCount + 1
        )
        return dialog
    }

    companion object {
        fun createInstance(): WordDetailDialogFragment {
            return WordDetailDialogFragment()
        }
        /**
         * For example, with status 2 a count of 5 returns true and a count of 6 returns false.
         * Status 1 allows only the first showing of the day, and status values outside 0 to 3
         * return true.
         */
        fun shouldShowDialog(context:Context): Boolean {
            val daySince2000 = DateHelper().getDaysSince2000()
            val wdStatus = AppUtils.getIntValue(context, "wd_status", 1)
            val wdLastShow = AppUtils.getIntValue(context, "wd_show_count_$daySince2000", 0)
            return if (wdStatus == 0) {
                true
            } else if (wdStatus == 1) {
                wdLastShow < 1
            } else if (wdStatus == 2) {
                wdLastShow < 6
            } else if (wdStatus == 3) {
                false
            } else true
        }
    }
}
