package com.bravolor.mainmodel.screen.training

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import app.binding.CardGridBinding
import com.bravolor.mainmodel.helper.AppUtils
import app.dictionary.BaseMenuFragment
import app.quiz.review.TrainingSetupDialog
import app.resources.ColorRes
import app.resources.MenuRes
import app.resources.StringIds
import ui.tabs.OptionsBottomSheet

/**
 * Training screen with three cards. Tapping a card shows a bottom sheet asking for a
 * set (Random, Favorite, Bookmark, History) and then opens the [TrainingSetupDialog]
 * in the mode that belongs to that card.
 */
class TrainingFragment : BaseMenuFragment() {

    private var binding: CardGridBinding? = null

    override fun getPageId(): Int = 16

    override fun getActionBarTitle(): String {
        return getString(StringIds.nav_training_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the tab is already marked visible, setup is skipped.
        if (isVisibleTab) {
            return
        }
        // Marks this page as a visible tab for BaseMenuFragment.
        isVisibleTab = true
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(MenuRes.trainingMenu, menu)
        // The training menu is inflated before the base class adds its own items.
        super.onCreateMenu(menu, menuInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate our card grid binding.
        binding = CardGridBinding.inflate(inflater, container, false)

        // Each card opens the set picker for its own set manager mode
        binding?.run {
            firstCard.setOnClickListener { onTrainingCardClick(it) }
            secondCard.setOnClickListener { onListeningCardClick(it) }
            thirdCard.setOnClickListener { onQuizCardClick(it) }
        }

        // First card is shown only when feature level 10 is enabled
        binding?.firstCard?.visibility =
            if (AppUtils.isFeatureEnabledByLevel(context, 10)) View.VISIBLE else View.GONE

        // Second card is hidden unless feature level 17 is enabled and the text-to-speech languages allow it
        val showSecond = AppUtils.isFeatureEnabledByLevel(context, 17) &&
                (AppUtils.isTtsFirstLangSupported(context) ||
                        (AppUtils.isTwoLanguageSupported(context) &&
                                (AppUtils.isTtsFirstLangSupported(context) || AppUtils.isTtsSecondLangSupported(context))))
        // Only hides, never shows: the card keeps its layout visibility when the check passes. The
        // check reduces to feature 17 plus first-language TTS, or two languages with either
        // language supported.
        if (!showSecond) {
            binding?.secondCard?.visibility = View.GONE
        }

        // Third card is shown only when feature level 12 is enabled
        binding?.thirdCard?.visibility =
            if (AppUtils.isFeatureEnabledByLevel(context, 12)) View.VISIBLE else View.GONE

        // Returns null only if inflation failed; the card listeners above hold the binding, so the
        // field keeps the views alive until the fragment drops it.
        return binding?.root
    }

    /**
     * Handler invoked when the first card is tapped.
     */
    private fun onTrainingCardClick(view: View) {
        showTrainingSetPicker()
    }

    /**
     * Handler invoked when the second card is tapped.
     */
    private fun onListeningCardClick(view: View) {
        showListeningSetPicker()
    }

    /**
     * Handler invoked when the third card is tapped.
     */
    private fun onQuizCardClick(view: View) {
        showQuizSetPicker()
    }

    private fun buildSetPickerSheet(title: String): OptionsBottomSheet {
        val optionList = mutableListOf<OptionsBottomSheet.OptionItem>()

        optionList += OptionsBottomSheet.OptionItem().apply {
            position = 1
            titleResId = StringIds.set_random
            iconResId = ColorRes.iconRandom
        }

        // Each optional set is offered only when its page is visible; the page numbers are the
        // same ids used elsewhere through AppUtils.isPageVisible.
        if (AppUtils.isPageVisible(requireContext(), 3)) {
            optionList += OptionsBottomSheet.OptionItem().apply {
                position = 2
                titleResId = StringIds.set_favorites
                iconResId = ColorRes.iconFavorite
            }
        }

        if (AppUtils.isPageVisible(requireContext(), 5)) {
            optionList += OptionsBottomSheet.OptionItem().apply {
                position = 3
                titleResId = StringIds.set_bookmarks
                iconResId = ColorRes.iconBookmark
            }
        }

        if (AppUtils.isPageVisible(requireContext(), 2)) {
            optionList += OptionsBottomSheet.OptionItem().apply {
                position = 4
                titleResId = StringIds.set_history
                iconResId = ColorRes.iconHistory
            }
        }

        // Positions are fixed per set, not list indexes, so a hidden Favorite, Bookmark or History
        // entry leaves a gap and the handlers' position values still map to the same sets. Random
        // is always present, so the sheet is never empty.
        return OptionsBottomSheet(title, null, optionList.toList())
    }

    private fun showTrainingSetPicker() {
        val title = getString(StringIds.select_set)
        buildSetPickerSheet(title).apply {
            listener = object : OptionsBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int) {
                    when (position) {
                        // Position values must match those assigned in buildSetPickerSheet; any
                        // other value is ignored.
                        1 -> openTrainingSetup(Set.RandomSet())
                        2 -> openTrainingSetup(Set.FavoriteSet())
                        3 -> openTrainingSetup(Set.BookmarkSet())
                        4 -> openTrainingSetup(Set.HistorySet())
                    }
                }
            }
        }.show(parentFragmentManager, "ModalBottomSheet")
    }

    private fun openTrainingSetup(set: Set) {
        try {
            // The second argument selects the set manager mode for this card: the first card uses
            // 1, the second 3 and the third 2, so card order and mode number differ.
            val dialog = TrainingSetupDialog.newInstance(1, 1, set)
            // The dialog's lifecycle is observed by the host before showing, so it sees the
            // dialog from its first lifecycle event.
            dialog.lifecycle.addObserver(host)
            dialog.show(parentFragmentManager, "set_manager")
        } catch (_: Exception) { }
    }

    private fun showListeningSetPicker() {
        val title = getString(StringIds.select_set)
        buildSetPickerSheet(title).apply {
            listener = object : OptionsBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int) {
                    when (position) {
                        1 -> openListeningSetup(Set.RandomSet())
                        2 -> openListeningSetup(Set.FavoriteSet())
                        3 -> openListeningSetup(Set.BookmarkSet())
                        4 -> openListeningSetup(Set.HistorySet())
                    }
                }
            }
        }.show(parentFragmentManager, "ModalBottomSheet")
    }

    private fun openListeningSetup(set: Set) {
        try {
            val dialog = TrainingSetupDialog.newInstance(1, 3, set)
            dialog.lifecycle.addObserver(host)
            dialog.show(parentFragmentManager, "set_manager")
        } catch (_: Exception) { }
    }

    private fun showQuizSetPicker() {
        val title = getString(StringIds.select_set)
        buildSetPickerSheet(title).apply {
            listener = object : OptionsBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int) {
                    when (position) {
                        1 -> openQuizSetup(Set.RandomSet())
                        2 -> openQuizSetup(Set.FavoriteSet())
                        3 -> openQuizSetup(Set.BookmarkSet())
                        4 -> openQuizSetup(Set.HistorySet())
                    }
                }
            }
        }.show(parentFragmentManager, "ModalBottomSheet")
    }

    private fun openQuizSetup(set: Set) {
        try {
            val dialog = TrainingSetupDialog.newInstance(1, 2, set)
            dialog.lifecycle.addObserver(host)
            dialog.show(parentFragmentManager, "set_manager")
        } catch (_: Exception) { }
    }
}
