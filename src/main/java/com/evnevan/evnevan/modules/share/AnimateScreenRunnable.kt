/*
 * Posted task that runs the share screen's entrance animation.
 */
package com.evnevan.evnevan.modules.share

class AnimateScreenRunnable(private val listener: ThumbnailPreDrawListener) : Runnable {

    override fun run() {
        listener.activity.animateScreen()
    }
}
