/*
 * Lets the user pick a category of app data and save it as a plain text file in a location chosen
 * through the system document picker. onCreate loads the repository and any item ids passed
 * through create, and onCreateDialog builds the option form, hiding the options whose pages are
 * not visible. The save button opens the create-document picker. An OK result with a uri starts
 * exportToUri on an IO coroutine. exportToUri snapshots the form state, writes the chosen category
 * item by item to the uri, then dismisses a progress dialog and shows a success or failure toast.
 */
package export

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment

import bookmark.ThreadItem

import app.binding.OptionsFormBinding
import app.dictionary.DictItem
import app.notes.Note
import app.resources.AuthThemeRes
import app.resources.StringIds

import com.bravolor.mainmodel.helper.AppDatabaseHelper
import com.bravolor.mainmodel.helper.AppUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.Logger

import ui.ProgressDialogFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Item ids reach the fragment only through the arguments bundle that create builds; onCreate reads
 * them back under the same "ids" key.
 */
class ExportDialog : DialogFragment() {
    /**
     * Set in onCreateDialog. exportToUri reads every checkbox, radio and input value from it, and
     * each read falls back to false or empty while it is null.
     */
    private var binding: OptionsFormBinding? = null
    /**
     * Null when the arguments hold no "ids" array. A non-empty array makes the selected-items
     * option visible and checked.
     */
    private var ids: IntArray? = null
    /**
     * Assigned in onCreate from the helper's getInstance. Readable from outside, but only this
     * class can replace it.
     */
    var repository: AppDatabaseHelper? = null
        private set
    // Launcher for the create-document intent (user picks where the file goes and its name)
    private val documentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // An OK result without a data uri exports nothing and shows no toast.
            val uri: Uri? = result.data?.data
            if (uri != null) {
                // This scope is created on the spot and is not tied to the fragment's lifecycle,
                // so the export keeps running after the launcher callback returns.
                CoroutineScope(Dispatchers.IO).launch { exportToUri(uri) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(array: IntArray): ExportDialog {
            val fragment = ExportDialog()
            val args = Bundle()
            args.putIntArray("ids", array)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are filled here, before onCreateDialog runs, so the form and the export can
        // use them.
        repository = AppDatabaseHelper.getInstance(requireContext(), null)
        ids = arguments?.getIntArray("ids")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = OptionsFormBinding.inflate(layoutInflater)
        binding?.saveButton?.setOnClickListener(::onSaveClick)
        binding?.iconView?.setOnClickListener(::onCancelClick)
        binding?.previewImage?.setOnClickListener(::onPreviewClick)
        // With three ids, the selected-items text is formatted with "3", checked and shown. A null
        // or empty array leaves that option as the layout defines it.
        if (ids?.isNotEmpty() == true) {
            binding?.radioOption5?.text = String.format(getString(StringIds.export_dialog_selected_items), ids!!.size.toString())
            binding?.radioOption5?.isChecked = true
            binding?.radioOption5?.visibility = View.VISIBLE
        }
        // Each failed visibility check hides one radio option and unchecks it, so exportToUri can
        // never pick a hidden category. The mapping is page 3 to radioOption2, 5 to radioOption1,
        // 8 to radioOption4 and 2 to radioOption3.
        if (!AppUtils.isPageVisible(requireContext(), 3)) {
            binding?.radioOption2?.visibility = View.GONE
            binding?.radioOption2?.isChecked = false
        }
        if (!AppUtils.isPageVisible(requireContext(), 5)) {
            binding?.radioOption1?.visibility = View.GONE
            binding?.radioOption1?.isChecked = false
        }
        if (!AppUtils.isPageVisible(requireContext(), 8)) {
            binding?.radioOption4?.visibility = View.GONE
            binding?.radioOption4?.isChecked = false
        }
        if (!AppUtils.isPageVisible(requireContext(), 2)) {
            binding?.radioOption3?.visibility = View.GONE
            binding?.radioOption3?.isChecked = false
        }
        // Builds a plain untitled Dialog around the inflated form. It closes on an outside touch,
        // uses the themed window animation and has a transparent window background.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding!!.root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.attributes?.apply { windowAnimations = AuthThemeRes.dialog_animation }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }
    
    /**
     * Saving does not export directly: it only opens the picker, and the export starts from the
     * documentLauncher result.
     */
    private fun onSaveClick(v: View) { launchCreateDocument() }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onPreviewClick(v: View) {
        switchToResultView()
    }

    /**
     * Swaps the preview image for the option layout. Nothing switches it back.
     */
    private fun switchToResultView() {
        binding?.previewImage?.visibility = View.GONE
        binding?.optionLayout?.visibility = View.VISIBLE
    }
    
    /**
     * Exactly one branch runs, checked in this order: favourites, selected items, history, notes,
     * bookmarks. Any exception in a branch turns into a failure toast.
     */
    private suspend fun exportToUri(uri: Uri) {
        // Every option is read once, before the IO block, and the branches below use only these
        // snapshot values.
        val isCategorical = AppUtils.isCategoryModeEnabled(requireContext())
        val appContext = requireContext().applicationContext
        val includeDetails = binding?.materialCheckBox1?.isChecked ?: false
        val isFavoritesSelected = binding?.radioOption2?.isChecked ?: false
        val isBookmarkSelected = binding?.radioOption1?.isChecked ?: false
        val isNotesSelected = binding?.radioOption4?.isChecked ?: false
        val isHistorySelected = binding?.radioOption3?.isChecked ?: false
        val isSelectedItemsOnly = binding?.radioOption5?.isChecked ?: false
        val includeNotes = binding?.materialCheckBox2?.isChecked ?: false
        // Text from the input field that is appended on its own line after each exported item, but
        // only when it is non-empty.
        val endOfItem: CharSequence = binding?.inputField?.text ?: ""
        // The progress dialog is shown before the work starts and dismissed after the IO block
        // ends, whether the export succeeded or failed.
        val progressDialog = ProgressDialogFragment.newInstance(StringIds.export_in_progress, -1)
        progressDialog.show(parentFragmentManager, "progress_dialog")
        // Stays -1 unless a branch runs to its end. If no radio option is checked, no branch runs
        // and the failure toast appears.
        var code = -1
        withContext(Dispatchers.IO) {
            // Page size for the paged queries. It is 5 when each item also loads and renders its
            // detail body, and 50 otherwise.
            val limit = if (includeDetails) 5 else 50
            if (isFavoritesSelected) {
                try {
                    val count = repository?.getItemCount() ?: 0
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    // The range runs past count by one page. For count 12 and limit 5, i takes 0,
                    // 5, 10 and 15. For count 0, only i = 0 runs.
                    for (i in 0 until count + limit step limit) {
                        val items = repository?.getFavorites(i, limit, -1) as List<DictItem>?
                        var output = ""
                        for (item in items.orEmpty()) {
                            // Adds a " - <category title>" suffix only when the item's category
                            // has a title. This suffix pattern repeats in the branches below.
                            val categoryTitle = if (item.categoryItem?.title != null) " - " + item.categoryItem?.title else ""
                            output = output + item.title + categoryTitle + "\n"
                            // A note is written tab-indented on the line under its item, and only
                            // when notes are requested and the item is flagged as having one.
                            if (includeNotes && item.hasNote) {
                                val note = repository?.getNote(item.id)
                                if (note != null) {
                                    output += "\t" + note.text + "\n"
                                }
                            }
                            if (includeDetails) {
                                val itemDetails = repository?.getItemDetails(item.id, false, false)
                                if (itemDetails != null) {
                                    // Html.fromHtml turns the stored HTML body into styled text.
                                    // The string template keeps only its text, followed by a blank
                                    // line.
                                    val detail = Html.fromHtml(itemDetails.readBody(requireContext()))
                                    output = "$output$detail\n\n"
                                }
                            }
                            if (endOfItem.isNotEmpty()) {
                                output = output + endOfItem + "\n"
                            }
                        }
                        // Writing the page to the file the user picked
                        outputStream?.write(output.toByteArray())
                    }
                    outputStream?.close()
                    code = 0
                } catch (e: Exception) {
                    code = -1
                }
            } else if (isSelectedItemsOnly) {
                try {
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    // Selected items come from a single lookup by id, so this branch does no
                    // paging.
                    val items = repository?.getItemsByIds(ids, false, false) as List<DictItem>?
                    for (item in items.orEmpty()) {
                        var category = ""
                        var detail = ""
                        // In category mode the details are loaded even without includeDetails,
                        // because this branch takes the category title from the details rather
                        // than from the item. The rendered body is then read but written only when
                        // includeDetails is set.
                        if (isCategorical || includeDetails) {
                            val itemDetails = repository?.getItemDetails(item.id, false, false)
                            if (itemDetails != null) {
                                if (itemDetails.categoryItem?.title != null) {
                                    category = " - " + itemDetails.categoryItem?.title
                                }
                                detail = Html.fromHtml(itemDetails.readBody(requireContext())).toString()
                            }
                        }
                        var output: String = item.title + category + "\n"
                        // Logs each item's title with the note flags, which is useful to see why a
                        // note was or wasn't written.
                        Logger.log("it.title: " + item.title + ". includeNotes: " + includeNotes + ". it.hasNote: " + item.hasNote)
                        if (includeNotes && item.hasNote) {
                            val note = repository?.getNote(item.id)
                            if (note != null) {
                                output += "\t" + note.text + "\n"
                            }
                        }
                        if (includeDetails) {
                            output = "$output$detail\n\n"
                        }
                        if (endOfItem.isNotEmpty()) {
                            output = output + endOfItem + "\n"
                        }
                        outputStream?.write(output.toByteArray())
                    }
                    outputStream?.close()
                    code = 0
                } catch (e: Exception) {
                    code = -1
                }
            } else if (isHistorySelected) {
                try {
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    var i = 0
                    // Pages are read until an empty page comes back
                    while (true) {
                        val items = repository?.getHistoryPage(i, limit, -1) as List<DictItem>?
                        if (items.isNullOrEmpty()) break
                        // The offset moves forward before the page is written, so the next query
                        // asks for the following page. Here each item is written as soon as it is
                        // built.
                        i += limit
                        var output: String
                        for (item in items) {
                            val catTitle = if (item.categoryItem?.title != null) " - " + item.categoryItem?.title else ""
                            output = item.title + catTitle + "\n"
                            if (includeNotes && item.hasNote) {
                                val note = repository?.getNote(item.id)
                                if (note != null) {
                                    output += "\t" + note.text + "\n"
                                }
                            }
                            if (includeDetails) {
                                val itemDetails = repository?.getItemDetails(item.id, false, false)
                                if (itemDetails != null) {
                                    val detail = Html.fromHtml(itemDetails.readBody(requireContext()))
                                    output = "$output$detail\n\n"
                                }
                            }
                            if (endOfItem.isNotEmpty()) {
                                output = output + endOfItem + "\n"
                            }
                            outputStream?.write(output.toByteArray())
                        }
                    }
                    outputStream?.close()
                    code = 0
                } catch (e: Exception) {
                    code = -1
                }
            } else if (isNotesSelected) {
                try {
                    // Uses the same page range as favourites, with the count taken from
                    // countItems.
                    val count = repository?.countItems() ?: 0
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    for (i in 0 until count + limit step limit) {
                        val notes = repository?.loadNotes(i, -1, limit) as List<Note>?
                        var output: String
                        for (note in notes.orEmpty()) {
                            // Each note's tag is the item it belongs to. The item title and
                            // category go on one line and the note text on the next.
                            val categoryTitle = if (note.tag.categoryItem?.title != null) " - " + note.tag.categoryItem?.title else ""
                            (note.tag.title + categoryTitle + "\n" + note.text + "\n")
                                .also { output = it }

                            // With details, an empty line separates the note text from the
                            // rendered body. Without details, a single extra newline ends the
                            // entry.
                            if (includeDetails) {
                                val itemDetails = repository?.getItemDetails(note.tag.id, false, false)
                                if (itemDetails != null) {
                                    val detail = Html.fromHtml(itemDetails.readBody(requireContext()))
                                    output = "$output\n$detail\n\n"
                                }
                            } else {
                                output = "$output\n"
                            }
                            if (endOfItem.isNotEmpty()) {
                                output = output + endOfItem + "\n"
                            }
                            outputStream?.write(output.toByteArray())
                        }
                    }
                    outputStream?.close()
                    code = 0
                } catch (e: Exception) {
                    code = -1
                }
            } else if (isBookmarkSelected) {
                try {
                    // All bookmarks load in one call and each bookmark's items load separately, so
                    // limit is not used in this branch.
                    val bookmarks = repository?.getAllBookmarks() as List<ThreadItem>?
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    for (bookmark in bookmarks.orEmpty()) {
                        // Each bookmark title is written as a header, followed by a blank
                        // line, before its items.
                        outputStream?.write((bookmark.title + "\n\n").toByteArray())
                        val items = repository?.getItemsByBookmark(bookmark.id) as List<DictItem>?
                        for (item in items.orEmpty()) {
                            val categoryTitle = if (item.categoryItem?.title != null) " - " + item.categoryItem?.title else ""
                            var output: String = item.title + categoryTitle + "\n"
                            if (includeNotes && item.hasNote) {
                                val note = repository?.getNote(item.id)
                                if (note != null) {
                                    output += "\t" + note.text + "\n"
                                }
                            }
                            if (includeDetails) {
                                val itemDetails = repository?.getItemDetails(item.id, false, false)
                                if (itemDetails != null) {
                                    val detail = Html.fromHtml(itemDetails.readBody(requireContext()))
                                    output = "$output$detail\n\n"
                                }
                            }
                            if (endOfItem.isNotEmpty()) {
                                output = output + endOfItem + "\n"
                            }
                            outputStream?.write(output.toByteArray())
                        }
                    }
                    outputStream?.close()
                    code = 0
                } catch (e: Exception) {
                    code = -1
                }
            }
        }
        // The progress dialog is dismissed only while the fragment still has an activity.
        activity?.let { ProgressDialogFragment.dismissSafely(progressDialog, it) }
        // The toast is posted on the main thread with the application context, so it can still
        // show after the dialog has closed.
        CoroutineScope(Dispatchers.Main).launch {
            val message = if (code == 0) {
                StringIds.export_success
            } else {
                StringIds.export_failed
            }
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }
    }
    
    fun launchCreateDocument() {
        val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
        // Gives day.month.year-hour.minute.second. The 12-hour pattern adds an AM/PM marker, which
        // the lowercase call below turns to lower case.
        val pattern = if (AppUtils.is24HourFormat(requireContext())) "dd.MM.yyyy-HH.mm.ss" else "dd.MM.yyyy-hh.mm.ss a"
        // Without an explicit locale, the formatter uses the device's default locale for the
        // marker and the digits.
        val dateFormat = SimpleDateFormat(pattern)
        val formattedString = dateFormat.format(calendar.time)
        // The name takes the form export_<label>_<timestamp>.txt, and the user can still edit it
        // in the picker.
        val filename = "export_${getString(StringIds.export_file_label)}_${formattedString.lowercase(Locale.getDefault())}.txt"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is accepted. CATEGORY_OPENABLE asks for a location that can be opened
            // as a stream, which exportToUri needs for openOutputStream.
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, filename) // Suggest the name to the user
        }
        documentLauncher.launch(intent)

    }
    
}
