/*
 * Builds staggered vertical hop animations for a list item's icon layout, fading its title while
 * the icon moves. Each animation starts with the same random start delay for this instance. Step
 * down leaves the item hidden and parked above its rest position. Step up brings it in from below
 * back to rest. The single step dips and returns. Nested end actions chain the second phase and
 * then the caller's Runnable, and the two easing classes supply the overshooting curves.
 */
package com.evnevan.evnevan.modules.muxer

import android.animation.TimeInterpolator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import com.evnevan.evnevan.R

class MusicItemAnimator {

    /**
     * Picked once per instance in [0, maxDelay) ms, so all three animations from one animator
     * share a delay, while separate animators spread items apart.
     */
    private val randomDelay = (Math.random() * maxDelay).toLong()

    fun createStepDown(view: View, endAnimationAction: Runnable? = null): ViewPropertyAnimator {
        val iconLayout = view.findViewById<ViewGroup>(R.id.iconLayout)
        val titleTextView = view.findViewById<View>(R.id.titleTextView)

        // Moving by the difference makes translationY end at exactly deltaYAnimation wherever it
        // started: from 0 it moves 400, and from the parked -400 it moves 800. Half of
        // durationAnimation gives 375 ms.
        return iconLayout.animate().translationYBy(deltaYAnimation - iconLayout.translationY)
            .setDuration(durationAnimation / 2)
            .setStartDelay(randomDelay)
            .setInterpolator(
                BackOutInterpolator()
            )
            .withStartAction {
                titleTextView.animate().alpha(0f).setDuration(fadeOutDuration).start()
            }
            .withEndAction {
                view.visibility = View.INVISIBLE
                iconLayout.translationY = -deltaYAnimation // Park above the default position while hidden (View.INVISIBLE)

                endAnimationAction?.run()
            }
    }

    fun createStepUp(view: View, endAnimationAction: Runnable? = null): ViewPropertyAnimator {
        val iconLayout = view.findViewById<ViewGroup>(R.id.iconLayout)
        val titleTextView = view.findViewById<View>(R.id.titleTextView)

        // This phase has the same target of 400 but takes 75 ms. After createStepDown the view is
        // still invisible here, so the jump from -400 to 400 is not seen.
        return iconLayout.animate().translationYBy(deltaYAnimation - iconLayout.translationY)
            .setDuration(durationAnimation / 10)
            .setStartDelay(randomDelay)
            .setInterpolator(
                BackOutInterpolator()
            )
            .withStartAction {
                titleTextView.animate().alpha(0f).setDuration(fadeOutDuration).start()
            }
            .withEndAction { // View still INVISIBLE
                view.visibility = View.VISIBLE
                // The icon rises 400 from the bottom. Starting at 400, it lands at 0, the rest
                // position, over 375 ms.
                iconLayout.animate().translationYBy(-deltaYAnimation)
                    .setDuration(durationAnimation / 2)
                    .setInterpolator(BackOutInterpolator())
                    .withEndAction {
                        // The title fades back in only after the icon settles, and the caller's
                        // action runs at that same moment.
                        titleTextView.animate().alpha(1f).setDuration(fadeInDuration).start()
                        endAnimationAction?.run()
                    }.start()
            }
    }

    /**
     * Animates an item from its current default position to the bottom and
     * back to the default position.
     */
    fun createSingleStep(context: Context, view: View,
                         middleAnimationAction: Runnable? = null,
                         endAnimationAction: Runnable? = null): ViewPropertyAnimator {
        val iconLayout = view.findViewById<ViewGroup>(R.id.iconLayout)
        val titleTextView = view.findViewById<View>(R.id.titleTextView)

        return iconLayout.animate().translationYBy(deltaYAnimation - iconLayout.translationY)
            .setDuration(durationAnimation / 2)
            .setStartDelay(randomDelay)
            .setInterpolator(
                BackOutInterpolator()
            )
            .withStartAction {
                titleTextView.animate().alpha(0f).setDuration(fadeOutDuration).start()
            }
            .withEndAction {
                // This runs at the bottom of the dip, before the return move starts.
                middleAnimationAction?.run()
                iconLayout.animate().translationYBy(-deltaYAnimation)
                    .setDuration(durationAnimation / 2)
                    .setInterpolator(BackOutInterpolator())
                    .withEndAction {
                        endAnimationAction?.run()
                    }.start()
            }
    }

    /**
     * Back-out easing: overshoots past the target by an amount set by topBounce, then settles.
     */
    class BackOutInterpolator(private val topBounce: Float = 1.7f) : TimeInterpolator {
        override fun getInterpolation(input: Float) = getCustomMusicItemInterpolation(input)
        private fun getCustomMusicItemInterpolation(elapsedTimeRateParam: Float): Float {
            var elapsedTimeRate = elapsedTimeRateParam - 1f
            // With t = input - 1, this is t²((s+1)t + s) + 1. Input 0 gives 0 and input 1 gives 1,
            // while input 0.5 with s = 1.7 gives 1.0875, which is the overshoot.
            return (elapsedTimeRate.toDouble() * elapsedTimeRate * ((topBounce + 1f) * elapsedTimeRate + topBounce) + 1f).toFloat()
        }
    }

    /**
     * Back-in easing: first pulls back below the start by an amount set by topBounce, then accelerates.
     */
    class BackInInterpolator(private val topBounce: Float = 1.7f) : TimeInterpolator {
        override fun getInterpolation(input: Float) = getCustomMusicItemInterpolation(input)

        private fun getCustomMusicItemInterpolation(elapsedTimeRate: Float): Float {
            // This is t²((s+1)t - s). Input 0 gives 0 and input 1 gives 1, but input 0.5 with s =
            // 1.7 gives -0.0875, which is the pull-back below the start.
            return (elapsedTimeRate.toDouble() * elapsedTimeRate * ((topBounce + 1f) * elapsedTimeRate - topBounce)).toFloat()
        }
    }

    companion object {
        /**
         * Translation distance in pixels. Step up expects step down to have parked the icon at its
         * negative.
         */
        private const val deltaYAnimation = 400f // distance for animation in steps
        private const val durationAnimation = 750L
        private const val fadeOutDuration = 50L
        private const val fadeInDuration = 250L
        /**
         * Upper bound of randomDelay, in milliseconds.
         */
        const val maxDelay = 150L
    }
}
