/*
 * Runs a listening quiz session. It builds or restores a list of ListeningItem and shows one
 * ListeningCardFragment at a time in iconFrame. After the last item, or once the user confirms
 * finishing early, it swaps in a ReviewFragment with the results. Answers come in through
 * recordAnswer, which marks the current item, moves currentIndex on and, after a one-second timer,
 * opens the next card and refreshes the counters, footer weight and buttons. Speech events from
 * SpeechManager are passed on the main thread to the child tagged by cardTag. currentIndex,
 * finished and items go into the saved state, so a recreated fragment carries on with the same
 * session.
 */
package app.listening

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import app.binding.DialogBinding
import app.dictionary.BaseMenuFragment
import app.dictionary.BaseScreen
import app.listening2.ListeningCardFragment
import app.listening2.ListeningCardListener
import logging.Logger
import app.quiz.review.ReviewFragment
import app.resources.AnimatorRes
import app.resources.SlideAnimations
import app.resources.StringIds
import app.tts.SpeechListener
import app.tts.SpeechManager
import app.tts.SpeechPlayer
import app.tts.TtsState
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import app.dictionary.DictItem
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.training.QuestionItem
import com.bravolor.mainmodel.helper.training.listening.ListeningItem
import com.bravolor.mainmodel.screen.training.Set
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

class ListeningFragment : BaseMenuFragment(), View.OnClickListener, SpeechListener {
    /**
     * Fetched in onCreate and used only when loadItemsFromSet turns a Set into item ids and answer
     * variants.
     */
    private var dataHelper: AppDatabaseHelper? = null
    var binding: DialogBinding? = null
        private set
    private var set: Set? = null
    /**
     * Index of the card being answered. recordAnswer moves it on before the next card opens, so
     * after the last answer it equals items.size. For example, with 5 items it becomes 5, and
     * openCard then takes the review branch because 5 < 5 is false.
     */
    private var currentIndex = 0
    /**
     * Becomes true once the review is shown or the user confirms finishing. After that, canGoBack
     * removes the screen at once and updateButtonsState shows the result controls.
     */
    private var finished = false
    /**
     * Set to true only by openCard's review branch. updateButtonsState runs its two-second lock
     * once and clears the flag, so later refreshes don't restart the countdown.
     */
    private var busy = false
    private var tts: SpeechManager? = null
    /**
     * Stays null until arguments, saved state or loadItemsFromSet supply it. A list that arrived
     * through arguments makes loadItemsFromSet return early.
     */
    private var items: MutableList<ListeningItem>? = null

    /**
     * openCard uses this tag when it replaces the child, and findCardFragment looks it up by the
     * same tag. The two must match for speech callbacks to reach the card.
     */
    private val cardTag = "listening_card"
    override fun getPageId(): Int = 1001

    /**
     * set and items are read from the arguments first. Saved state then overrides currentIndex and
     * finished; the saved items are applied later, in startLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.also {
            set = it.getParcelable("set")
            items = it.getParcelableArrayList<ListeningItem>("items")
        }
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index")
            finished = savedInstanceState.getBoolean("finished")
        }

        dataHelper = AppDatabaseHelper.getInstance(context, null)
        super.onCreate(savedInstanceState)

        // tts stays null when text-to-speech isn't supported. Every speech call below then goes
        // through a safe call and does nothing, and no listener is registered.
        if (AppUtils.isTtsSupported(activity)) {
            Logger.log("tts: create instance: ${AppUtils.getTtsFirstLang(activity)}. ${AppUtils.getTtsSecondLang(activity)}")
            tts = SpeechManager.getInstance()
            TtsState.state = TtsState.Status.STOP
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = DialogBinding.inflate(inflater, container, false)

        binding?.positiveButton?.setOnClickListener(this)
        binding?.cancelButton?.setOnClickListener(this)
        binding?.negativeButton?.setOnClickListener(this)
        binding?.iconView?.setOnClickListener(this)

        set?.title?.also {
            binding?.messageView?.text = it
        }

        // The loading coroutine is posted to the main dispatcher, so it runs after onCreateView
        // has returned the inflated view.
        startLoading(savedInstanceState)

        tts?.setListener(this)

        return binding?.root
    }

    override fun onStart(p0: String?) {
        Logger.log("tts: onStart: $p0")
    }

    /**
     * The callback switches to the main thread before touching childFragmentManager. If the tagged
     * child is missing or isn't a ListeningCardListener, the lookup gives null and nothing
     * happens.
     */
    override fun onUtteranceStart(p0: String?) {
        Logger.log("tts: onSpeakingStart: $p0")
        CoroutineScope(Dispatchers.Main).launch {
            val f = findCardFragment()
            f?.onSpeakingStart()
        }
    }

    override fun onUtteranceDone(p0: String?) {
        Logger.log("tts: onCompleted: $p0")
        CoroutineScope(Dispatchers.Main).launch {
            val f = findCardFragment()
            f?.onSpeakingCompleted()
        }
    }

    override fun onError(p0: String?) {
        Logger.log("tts: onError: $p0")
    }

    override fun onReadyState(b: Boolean, p0: String?) {
        Logger.log("tts: onAvailable: $b: $p0")
    }

    /**
     * Shows the missing-voice-data snackbar on the main thread. requireActivity throws if the
     * fragment is no longer attached.
     */
    override fun onUtteranceError(p0: String?, p1: Int) {
        Logger.log("tts: onError. $p0. $p1")
        CoroutineScope(Dispatchers.Main).launch {
            Helper.showVoiceDataMissingSnackbar(requireActivity(), binding?.root)
        }
    }

    /**
     * Only LANG_NOT_SUPPORTED is handled. p1 is compared with the second TTS language up to its
     * first "-". For example, "en-US" gives "en": if p1 is "en", the second language title goes
     * into the toast, and otherwise the first language title does.
     */
    override fun onInitStatus(p0: Int, p1: String?) {
        Logger.log("tts: onInit: $p0. $p1")

        if (p0 == TextToSpeech.LANG_NOT_SUPPORTED) {
            val secondLang: String = AppUtils.getTtsSecondLang(activity)
            val first = secondLang.split("-".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()[0]

            val langText: String
            if (p1 == first) {
                langText = AppUtils.getSecondLanguageTitle(context)
            } else {
                langText = AppUtils.getFirstLanguageTitle(context)
            }

            val string = getString(StringIds.ttsLanguageNotSupported, langText)

            Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Buttons are told apart by view id. The icon goes through canGoBack, so it asks for the same
     * confirmation as a back press.
     */
    override fun onClick(v: View?) {
        when {
            v?.id == binding?.positiveButton?.id -> {
                openResults()
            }

            v?.id == binding?.negativeButton?.id -> {
                openReviewScreen()
            }

            v?.id == binding?.cancelButton?.id -> {
                closeScreen()
            }

            v?.id == binding?.iconView?.id -> {
                canGoBack()
            }
        }
    }

    /**
     * Speech is stopped before the manager is released, so no utterance keeps playing once this
     * fragment is destroyed.
     */
    override fun onDestroy() {
        tts?.stopSpeaking()
        tts?.release()
        super.onDestroy()
    }

    /**
     * Returns false in every branch; leaving the screen is done here through dismiss. In an
     * Espresso run or after finishing, the fragment is removed at once; otherwise a dialog asks
     * first.
     */
    override fun canGoBack(): Boolean {
        if (AppUtils.isEspressoTest()) {
            dismiss()
        } else if (finished) {
            dismiss()
        } else {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(StringIds.confirmFinishMessage)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    if (tts?.isAnySpeaking() == true) {
                        tts?.stopSpeaking()
                    }
                    finished = true
                    // finished is set just before this call, so openCard takes the review branch
                    // whatever currentIndex is. That branch also sets busy, so the following
                    // updateButtonsState starts the two-second button lock.
                    openCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT)
                    CoroutineScope(Dispatchers.Main).launch {
                        updateButtonsState()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        return false
    }

    /**
     * On a fresh start (bundle is null), items are built from the set and the first card opens
     * without animation. On recreation, items come from the saved state, and the child fragment
     * manager restores the shown card, so no card is opened here.
     */
    private fun startLoading(bundle: Bundle?) {
        Logger.log("salam: 1")
        CoroutineScope(Dispatchers.Main).launch {
            Logger.log("salam: 1.1")
            if (bundle == null) {
                loadItemsFromSet()
            } else {
                restoreItemsFromBundle(bundle)
            }

            Logger.log("salam: 2")
            if (bundle == null) {
                openCard(currentIndex, AnimationType.NO_ANIMATION)
            }
            updateButtonsState()
            updateProgress()
            Logger.log("salam: 3")
        }
    }

    /**
     * Only a set whose type is 1 produces ids. For any other type, and when items already arrived
     * through arguments, items is left as it is.
     */
    private fun loadItemsFromSet() {
        if (items != null) return

        val ids: MutableList<Int>?
        if (set?.type == 1) {
            when (set?.source) {
                -3 -> {
                    // source selects the query: -3 history, -1 favorites, -2 bookmarks,
                    // anything else a random set. The casts assume the Set subclass matches the id
                    // and throw otherwise.
                    val set = set as Set.HistorySet
                    ids = dataHelper?.getItemIds(set.count, set.sinceTimestamp, set.orderType, set.lang) as MutableList<Int>?
                }

                -1 -> {
                    ids = dataHelper?.queryFavoriteItemIds(
                        set?.count ?: 10, set?.orderType ?: 0, set?.lang ?: 2
                    ) as MutableList<Int>?
                }

                -2 -> {
                    val set = set as Set.BookmarkSet
                    ids =
                        dataHelper?.getBookmarkItemIds(set.itemIds, set.count, set.orderType, set.lang) as MutableList<Int>?
                }

                else -> {
                    val set = set as Set.RandomSet
                    ids = dataHelper?.getSimpleItemIds(set.count, set.lang, set.itemIds) as MutableList<Int>?
                }
            }
        } else {
            ids = null
        }

        // Each id becomes one ListeningItem. A difficulty of 0 draws a random number from 1 to 3
        // and maps it to choice, multiple or text type; any other value is used as given.
        if (ids != null) {
            items = ArrayList<ListeningItem>()
            for (i in ids) {
                Logger.log("item $i")
                val item = ListeningItem(i)
                if (set?.difficulty == 0) {
                    item.difficultyLevel =
                        when ((1..3).random()) {
                            1 -> ListeningItem.choiceType
                            2 -> ListeningItem.multipleType
                            3 -> ListeningItem.textType
                            else -> ListeningItem.choiceType
                        }
                } else {
                    item.difficultyLevel = set?.difficulty ?: ListeningItem.choiceType
                }
                // Every item is switched to the choice type
                item.difficultyLevel = ListeningItem.choiceType
                // variantlarini yuklash
                if (item.difficultyLevel == ListeningItem.choiceType) {
                    // Runs a separate getItemList(4, -1, null) query for each item and keeps the
                    // titles of the returned DictItem objects as that item's answer variants.
                    val list = dataHelper?.getItemList(4, -1, null)?.map { (it as DictItem).title } as MutableList<String>
                    Logger.log("variants: ${list.size}")
                    for (x in list) {
                        Logger.log("variant: $x")
                    }
                    item.variants = list
                }
                (items as ArrayList<ListeningItem>).add(item)
                Logger.log("salam: 1.2")
            }
        }
    }

    /**
     * Replaces items with the list that onSaveInstanceState stored under "items". If that key is
     * absent, items becomes null.
     */
    private fun restoreItemsFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<ListeningItem>("items")
        }
    }

    /**
     * Removes this fragment and calls reset on every item. It then replaces the session container
     * with a new instance that carries the same set and items. Because the items travel in the
     * arguments, the new instance skips loading from the database.
     */
    private fun openResults() {
        dismiss()
        val baseScreen = activity as BaseScreen?

        items?.forEach {
            it.reset()
        }

        val fragment = ListeningFragment.newInstanceWithItems(set, items as ArrayList<ListeningItem>)

        try {
            val transaction = parentFragmentManager.beginTransaction()
            transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutLeft)
            transaction.replace(
                baseScreen!!.container.id, fragment, baseScreen.sessionFragmentTag
            )
            transaction.commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Only items that were answered wrongly are replayed. For example, 5 items with 2 wrong
     * answers start a session of those 2; unanswered items are left out.
     */
    private fun openReviewScreen() {
        dismiss()
        val baseScreen = activity as BaseScreen?
        val wrongItems = items?.filter { it.answered && !it.correctAnswered }
        wrongItems?.forEach { it.reset() }

        val fragment = ListeningFragment.newInstanceWithItems(set, wrongItems as ArrayList<ListeningItem>)

        try {
            val transaction = parentFragmentManager.beginTransaction()
            transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutLeft)
            transaction.replace(
                baseScreen!!.container.id, fragment, baseScreen.sessionFragmentTag
            )
            transaction.commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun closeScreen() {
        dismiss()
    }

    /**
     * Removes this fragment through the parent manager and swallows any exception thrown by the
     * commit, such as a commit made after the state was saved.
     */
    private fun dismiss() {
        try {
            val transaction = parentFragmentManager.beginTransaction()
            transaction.remove(this@ListeningFragment)
            transaction.commit()
        } catch (_: Exception) {
        }
    }

    private enum class AnimationType {
        FLIP_ANIMATION, SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, SLIDE_ANIMATION_FROM_RIGHT_TO_UP, SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN, NO_ANIMATION
    }

    /**
     * Returns true when a question card was committed. It returns false when the review was shown
     * or the commit threw.
     */
    private fun openCard(index: Int, animation: AnimationType): Boolean {
        Logger.log("openCard ${items?.size}")
        val shouldContinue: Boolean
        // When items is null, the fallback size of 1 lets index 0 through, but no card gets built.
        // The non-null assertion inside the try then fails, and the method returns false.
        val nextFragment = if (index < (items?.size ?: 1) && !finished) {
            val item = items?.get(index)
            val f = item?.let { ListeningCardFragment.newInstance(it) }
            busy = false
            shouldContinue = true
            f
        } else {
            // Each item becomes a QuestionItem carrying its id and its answered and correct flags.
            // The review fragment gets these along with the current index, and a BaseScreen
            // activity is told to clear.
            val questionItems = items?.map { i ->
                val q = QuestionItem(i.id)
                q.isCorrectAnswered = i.correctAnswered
                q.isAnswered = i.answered
                q
            }
            val f = ReviewFragment.newInstance(questionItems?.let { ArrayList(it) }, currentIndex, true)
            finished = true
            busy = true
            shouldContinue = false
            notifyActivityOfCard()
            f
        }

        val transaction = childFragmentManager.beginTransaction()
        when (animation) {
            AnimationType.FLIP_ANIMATION -> {
                transaction.setCustomAnimations(
                    AnimatorRes.cardFlipEnter,
                    AnimatorRes.cardFlipExit,
                    AnimatorRes.cardFlipPopEnter,
                    AnimatorRes.cardFlipPopExit,
                )
            }

            AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT -> {
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutLeft)
            }

            AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN -> {
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutDown)
            }

            AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP -> {
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutUp)
            }

            else -> {
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutLeft)
            }
        }

        try {
            // The review fragment takes the same tag as a card, so only one child ever sits in
            // iconFrame.
            transaction.replace(binding!!.iconFrame.id, nextFragment!!, cardTag)
            transaction.commit()
            return shouldContinue
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Acts only after finishing. The negative (review) button appears only if at least one item
     * was answered wrongly, and the body layout is shown.
     */
    private suspend fun updateButtonsState() {
        withContext(Dispatchers.Main) {
            if (finished) {
                var anyWrong = false
                items?.forEach {
                    if (it.answered && !it.correctAnswered) {
                        anyWrong = true
                    }
                }
                binding?.negativeButton?.visibility = if (anyWrong) View.VISIBLE else View.GONE
                binding?.bodyLayout?.visibility = View.VISIBLE

                if (busy) {
                    binding?.positiveButton?.isEnabled = false
                    binding?.cancelButton?.isEnabled = false

                    // Locks both buttons for two seconds while the label counts down. For example,
                    // with 1500 ms left the label shows 1500/1000 + 1 = 2. onFinish restores the
                    // label inside a try, because getString throws once the fragment is detached.
                    val c = object : CountDownTimer(2000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            val text =
                                "${context?.getString(StringIds.positiveButtonLabel)}  (${millisUntilFinished / 1000 + 1})"
                            binding?.positiveButton?.text = text
                        }

                        override fun onFinish() {
                            try {
                                binding?.positiveButton?.text = getString(StringIds.positiveButtonLabel)
                            } catch (_: Exception) {
                            }
                            binding?.positiveButton?.isEnabled = true
                            binding?.cancelButton?.isEnabled = true
                        }
                    }
                    c.start()
                    busy = false
                }
            }
        }
    }

    /**
     * The label shows the 1-based position capped at the list size. With 5 items, after the last
     * answer currentIndex is 5, min(6, 5) gives 5, and the label reads "5 / 5". With no items it
     * reads "0 / 1".
     */
    private suspend fun updateProgress() {
        withContext(Dispatchers.Main) {
            // Normalize currentIndex to be within bounds
            val v = currentIndex + 1
            val idx = min(v, items?.size ?: 0)
            binding?.hintView?.text = "$idx / ${items?.size ?: 1}"

            val layoutParams =
                binding!!.footerLayout.layoutParams as (LinearLayout.LayoutParams)

            val currentWeight = layoutParams.weight

            var correctCount = 0
            var wrongCount = 0
            items?.forEach {
                if (it.answered) {
                    if (it.correctAnswered) correctCount++ else wrongCount++
                }
            }

            binding?.subtitleView?.text = correctCount.toString()
            binding?.labelView?.text = wrongCount.toString()

            val total = correctCount + wrongCount
            // The footer's weight is the share of correct answers among answered items. For
            // example, 3 correct and 1 wrong give 0.75, and nothing answered gives 0.5.
            val targetWeight = if (total == 0) {
                0.5f
            } else {
                (correctCount.toFloat() / total.toFloat())
            }

            val duration: Long = 300
            val weightAnimator: ValueAnimator = ValueAnimator.ofFloat(
                currentWeight,
                targetWeight,
            )

            weightAnimator.setDuration(duration)

            // Layout params are read again on every frame, and requestLayout is called so the new
            // weight takes effect during the 300 ms animation.
            weightAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                val animatedValue: Float = animation.animatedValue as Float
                val layoutParams =
                    binding!!.footerLayout.layoutParams as (LinearLayout.LayoutParams)
                layoutParams.weight = animatedValue
                binding!!.footerLayout.requestLayout()
            })

            weightAnimator.start()
        }
    }

    /**
     * Does nothing unless the host activity is a BaseScreen.
     */
    private fun notifyActivityOfCard() {
        val activity = activity as? BaseScreen ?: return
        activity.onClearAll()
    }

    /**
     * Called from outside this class with the result for the current card. It does nothing while
     * items is null. The card at the new index opens once the timer finishes.
     */
    fun recordAnswer(isCorrect: Boolean) {
        val currentItem = items?.get(currentIndex) ?: return
        currentItem.answered = true
        currentItem.correctAnswered = isCorrect

        currentIndex++

        object : CountDownTimer(1000, 1500) {
            override fun onTick(p0: Long) {
            }

            override fun onFinish() {
                try {
                    openCard(
                        currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        updateProgress()
                        updateButtonsState()
                    }
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * A langIndex of 0 selects the first language, and any other value selects the second. Text is
     * spoken only if that language is supported and the manager reports it ready. Any current
     * speech is stopped first, even when the new text is blank and nothing follows.
     */
    fun speakText(data: String, langIndex: Int, rate: Boolean) {
        val lang = if (langIndex == 0) {
            SpeechPlayer.Language.FIRST_LANG
        } else {
            SpeechPlayer.Language.SECOND_LANG
        }
        val supported = if (lang == SpeechPlayer.Language.FIRST_LANG) {
            AppUtils.isTtsFirstLangSupported(activity)
        } else {
            AppUtils.isTtsSecondLangSupported(activity)
        }
        val ready = if (lang == SpeechPlayer.Language.FIRST_LANG) {
            tts?.isReady(AppUtils.getTtsFirstLang(activity))
        } else {
            tts?.isReady(AppUtils.getTtsSecondLang(activity))
        }
        if (supported && ready == true) {
            tts?.also {
                if (it.isAnySpeaking()) {
                    it.stopSpeaking()
                }
                if (data.trim().isEmpty()) return
                val c = requireContext()
                it.speak(
                    c, data, if (lang == SpeechPlayer.Language.FIRST_LANG) {
                        AppUtils.getTtsFirstLang(activity)
                    } else {
                        AppUtils.getTtsSecondLang(activity)
                    }
                )
            }
        }
    }

    /**
     * The keys match those read in onCreate and restoreItemsFromBundle. items is copied into an
     * ArrayList because putParcelableArrayList requires one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_index", currentIndex)
        outState.putBoolean("finished", finished)

        items?.also {
            outState.putParcelableArrayList("items", ArrayList<ListeningItem>(it))
        }
    }

    private fun findCardFragment(): ListeningCardListener? {
        return childFragmentManager.findFragmentByTag(cardTag) as? ListeningCardListener
    }

    companion object {
        /**
         * Passes only the set, so the first onCreateView builds the items from the database.
         */
        fun newInstance(set: Set?): ListeningFragment {
            val fragment = ListeningFragment()
            val args = Bundle()
            args.putParcelable("set", set)
            fragment.arguments = args
            return fragment
        }

        /**
         * Used by openResults and openReviewScreen. Passing the items here makes the new session
         * reuse them instead of querying again.
         */
        fun newInstanceWithItems(
            set: Set?, items: ArrayList<ListeningItem>
        ): ListeningFragment {
            val fragment = ListeningFragment()
            val args = Bundle()
            args.putParcelable("set", set)
            args.putParcelableArrayList("items", items)
            fragment.arguments = args
            return fragment
        }
    }
}
