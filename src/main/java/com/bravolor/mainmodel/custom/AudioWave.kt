/*
 * Drives a row of ten WaveView bars by animating each bar's layout weight and alpha. The
 * constructor inflates the layout and collects the bars. startAnimations builds one AnimatorSet
 * per bar and stores it in that bar's tag. cancelAnimations and settleWaves read the set back from
 * the tag to stop it, and settleWaves also shrinks every bar to a weight of 0.1.
 */
package com.bravolor.mainmodel.custom

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import app.resources.IdRes
import app.resources.LayoutRes
import app.ui.randomInRange
import kotlin.random.Random

class AudioWave @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    /**
     * Nullable because findViewById returns null when an id is absent from the inflated layout,
     * and every loop below uses safe calls for that case.
     */
    private val waveViews = mutableListOf<WaveView?>()
    private val pendingWaves = mutableListOf<WaveView>()
    private val extraWaves = mutableListOf<WaveView>()

    init {
        val view: View = LayoutInflater.from(context).inflate(LayoutRes.audio_wave, this, true)

        waveViews.add(view.findViewById<WaveView>(IdRes.wave1))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave2))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave3))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave4))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave5))

        waveViews.add(view.findViewById<WaveView>(IdRes.wave6))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave7))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave8))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave9))
        waveViews.add(view.findViewById<WaveView>(IdRes.wave10))
    }

    fun cancelAnimations() {
        waveViews.forEach {
            // The safe cast skips bars whose tag is null or holds something other than an
            // AnimatorSet.
            val oldAnimatorSet = it?.tag as? AnimatorSet
            oldAnimatorSet?.cancel()
        }
    }

    fun startAnimations() {
        waveViews.forEach { waveView ->
            val rand = Random.Default
            // Each bar draws its own target, peak and floor weights, so the bars rise and fall out
            // of step with each other.
            val targetHeight = rand.randomInRange(0.2f, 0.4f)
            val peakHeight = rand.randomInRange(0.8f, 1f)
            val minimumHeight = rand.randomInRange(0.2f, 0.4f)
            // A short 100 ms rise from 0.1 to the target weight runs before the looping phase
            // starts.
            val heightAnimation = ObjectAnimator
                .ofFloat(waveView, "yWeight", 0.1f, targetHeight)
                .apply { duration = 100 }

            val scaleYAnimator = ObjectAnimator
                .ofFloat(waveView, "yWeight", targetHeight, peakHeight, minimumHeight)
                .apply {
                    // The duration is picked from the inclusive range 400–1000 ms, and a
                    // repeatCount of -1 loops forever, so the set runs until it is cancelled.
                    duration = (400L..1000L).random(rand)
                    repeatCount = -1
                    interpolator = DecelerateInterpolator(0.5f)
                }
            val opacityAnimator = ObjectAnimator
                .ofFloat(waveView, "alpha", 0.3f, 1f, 0.3f)
                .apply {
                    // The alpha loop picks its own duration from 500–1500 ms, so the fading drifts
                    // out of step with the height loop.
                    duration = (500L..1500L).random(rand)
                    repeatCount = -1
                    interpolator = DecelerateInterpolator(0.5f)
                }
            val animatorSet = AnimatorSet().apply {
                // The rise plays first, and then the height and alpha loops start together.
                play(scaleYAnimator).with(opacityAnimator).after(heightAnimation)
            }
            waveView?.tag = animatorSet
            animatorSet.start()
        }
    }

    fun settleWaves() {
        waveViews.forEach { waveView ->
            val oldAnimatorSet = waveView?.tag as? AnimatorSet
            oldAnimatorSet?.cancel()
            // Starting from the bar's current weight lets it shrink without a jump, and 0.2 is
            // used only when the bar is null.
            val yAnimator = ObjectAnimator.ofFloat(waveView, "yWeight", waveView?.yWeight ?: 0.2f, 0.1f)
            yAnimator.duration = 300
            yAnimator.interpolator = DecelerateInterpolator(0.5f)
            yAnimator.start()
        }
    }
}
