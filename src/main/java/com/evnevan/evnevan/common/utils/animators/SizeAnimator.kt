/*
 * Animates a view's layout width or height: ofInt stores the target, the property and the integer
 * values, then registers the animator as its own update listener. On each frame, the current value
 * is written into the view's layout params and a layout is requested.
 */
package com.evnevan.evnevan.common.utils.animators

import android.animation.ValueAnimator
import android.view.View

class SizeAnimator private constructor() : ValueAnimator(), ValueAnimator.AnimatorUpdateListener {

    private lateinit var target: View
    private lateinit var property: String

    companion object {
        val WIDTH = "width"
        val HEIGHT = "height"

        fun ofInt(target:View, property:String, vararg values:Int) : SizeAnimator {
            val animator = SizeAnimator()
            animator.target = target
            animator.property = property
            animator.setIntValues(*values)
            animator.addUpdateListener(animator)
            return animator;
        }
    }

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val value = animatedValue as Int
        // Property strings other than WIDTH or HEIGHT change no size, but they still request a
        // layout.
        if (property == WIDTH) {
            target.layoutParams.width = value
        } else if (property == HEIGHT) {
            target.layoutParams.height = value
        }
        target.requestLayout()
    }

}
