/*
 * Runs short one-off property animations on a view: a scale pulse, a two-stage flip around the X
 * axis and a sideways shake. Each method builds ObjectAnimators on the view's own properties and
 * groups them in an AnimatorSet, which carries the start delay and is started at once. Completion
 * callbacks reach the caller through small listener classes that call a stored lambda when an
 * animator ends.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

abstract class AnimationHelper {
    companion object {
        /**
         * Shrinks the view to 90%, grows it to 110% and returns it to full size on both axes; the
         * two animators share duration and interpolator, so they stay in step.
         */
        fun pulse(
            view: View,
            onFirstFlipEnd: () -> Unit = {},
            onSecondFlipEnd: () -> Unit = {},
            duration: Long = 200,
            startDelay: Long = 0
        ) {
            val scaleX = ObjectAnimator.ofFloat(view, "scaleX", *floatArrayOf(1f, 0.9f, 1.1f, 1f))
            val scaleY = ObjectAnimator.ofFloat(view, "scaleY", *floatArrayOf(1f, 0.9f, 1.1f, 1f))
            scaleX.interpolator = DecelerateInterpolator(0.5f)
            scaleY.interpolator = DecelerateInterpolator(0.5f)
            scaleX.duration = duration
            scaleY.duration = duration

            // Only the X animator has a listener, but both animators run for the same length, so
            // its end also marks the end of the pulse.
            scaleX.addListener(PulseEndListener(onFirstFlipEnd))

            val pulseAnimation = AnimatorSet()
            pulseAnimation.playTogether(scaleX, scaleY)
            // The delay is set on the set, so both axes wait together before starting.
            pulseAnimation.startDelay = startDelay

            pulseAnimation.start()
        }

        /**
         * Turns the view to 90 degrees in 200 ms, then turns it from -90 through 40 and -10 to 0
         * over 700 ms, which overshoots before it settles.
         */
        fun flipX(
            view: View,
            onFirstFlipEnd: () -> Unit = {},
            onSecondFlipEnd: () -> Unit = {},
            flipHalfDuration: Long = 150,
            startDelay: Long = 0,
        ) {
            val firstHalfAnimation = ObjectAnimator.ofFloat(
                view,
                "rotationX",
                *floatArrayOf(0f, 90f)
            )

            firstHalfAnimation.duration = 200L
            // onFirstFlipEnd runs between the halves, while the view stands edge-on at 90 degrees.
            firstHalfAnimation.addListener(FlipFirstEndListener(onFirstFlipEnd))

            val secondHalfAnimation = ObjectAnimator.ofFloat(
                view,
                "rotationX",
                *floatArrayOf(-90f, 0f, 40f, -10f, 0f)
            )
            secondHalfAnimation.duration = 700L
            secondHalfAnimation.interpolator = DecelerateInterpolator(0.5f)
            // onSecondFlipEnd runs once the view lies flat again at 0 degrees.
            secondHalfAnimation.addListener(FlipSecondEndListener(onSecondFlipEnd))

            val flipAnimation = AnimatorSet()

            flipAnimation.startDelay = startDelay

            // before() makes the second half start only when the first ends; played together, both
            // would drive rotationX at the same time.
            flipAnimation.play(firstHalfAnimation).before(secondHalfAnimation)

            flipAnimation.start()
        }

        /**
         * Moves the view sideways by 10, -8, 6, -4 and 2 pixels and back to 0 over 300 ms, a swing
         * that dies down.
         */
        fun shake(
            view: View,
            shakeHalfDuration: Long = 200,
            startDelay: Long = 0,
        ) {
            val animation = ObjectAnimator.ofFloat(
                view,
                "translationX",
                *floatArrayOf(0f, 10f, -8f, 6f, -4f, 2f, 0f)
            )
            animation.interpolator = DecelerateInterpolator(0.5f)
            animation.duration = 300L

            val shakeAnimation = AnimatorSet()
            shakeAnimation.play(animation)
            shakeAnimation.startDelay = startDelay

            shakeAnimation.start()
        }

        /**
         * Cancelling an animator also ends it, so the callback runs on cancel as well.
         */
        private class PulseEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback()
            }
        }

        private class FlipFirstEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback()
            }
        }

        private class FlipSecondEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback()
            }
        }
    }
}
