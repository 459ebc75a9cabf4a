/*
 * Runs after a share button's release animation: restores the shadow cleared on touch down, and
 * fires the action if the touch ended inside.
 */
package com.evnevan.evnevan.modules.share

import android.view.View

import com.evnevan.evnevan.R

class TouchEndRunnable(private val listener: ShareTouchListener, private val view: View) : Runnable {
    override fun run() {
        view.background = listener.activity.resources.getDrawable(R.drawable.shadow)

        if (listener.isContained) {
            listener.runnableAction?.run()
        }
    }
}
