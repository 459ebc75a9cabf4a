/*
 * Gives a share button a press effect: it grows to 110% on touch down, tracks whether the finger
 * stays over it, and eases back on release, when TouchEndRunnable decides whether to act.
 */
package com.evnevan.evnevan.modules.share

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator

class ShareTouchListener(val activity: ShareActivity, val runnableAction: Runnable?) : View.OnTouchListener {

    val durationOut: Long = 200
    var rect: Rect? = null
    var isContained: Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        view?.let {
            if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                isContained = true
                view.scaleX = 1.1f
                view.scaleY = 1.1f
                rect = Rect(view.left, view.top, view.right, view.bottom)
                view.background = null
            } else if (motionEvent?.action == MotionEvent.ACTION_MOVE) {
                // rect is in parent coordinates, while the event's x and y are relative to the
                // view. For a button spanning 100..300, x 250 checks 350 and counts as outside.
                // With no rect yet, the touch counts as inside.
                isContained = rect?.contains(view.left + motionEvent.x.toInt(), view.top + motionEvent.y.toInt()) ?: true
            } else if (motionEvent?.action == MotionEvent.ACTION_UP || !isContained) {
                view.animate().scaleX(1.0f).setInterpolator(EasingInterpolator(Ease.BACK_OUT)).setDuration(durationOut).start()
                view.animate().scaleY(1.0f).setInterpolator(EasingInterpolator(Ease.BACK_OUT)).setDuration(durationOut).withEndAction(TouchEndRunnable(this, it)).start()
            }
        }

        // Consuming every event keeps the view's own click handling from running.
        return true
    }
}
