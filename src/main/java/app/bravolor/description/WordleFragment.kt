/*
 * Runs a daily word-guessing screen. It draws a BoardView grid and a KeyboardBuilder keyboard and
 * feeds their taps back into WordleViewModel. The model answers through LiveData (the current
 * guess, the submitted guesses, the key colours), through one-shot InputEvent effects and through
 * GameStatus events. Those drive board updates, toasts and dialogs, and on InProgress or Finished
 * they rebuild the board and keyboard from scratch. A CountdownViewModel counts down to the next
 * day between onResume and onPause, and when it finishes the game is saved and re-initialised.
 * Dialogs live in childFragmentManager and are removed before pausing or saving state.
 * setupViewModels runs from onCreateView and must run before any use of viewModel.
 */
package app.bravolor.description

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.ads.AdProvider
import app.ads.AdProviderFactory
import ads.AdProviderListener
import app.dictionary.BaseMenuFragment
import app.dictionary.Timers
import app.binding.ScreenBinding
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.wordle.WordleDataSource
import app.remoteconfig.RemoteConfigManager
import ui.tabs.CountdownViewModel
import dialog.AlertDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringIds
import app.ui.padStart
import wordle.keyboard.BoardView
import wordle.keyboard.BoardView.LetterState
import wordle.keyboard.DateHelper
import wordle.keyboard.GameStatus
import wordle.keyboard.InputEvent
import wordle.keyboard.KeyboardBuilder
import wordle.keyboard.WordleViewModel

/**
 * Kənar məsuliyyətlər:
 *  - Saat sayacı    → CountdownViewModel
 *  - Vəziyyət/Event → WordleViewModel (WordleDataSource-a delegasiya edir)
 */
class WordleFragment : BaseMenuFragment(), KeyboardBuilder.KeyboardListener {

    // ═══════════════════════════════════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════════════════════════════════

    private var binding: ScreenBinding? = null
    /**
     * Replaced with a new instance on every createGameScene run and null before the first one, so
     * observers that reach it through ?. do nothing until a scene exists.
     */
    private var gameBoard: BoardView? = null
    /**
     * Like gameBoard, a new keyboard is created on each scene build. setKeyState and enabled only
     * reach the instance held at call time.
     */
    private var keyboard: KeyboardBuilder? = null
    /**
     * Assigned in setupViewModels from onCreateView. onPause, the countdown and every observer
     * read it, so touching it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: WordleViewModel
    private lateinit var countDownViewModel: CountdownViewModel

    /**
     * Taken from the host when the host offers a provider, otherwise created in onCreate. When it
     * stays null, showRewarded is never called and the continue buttons do nothing.
     */
    private var adController: AdProvider? = null

    /**
     * Lazy, so requireContext is only called on first access, which must happen while the fragment
     * is attached.
     */
    private val prefs by lazy {
        requireContext().getSharedPreferences("wordle_game_data", Context.MODE_PRIVATE)
    }

    /**
     * GameBoardBuilder'ı sıfırdan build edir.
     */
    private fun buildGameScene(wordLength: Int, locale: Int) {
        // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed. Its body runs on the main thread because it creates and attaches
        // views.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                createGameScene(
                    wordLength = wordLength,
                    locale = locale
                )
            }
        }
    }

    /**
     * Builds a fresh board and keyboard, then replays the model's current state onto them. The
     * order matters: each view must exist before fillRow, revealWord or setKeyState is called on
     * it. Otherwise those ?. calls would hit the old instance or null.
     */
    private suspend fun createGameScene(wordLength: Int, locale: Int) {
        // Paired with the toggle of the same key at the end of this method, so the two calls
        // bracket the whole scene build.
        Timers.toggle("buildGameScene")
        updateLanguageLabel()

        // initialize sets the word length before rebuild lays out the cells. onCellUpdate routes
        // cell taps to showItem, which opens the guessed word's entry.
        val newBoard = BoardView(requireContext()).apply {
            initialize(wordLength)
            this@WordleFragment.binding?.board?.container?.let { mainView = it }
            layoutInflater = this@WordleFragment.layoutInflater
            onCellUpdate = this@WordleFragment::showItem
            rebuild()
        }

        gameBoard = newBoard

        // The keyboard container is hidden while the new keys are built into it and shown again
        // once buildKeyboard has finished.
        binding?.keyboardContainer?.visibility = View.GONE

        val newKeyboard = KeyboardBuilder(requireContext())
        binding?.keyboardContainer?.let { newKeyboard.rootView = it }
        newKeyboard.layoutInflater = layoutInflater
        // Key labels come from the locale code passed in, so a language change in settings changes
        // the keys on the next rebuild.
        newKeyboard.letters = AppUtils.getKeyboardLabel(requireActivity(), locale)
        newKeyboard.keyLayoutId = LayoutRes.keyboardKey
        newKeyboard.setListener(this@WordleFragment)
        newKeyboard.buildKeyboard()
        keyboard = newKeyboard

        binding?.keyboardContainer?.visibility = View.VISIBLE

        // Puts the unfinished guess back in the row after the last submitted guess. With two
        // guesses submitted and "AB" typed, "AB" is drawn as pending in row 2.
        viewModel.currentGuessLive.value?.let { letters ->
            gameBoard?.fillRow(
                letters,
                viewModel.guessHistoryLive.value?.size ?: 0,
                LetterState.Pending
            )
        }

        // Each submitted guess is redrawn at its own row index. The word is value.first and its
        // per-letter codes are value.second, turned into LetterState through letterStateOf. An
        // exception here stops the replay and leaves earlier rows as drawn.
        viewModel.guessHistoryLive.value?.let { rows ->
            try {
                rows.forEachIndexed { index, value ->
                    gameBoard?.revealWord(
                        value.first,
                        index,
                        value.second.map { letterStateOf(it) }
                    )
                }
            } catch (e: Exception) {
            }
        }

        // Restores key colouring from the model. Each pair is letter to state code (1 absent,
        // 2 present, 3 correct), resolved with keyStateOf.
        viewModel.keyboardStates.value?.forEach { letter ->
            keyboard?.setKeyState(
                keyStateOf(letter.second),
                letter.first
            )
        }

        // Closes the timing bracket opened at the top of this method.
        Timers.toggle("buildGameScene")
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════════════════

    fun getBinding(): ScreenBinding? = binding
    override fun getActionBarTitle(): String = getString(StringIds.navWordleTitle)

    override fun getPageId(): Int = 14

    /**
     * The isVisibleTab flag makes the menu and ad setup below run only when the flag is not
     * already set. A second onCreate with the flag set returns right after super.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isVisibleTab()) return

        setVisibleTab(true)
        setHasOptionsMenu(true)

        // A provider exposed by the host is reused as is, so no load call is made for it here.
        if (host?.getAdProvider() != null) {
            adController = host?.getAdProvider()
        } else {
            // When no remote config is available, the empty string goes to the factory, and the
            // factory alone decides what it builds from that.
            val adProviderType = RemoteConfigManager.getRemoteConfig(requireContext())?.getString("app_ad_provider") ?: ""

            // Abstract factory vasitəsilə istənilən reklam provayderinin obyekti yaradılır.
            val AD_PROVIDER_FACTORY = AdProviderFactory(adProviderType, requireActivity())

            adController = AD_PROVIDER_FACTORY.create()

            // Only a newly created provider is loaded. Loading it here gives the ad time to be
            // ready before a continue button asks for a rewarded ad.
            adController?.load()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.wordleMenu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    // MARK: - Creating initial interface

    override fun onCreateView(
        inflater:           LayoutInflater,
        container:          ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // attachToParent is false because the fragment returns the root and the framework attaches
        // it to the container.
        binding = ScreenBinding.inflate(inflater, container, false)

        // The statistics button passes isDown = true, which keeps the continue button hidden in
        // that dialog. Only the Finished event opens it with the win flag instead.
        binding?.let { b ->
            val headerBinding = b.header
            headerBinding?.let { h ->
                h.infoButton?.setOnClickListener { showInformationDialog() }
                h.settingsButton?.setOnClickListener { showSettingsDialog() }
                h.statisticsButton?.setOnClickListener { showResultDialog(isDown = true) }
            }
        }

        Logger.log("BuildConfig.DEBUG1: false")

        // Every observer in setupViewModels is bound to viewLifecycleOwner. They are dropped when
        // the view is destroyed and registered again on the next onCreateView.
        setupViewModels()

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Dialogs are removed before super.onPause, while the child FragmentManager can still commit.
     * Then the timer stops, and the game is saved on every pause.
     */
    override fun onPause() {
        dismissPreviousDialog()
        super.onPause()
        stopCountDown()
        viewModel.saveGame()
    }

    /**
     * Paired with stopCountDown in onPause, so the timer runs only while the fragment is resumed
     * and restarts from a fresh time-until-tomorrow.
     */
    override fun onResume() {
        super.onResume()
        startCountDown()
    }

    /**
     * The dialog is removed before super saves state, because a commit after the child
     * FragmentManager has saved its state throws. It also keeps the dialog from being saved and
     * restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        dismissPreviousDialog()
        super.onSaveInstanceState(outState)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ViewModel setup
    // ═══════════════════════════════════════════════════════════════════════

    private fun setupViewModels() {

        // ── CountdownViewModel — timer ─────────────────────────────────────
        countDownViewModel = ViewModelProvider(this)[CountdownViewModel::class.java].also { cdvm ->
            cdvm.remaining.observe(viewLifecycleOwner) { ms ->
                updateTimerLabel(ms)
            }
            // At the end of the day's countdown the current game is saved and a new one
            // initialised. restartGame then starts a fresh countdown from the new time until
            // tomorrow.
            cdvm.finished.observe(viewLifecycleOwner) { finished ->
                if (finished) {
                    viewModel.saveAndInit()
                    restartGame()
                }
            }
        }

        // ── WordleViewModel — DataSource-a inject edilir ──────────
        val keyboardModel = DateHelper()
        // The same DateHelper instance goes to both the data source and the view model, so both
        // read and write one key state.
        val databaseHelper = AppDatabaseHelper.getInstance(requireContext(), null)

        // The factory gives the view model its WordleDataSource. ViewModelProvider(this) scopes it
        // to the fragment, so it outlives view recreation.
        viewModel = ViewModelProvider(
            this,
            WordleViewModel.ViewModelFactory(
                WordleDataSource(requireContext(), databaseHelper, keyboardModel),
                keyboardModel
            )
        )[WordleViewModel::class.java]

        // ── Boot-loading overlay

        viewModel.loadingState.observe(viewLifecycleOwner) { loading ->
            getBinding()?.loading?.root?.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // ── Single-shot effects ───────────────────────────────────────────

        viewModel.eventChannelLive.observe(viewLifecycleOwner) { effect ->
            handleEffect(effect)
        }

        // ── Game events ───────────────────────────────────────────────────

        viewModel.gameStatusLive.observe(viewLifecycleOwner) { event ->
            handleEvent(event)
        }

        // ── Lövhə + klaviatura state ──────────────────────────────────────

        viewModel.currentGuessLive.observe(viewLifecycleOwner) { words ->
            gameBoard?.fillRow(
                words,
                viewModel.guessHistoryLive.value?.size ?: 0,
                LetterState.Pending
            )
        }

        // Every emission redraws all submitted rows from index 0, not just the newest one.
        viewModel.guessHistoryLive.observe(viewLifecycleOwner) { words ->
            words.forEachIndexed { index, value ->
                gameBoard?.revealWord(
                    value.first,
                    index,
                    value.second.map { letterStateOf(it) }
                )
            }
        }

        // Each pair is applied in list order. When a letter appears twice, the later entry's state
        // is the one that stays on the key.
        viewModel.keyboardStates.observe(viewLifecycleOwner) { letters ->
            letters.forEach { letter ->
                keyboard?.setKeyState(
                    keyStateOf(letter.second),
                    letter.first
                )
            }
        }

        // Called last, after every observer is attached, so the first state and any effects from
        // loading reach the board and dialogs.
        viewModel.loadInitialState()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Effect handling
    // ═══════════════════════════════════════════════════════════════════════

    private fun handleEffect(effect: InputEvent) {
        // ToggleInput carries the result of a finished round: enabled shows the win dialog,
        // otherwise the lose dialog. Clear and Submit are rejected guesses that show a toast and
        // clear the current row.
        when (effect) {
            is InputEvent.ToggleInput -> {
                if (effect.enabled) showWinDialog() else showLoseDialog()
            }

            is InputEvent.Clear -> {
                // The row cleared is the one after the submitted guesses. With three guesses
                // submitted, row 3 is reset.
                showToast(StringIds.notEnoughLetters)
                gameBoard?.resetRow(viewModel.guessHistoryLive.value?.size ?: 0)
            }

            is InputEvent.Submit -> {
                // Same row reset as Clear, with the not-in-word-list message instead.
                showToast(StringIds.notInWordList)
                gameBoard?.resetRow(viewModel.guessHistoryLive.value?.size ?: 0)
            }

            is InputEvent.TextInput -> {
                // The column is the current guess length at the moment the effect is handled. With
                // two rows submitted and a guess of three letters, the letter is drawn at row 2,
                // column 3 as pending.
                val letter = effect.key
                val column = viewModel.currentGuessLive.value?.size ?: 0
                gameBoard?.setLetter(
                    letter,
                    viewModel.guessHistoryLive.value?.size ?: 0,
                    column,
                    LetterState.Pending,
                    true
                )
            }

            is InputEvent.CellSelection -> {
                // Draws one cell with its own state, taken from the effect's code through
                // letterStateOf, with the pulse flag set.
                gameBoard?.setLetterPulsed(
                    effect.letter,
                    effect.row,
                    effect.column,
                    letterStateOf(effect.state),
                    true
                )
            }

            is InputEvent.CharInput -> {
                // The effect's count is used as a key state code. For example, 2 colours the key
                // as present.
                val letter = effect.character
                keyboard?.setKeyState(keyStateOf(effect.count), letter)
            }

            else -> Unit
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Event handling
    // ═══════════════════════════════════════════════════════════════════════

    private fun handleEvent(event: GameStatus?) {
        // NotStarted shows the error dialog and disables keys. Finished shows results, disables
        // keys and rebuilds the scene. InProgress rebuilds after an optional first-run info
        // dialog. Paused disables and Lost enables the keyboard. null and other states change
        // nothing.
        when (event) {
            is GameStatus.NotStarted -> {
                showErrorDialog()
                hideKeyboard()
            }

            is GameStatus.Finished -> {
                showResultDialog(event.won)
                hideKeyboard()
                // The rebuild is launched after hideKeyboard, so hideKeyboard acts on the keyboard
                // that exists before the new one is built.
                buildGameScene(event.letterCount, event.language)
            }

            is GameStatus.InProgress -> {
                // The flag is saved right after the dialog is shown, so the info dialog appears
                // once per install, on the first InProgress event.
                if (!(AppUtils.getPreferenceValue(requireContext(), "is_showed_information_message_first_time", false) as Boolean)) {
                    showInformationDialog()
                    AppUtils.saveFilterPreference(requireContext(), "is_showed_information_message_first_time", true)
                }
                Logger.log("buildGameScene 1")
                buildGameScene(event.letterCount, event.language)
            }

            is GameStatus.Paused -> hideKeyboard()

            is GameStatus.Lost -> showKeyboard()

            else -> Unit
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Keyboard management (fragment-local)
    // ═══════════════════════════════════════════════════════════════════════

    private fun hideKeyboard() {
        keyboard?.enabled = false
    }

    private fun showKeyboard() {
        keyboard?.enabled = true
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Timer — CountdownViewModel
    // ═══════════════════════════════════════════════════════════════════════

    private fun startCountDown() {

        // If tomorrow has already arrived, the label shows zero and no countdown starts, so
        // finished does not fire on this path.
        val millisInFuture = viewModel.getMillisUntilTomorrow()

        if (millisInFuture <= 0L) {
            updateTimerLabel(0L)
            return
        }

        countDownViewModel.start(millisInFuture)
    }

    private fun stopCountDown() {
        countDownViewModel.cancel()
    }

    private fun updateTimerLabel(ms: Long) {
        binding?.header?.timerText?.text = formatTimer(ms)
    }

    /**
     * Integer division truncates. 3,723,500 ms gives 3,723 s, which is hours 1, minutes 2, seconds
     * 3, padded to "01", "02", "03". Hours are not capped, so 90,000,000 ms shows 25 hours, and
     * anything under 1,000 ms shows all zeros.
     */
    private fun formatTimer(timestamp: Long): String {
        val totalSeconds = timestamp / 1000
        val hours        = totalSeconds / 3600
        val minutes      = (totalSeconds % 3600) / 60
        val seconds      = totalSeconds % 60
        return getString(
            StringIds.wordleTimeFormat,
            hours.toString().padStart(2, "0"),
            minutes.toString().padStart(2, "0"),
            seconds.toString().padStart(2, "0"),
        )
    }

    /**
     * Shows "difficulty / language" when two languages are supported and only the difficulty text
     * otherwise. For a letter count outside 4..7 the difficulty part is empty.
     */
    private fun updateLanguageLabel() {
        binding?.header?.levelText?.text =
            if (getLanguageText().isNotEmpty())
                "${getDifficultyText()} / ${getLanguageText()}"
            else
                getDifficultyText()
    }

    private fun getDifficultyText(): String {
        // Only letter counts 4 to 7 have a label, and any other count gives the empty string.
        return when (viewModel.getLetterCount()) {
            4 -> getString(StringIds.difficultyLevel4Text)
            5 -> getString(StringIds.difficultyLevel5Text)
            6 -> getString(StringIds.difficultyLevel6Text)
            7 -> getString(StringIds.difficultyLevel7Text)
            else -> ""
        }
    }

    private fun getLanguageText(): String {
        return if (AppUtils.isTwoLanguageSupported(requireContext())) {
            // Language code 1 picks the second title, and every other code picks the first.
            if (viewModel.getLanguage() == 1) AppUtils.getSecondLanguageTitle(requireContext())
            else AppUtils.getFirstLanguageTitle(requireContext())
        } else ""
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Restart game
    // ═══════════════════════════════════════════════════════════════════════

    private fun restartGame() {
        // Cancelling first means start begins from a newly computed time until tomorrow rather
        // than running two countdowns.
        stopCountDown()
        startCountDown()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Dialogs
    // ═══════════════════════════════════════════════════════════════════════

    private fun showErrorDialog(message: String? = null) {
        // Closing this dialog opens settings, so the user can choose a letter count or language
        // that has words. The dialog container's id, or -1 without a binding, serves as both
        // request code and host id.
        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setTitleRes(StringIds.errorTitle)
            .setMessage(message ?: getString(StringIds.notFoundWordsForThisConfiguration))
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setFragmentManager(childFragmentManager)
            .setCancelButton { dialog ->
                dialog.dismiss()
                showSettingsDialog()
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * Shows a short toast centred on the screen instead of at the default position.
     */
    fun showToast(resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT)
            .apply { setGravity(Gravity.CENTER, 0, 0) }
            .show()
    }

    /**
     * The three info lines are filled in when the dialog's view is created. Each is a format
     * string with a highlighted word inserted and is rendered as HTML.
     */
    private fun showInformationDialog() {
        Logger.log("gunel: showInformationDialog")

        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setTitleRes(StringIds.wordleInfoTitle)
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setContentLayoutRes(LayoutRes.dialogWordleInfo)
            .setFragmentManager(childFragmentManager)
            .setCancelButton { dialog ->
                dialog.dismiss()
            }
            .setOnEvent { callbacks, _ ->
                callbacks.createAction = { view ->
                    view.findViewById<TextView>(IdRes.infoText1).text = Html.fromHtml(
                        getString(StringIds.wordleInfoLine1Format, getString(StringIds.wordleInfoLine1Word))
                    )
                    view.findViewById<TextView>(IdRes.infoText2).text = Html.fromHtml(
                        getString(StringIds.wordleInfoLine2Format, getString(StringIds.wordleInfoLine2Word))
                    )
                    view.findViewById<TextView>(IdRes.infoText3).text = Html.fromHtml(
                        getString(StringIds.wordleInfoLine3Format, getString(StringIds.wordleInfoLine3Word))
                    )
                }
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * İlk dəfə izah dialoqu göstərilir, sonra mükafatlı reklam açılır.
     */
    private fun showRewardedHint(f: (Boolean) -> Unit) {
        // On first use an explanation dialog comes before the ad. The flag is saved before that
        // dialog is shown, so it never appears again, even if cancelled. f gets true on a reward
        // and false on cancel. On an ad error f is not called and only a toast shows.
        val isShowedFirst = AppUtils.getPreferenceValue(requireContext(), "wordle_rewarded_ad_hint_showed", false) as Boolean
        val adHintAction = {
            adController?.showRewarded(object : AdProviderListener {
                // The caller's callback runs before the game is restarted in the view model.
                override fun onRewarded() {
                    f(true)
                    Logger.log("reward: User earned the reward. rewardAmount")
                    viewModel.restartGame()
                }

                override fun onError() {
                    Logger.log("reward: The rewarded ad wasn't ready yet.")
                    // context?.let skips the toast if the ad answers after the fragment has
                    // detached, where requireContext would throw.
                    context?.let {
                        Toast.makeText(it, StringIds.wordleRewardedAdNotReady, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        if (!isShowedFirst) {

            AppUtils.saveFilterPreference(requireContext(), "wordle_rewarded_ad_hint_showed", true)

            // This is a platform-style AlertDialog, not an AlertDialogFragment, so
            // dismissPreviousDialog's tag lookup does not find it.
            AlertDialog.Builder(requireContext())
                .setMessage(StringIds.wordleRewardedAdHintMessage)
                .setPositiveButton(StringIds.wordleWatchAd) { _, _ ->
                    adHintAction()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    f(false)
                }
                .create()
                .show()
        } else {
            adHintAction()
        }
    }

    private fun shareResult() {
        // Nothing is shared when the view model returns no share text.
        viewModel.buildShareText()?.let { Helper.shareText(it, requireActivity()) }
    }

    /**
     * The board's cell-tap callback. Only the index is used to look up a word id, and the host
     * opens that item when an id exists.
     */
    private fun showItem(index: Int, row: Int, word: String) {
        viewModel.getRowWordId(index)?.let { id ->
            host?.openItem(id)
        }
    }

    /**
     * Continue asks for a rewarded ad and closes the dialog only when a reward is earned. It is
     * hidden when rewarded ads are off. The next-word label observes the countdown with the
     * dialog's view lifecycle, so the observer ends with the dialog's view.
     */
    private fun showLoseDialog() {
        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setContentLayoutRes(LayoutRes.dialogWordleLose)
            .setFragmentManager(childFragmentManager)
            .setCancelButton { dialog ->
                dialog.dismiss()
            }
            .setOnEvent { callbacks, dialog ->
                callbacks.createAction = { view ->
                    view.findViewById<View>(IdRes.shareButton).setOnClickListener { shareResult() }
                    val continueButton = view.findViewById<View>(IdRes.continueButton)
                    continueButton.setOnClickListener {
                        showRewardedHint { rewarded ->
                            if (rewarded) dialog.dismiss()
                        }
                    }
                    if (!AppUtils.isRewardedAdEnabled(requireContext())) {
                        // With rewarded ads turned off, the continue button is removed from the
                        // layout.
                        continueButton.visibility = View.GONE
                    }
                    val nextWordButton = view.findViewById<Button>(IdRes.nextWordButton)
                    countDownViewModel.remaining.observe(dialog.viewLifecycleOwner) { ms ->
                        nextWordButton.text = getString(StringIds.nextWordTimerFormat, formatTimer(ms))
                    }
                }
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * The selected level and language stay null until the user picks from a popup. OK applies only
     * what was picked, then calls saveAndInit, which starts a new game.
     */
    private fun showSettingsDialog() {
        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setTitleRes(StringIds.settingsTitle)
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setContentLayoutRes(LayoutRes.dialogWordleSettings)
            .setFragmentManager(childFragmentManager)
            .setOkButton(getString(StringIds.settingsNeutralButton)) { _ -> }
            .setOnEvent { callbacks, dialog ->
                var difficultyLevelText: TextView? = null
                var languageText: TextView? = null
                var selectedDifficultyLevel: Int? = null
                var selectedLocale: Int? = null

                fun showDifficultyMenu(anchor: View) {
                    val popup = PopupMenu(requireContext(), anchor, Gravity.BOTTOM)
                    popup.inflate(MenuRes.difficultyLevels)
                    popup.setOnMenuItemClickListener { item ->
                        selectedDifficultyLevel = when (item.itemId) {
                            IdRes.difficultyLevel4 -> 4
                            IdRes.difficultyLevel5 -> 5
                            IdRes.difficultyLevel6 -> 6
                            IdRes.difficultyLevel7 -> 7
                            else -> 5
                        }
                        difficultyLevelText?.text = item.title
                        true
                    }
                    popup.show()
                }

                fun showLanguageMenu(anchor: View) {
                    val popup = PopupMenu(requireContext(), anchor, Gravity.BOTTOM)
                    popup.inflate(MenuRes.languages)
                    // The menu's placeholder titles are replaced with the configured language
                    // names: item 0 is the first language, item 1 the second.
                    popup.menu.getItem(0)?.title = AppUtils.getFirstLanguageTitle(requireContext())
                    popup.menu.getItem(1)?.title = AppUtils.getSecondLanguageTitle(requireContext())
                    popup.setOnMenuItemClickListener { item ->
                        selectedLocale = when (item.itemId) {
                            IdRes.languageSource -> 0
                            IdRes.languageTarget -> 1
                            else -> 0
                        }
                        languageText?.text = item.title
                        true
                    }
                    popup.show()
                }

                callbacks.createAction = { view ->
                    difficultyLevelText = view.findViewById(IdRes.difficultyLevelText)
                    languageText = view.findViewById(IdRes.languageText)
                    difficultyLevelText?.text = getDifficultyText()
                    languageText?.text = getLanguageText()

                    val languageLayout = view.findViewById<View>(IdRes.languageLayout)
                    languageLayout.visibility =
                        if (AppUtils.isTwoLanguageSupported(requireContext())) View.VISIBLE else View.GONE
                    languageLayout.setOnClickListener { showLanguageMenu(it) }
                    view.findViewById<View>(IdRes.difficultyLevelLayout).setOnClickListener { showDifficultyMenu(it) }
                    if (!AppUtils.isWordleFirstLangSupported(requireContext()) ||
                        !AppUtils.isWordleSecondLangSupported(requireContext())
                    ) {
                        // The language row is visible when two languages are supported, but cannot
                        // be tapped unless both languages have word lists.
                        languageLayout.isEnabled = false
                    }

                    view.findViewById<View>(IdRes.okButton).setOnClickListener {
                        // The settings dialog closes before validation. An unsupported choice
                        // opens the error dialog, whose close button reopens settings.
                        dialog.dismiss()
                        if (selectedLocale == 0 && !AppUtils.isWordleFirstLangSupported(requireContext())) {
                            showErrorDialog(getString(StringIds.wordleLanguageUnavailable))
                        } else if (selectedLocale == 1 && !AppUtils.isWordleSecondLangSupported(requireContext())) {
                            showErrorDialog(getString(StringIds.wordleLanguageUnavailable))
                        } else {
                            // Level and language change only if picked. saveAndInit runs even when
                            // nothing was picked.
                            selectedDifficultyLevel?.let { viewModel.setLetterCount(it) }
                            selectedLocale?.let { viewModel.setLanguage(it) }
                            viewModel.saveAndInit()
                        }
                    }
                }
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * statistics.first is games played and second is wins. The percentage is truncated: 7 wins of
     * 9 gives 700 / 9 = 77.7, shown as 77. With no games and no wins the float division gives NaN,
     * which toInt turns into 0.
     */
    private fun showResultDialog(isDown: Boolean) {
        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setTitleRes(StringIds.statisticsTitle)
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setContentLayoutRes(LayoutRes.dialogWordleStatistics)
            .setFragmentManager(childFragmentManager)
            .setCancelButton { dialog ->
                dialog.dismiss()
            }
            .setOnEvent { callbacks, dialog ->
                callbacks.createAction = { view ->
                    val statistics = viewModel.getPuzzleInfo()
                    view.findViewById<TextView>(IdRes.playedCount).text = statistics.first.toString()
                    view.findViewById<TextView>(IdRes.winPercentage).text =
                        ((statistics.second * 100).toFloat() / statistics.first).toInt().toString()

                    val continueButton = view.findViewById<View>(IdRes.continueButton)
                    continueButton.setOnClickListener {
                        showRewardedHint { rewarded ->
                            if (rewarded) dialog.dismiss()
                        }
                    }
                    continueButton.visibility =
                        if (!isDown && AppUtils.isRewardedAdEnabled(requireContext())) View.VISIBLE else View.GONE
                    view.findViewById<View>(IdRes.shareButton).setOnClickListener { shareResult() }
                    view.findViewById<View>(IdRes.resultLayout).visibility =
                        if (viewModel.isGameOver()) View.VISIBLE else View.GONE

                    val nextWordButton = view.findViewById<Button>(IdRes.nextWordButton)
                    countDownViewModel.remaining.observe(dialog.viewLifecycleOwner) { ms ->
                        nextWordButton.text = getString(StringIds.nextWordTimerFormat, formatTimer(ms))
                    }
                }
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * Offers share and a next-word label that follows the countdown while the dialog's view
     * exists.
     */
    private fun showWinDialog() {
        AlertDialogFragment.Builder(requireContext())
            .setCancelable(true)
            .setRequestCode(binding?.dialogContainer?.id ?: -1)
            .setContentLayoutRes(LayoutRes.dialogWordleWin)
            .setFragmentManager(childFragmentManager)
            .setCancelButton { dialog ->
                dialog.dismiss()
            }
            .setOnEvent { callbacks, dialog ->
                callbacks.createAction = { view ->
                    view.findViewById<View>(IdRes.shareButton).setOnClickListener { shareResult() }
                    val nextWordButton = view.findViewById<Button>(IdRes.nextWordButton)
                    countDownViewModel.remaining.observe(dialog.viewLifecycleOwner) { ms ->
                        nextWordButton.text = getString(StringIds.nextWordTimerFormat, formatTimer(ms))
                    }
                }
            }
            .show(binding?.dialogContainer?.id ?: -1)
    }

    /**
     * Removes any child fragment registered under the dialog tag. The transaction is committed
     * asynchronously, and any exception is ignored, so the caller always continues.
     */
    private fun dismissPreviousDialog() {
        // Əvvəlki dialoq qalıbsa, silinir
        try {
            val fragmentManager = childFragmentManager
            val prevDialogFragment = fragmentManager.findFragmentByTag("flexible_alert_dialog")
            if (prevDialogFragment != null) {
                val ft = fragmentManager.beginTransaction()
                ft.remove(prevDialogFragment).commit()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Letter state codes as WordleEvaluator gives them: 0 empty, 1 absent, 2 present, 3 correct.
     */
    private fun letterStateOf(code: Int): LetterState = when (code) {
        1 -> LetterState.Absent
        2 -> LetterState.Present
        3 -> LetterState.Correct
        else -> LetterState.Empty
    }

    /**
     * Key colours use the same codes as letter states. 0 and unknown codes give the default,
     * uncoloured key.
     */
    private fun keyStateOf(code: Int): KeyboardBuilder.KeyState = when (code) {
        1 -> KeyboardBuilder.KeyState.Absent
        2 -> KeyboardBuilder.KeyState.Present
        3 -> KeyboardBuilder.KeyState.Correct
        else -> KeyboardBuilder.KeyState.Default
    }

    // ═══════════════════════════════════════════════════════════════════════
    // KeyboardBuilder.KeyboardListener
    // ═══════════════════════════════════════════════════════════════════════

    override fun onKeyPressed(key: String) {
        // Only forwards the key. The board changes when the view model answers through
        // currentGuessLive or a TextInput effect.
        viewModel.addLetter(key)
    }

    override fun onSubmit() {
        // Any rejection, reveal or end of round reaches the screen later through effects and
        // LiveData, not through this call.
        viewModel.submitGuess()
    }

    override fun onBackspace() {
        // Removal shows on the board through the currentGuessLive observer, which redraws the row
        // as pending.
        viewModel.removeLastLetter()
    }
}
