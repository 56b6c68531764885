/*
 * Shows one listening quiz card: it looks up the item's word, offers up to five answer buttons
 * built from similar words with the correct word at a random position, and speaks the word through
 * the parent fragment. newInstance stores the item as an argument; onCreate reads it and prepares
 * the choices and the correct index, and onCreateView then labels, hides and wires the buttons. A
 * choice marks the item answered, colours and blinks the buttons, disables them and reports the
 * result to the parent ListeningFragment. Speech callbacks animate the waveform only while the
 * item is unanswered.
 */
package app.listening2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.binding.RecorderPanelBinding
import app.dictionary.DictItem
import app.listening.ListeningFragment
import logging.Logger
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.training.listening.ListeningItem
import java.util.Random

class ListeningCardFragment : Fragment(), ListeningCardListener {

    private var binding: RecorderPanelBinding?=null

    private var dataHelper: AppDatabaseHelper? = null
    private var currentVariant: DictItem? = null
    private var listeningItem: ListeningItem? = null
    /**
     * Button titles in order, with the correct title inserted at correctIndex; null when the
     * similar-items lookup returned null.
     */
    private var variants:MutableList<String>?= null
    /**
     * Position of the correct title in variants and of its button, from 0 to 4.
     */
    private var correctIndex:Int = 0

    companion object {
        /**
         * The item is stored under the "item" key that onCreate reads back; a fragment created
         * without these arguments keeps listeningItem null.
         */
        fun newInstance(listeningItem: ListeningItem): ListeningCardFragment {
            val fragment = ListeningCardFragment()
            val bundle = Bundle()
            bundle.putParcelable("item", listeningItem)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Maps an option index to its button; indexes outside 0..4, or any index before the view is
     * inflated, give null, so calls on the result are skipped.
     */
    private fun getOptionButton(option: Int): View? {
        when (option) {
            0 -> return binding?.firstButton
            1 -> return binding?.secondButton
            2 -> return binding?.thirdButton
            3 -> return binding?.fourthButton
            4 -> return binding?.fifthButton
            else -> return null
        }
    }

    /**
     * Settles the waveform, then replays the target word with the override flag set; onReplayClick
     * does exactly the same for the status text.
     */
    private fun onPlayClick(v:View){
        binding?.waveform?.settleWaves()
        speakWord(currentVariant?.title, currentVariant?.lang, true)
    }

    private fun onReplayClick(v:View){
        binding?.waveform?.settleWaves()
        speakWord(currentVariant?.title, currentVariant?.lang, true)
    }

    private fun onChoice0Click(v:View){
        chooseOption(0)
    }

    private fun onChoice1Click(v:View){
        chooseOption(1)
    }

    private fun onChoice2Click(v:View){
        chooseOption(2)
    }

    private fun onChoice3Click(v:View){
        chooseOption(3)
    }

    private fun onChoice4Click(v:View){
        chooseOption(4)
    }

    /**
     * The option index is both the button position and the position in variants.
     */
    private fun chooseOption(option:Int) {
        listeningItem?.answered = true
        // The chosen title is spoken without override; a choice with no entry in variants speaks
        // nothing.
        variants?.getOrNull(option)?.let { speakWord(it, currentVariant?.lang, false) }

        // A wrong button turns red, while the correct button turns green in every case, so a right
        // answer shows only green.
        if (option != correctIndex) {
            getOptionButton(option)?.setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    android.R.color.holo_red_light,
                    null
                )
            )
        }

        getOptionButton(correctIndex)?.setBackgroundColor(
            ResourcesCompat.getColor(
                resources,
                android.R.color.holo_green_light,
                null
            )
        )

        // Blinks the correct button between half and full opacity: repeatCount 2 with REVERSE
        // gives three 50 ms passes (up, down, up).
        val alphaAnimation = AlphaAnimation(0.5f, 1.0f)
        alphaAnimation.duration = 50
        alphaAnimation.startOffset = 50
        alphaAnimation.repeatMode = Animation.REVERSE
        alphaAnimation.repeatCount = 2

        val v = getOptionButton(correctIndex)
        v?.startAnimation(alphaAnimation)

        // Disable all option buttons
        setOptionsEnabled(false)

        // Unlike the safe cast in speakWord, this cast throws if the parent is not a
        // ListeningFragment; with no parent the answer is not recorded.
        if (parentFragment != null) {
            val parent = parentFragment as ListeningFragment
            parent.recordAnswer(option == correctIndex)
        }


    }

    private fun speakWord(word: String?, lang: Int?, override: Boolean) {
        // A null word becomes an empty string and a null language 0; without a ListeningFragment
        // parent nothing is spoken.
        val listeningFragment = parentFragment as? ListeningFragment
        listeningFragment?.speakText(word ?: "", lang ?: 0, override)
    }

    private fun setOptionsEnabled(enabled:Boolean) {

        // Covers all five buttons, hidden ones included.
        for (option in 0..4) {
            getOptionButton(option)?.setEnabled(enabled)
        }
    }


    override fun onSpeakingCompleted() {
        // Compared with false, so a null item leaves the waveform untouched just like an answered
        // one.
        if (listeningItem?.answered == false) {
            binding?.waveform?.settleWaves()
        }
        Logger.log("tts: onSpeakingCompleted: ${currentVariant?.title}")
    }

    override fun onSpeakingStart() {
        if (listeningItem?.answered == false) {
            binding?.waveform?.startAnimations()
        }

        Logger.log("tts: onSpeakingStart: ListeningCard: ${currentVariant?.title}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataHelper = AppDatabaseHelper.getInstance(context, null)

        if (arguments != null) {
            val bundle = arguments
            listeningItem = bundle!!.getParcelable("item")
        }
        Logger.log("onCreate")

        // With no item, id -1 is looked up; a null result then makes the similar-items lookup use
        // id 0.
        currentVariant = dataHelper?.getItemDetails(listeningItem?.id ?: -1, false, false);
        @Suppress("UNCHECKED_CAST")
        var variants: List<DictItem>?= dataHelper?.getSimilarItems(currentVariant?.id ?: 0) as List<DictItem>?;

        // The cast gives a list that add() can grow; a null search result leaves variants null.
        this.variants = variants?.map { item -> item.title } as MutableList<String>?
        Logger.log("variant size: ${this.variants?.size}")

        val min = 0;
        // Capped at 4 so the correct title lands on one of the five buttons: 6 similar titles give
        // max 4 and an index in 0..4, while 2 titles give 0..2, which add() accepts since it never
        // exceeds the list size.
        val max = Math.min(this.variants?.size ?: 0, 4);
        Logger.log("Max: ${max}")
        // nextInt(max - min + 1) yields 0..max inclusive.
        correctIndex = Random().nextInt(max - min + 1) + min
        // Espresso runs fix the answer on the fourth button so tests can rely on its position.
        if (AppUtils.isEspressoTest()) correctIndex = 3;
        Logger.log("Correct answer index: ${correctIndex}")

        // When variants is null, correctIndex is 0 and nothing is inserted.
        this.variants?.add(correctIndex, currentVariant?.title?:"")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.log("onCreateView")

        binding = RecorderPanelBinding.inflate(inflater, container, false)

        // Set before the variants check so it remains when variants is null; otherwise variants[0]
        // overwrites it below.
        binding?.firstButton?.text = currentVariant?.title

        binding?.secondButton?.setOnClickListener{ onChoice1Click(it) }
        binding?.thirdButton?.setOnClickListener{ onChoice2Click(it) }
        binding?.fourthButton?.setOnClickListener{ onChoice3Click(it) }
        binding?.fifthButton?.setOnClickListener{ onChoice4Click(it) }
        binding?.firstButton?.setOnClickListener{ onChoice0Click(it) }


        if (variants != null) {
            // Each button shows the title at its index or is hidden when the list is shorter, so 3
            // titles hide the fourth and fifth buttons.
            variants?.getOrNull(0)?.let { binding?.firstButton?.text = it } ?: run { binding?.firstButton?.visibility = View.GONE }
            variants?.getOrNull(1)?.let { binding?.secondButton?.text = it } ?: run { binding?.secondButton?.visibility = View.GONE }
            variants?.getOrNull(2)?.let { binding?.thirdButton?.text = it } ?: run { binding?.thirdButton?.visibility = View.GONE }
            variants?.getOrNull(3)?.let { binding?.fourthButton?.text = it } ?: run { binding?.fourthButton?.visibility = View.GONE }
            variants?.getOrNull(4)?.let { binding?.fifthButton?.text = it } ?: run { binding?.fifthButton?.visibility = View.GONE }
        }


        binding?.waveform?.setOnClickListener { onPlayClick(it) }
        binding?.statusText?.setOnClickListener { onReplayClick(it) }
        // The word is spoken as soon as the view is built, with override set.
        speakWord(currentVariant?.title, currentVariant?.lang, true)
        return binding?.root
    }

    override fun onDestroy() {
        // Cancels waveform animations before the base teardown runs.
        binding?.waveform?.cancelAnimations()
        super.onDestroy()
        Logger.log("Listening Card: onDestroy")
    }
}
