/*
 * One-shot hook that loads the thumbnail once the view is laid out, then queues the entrance
 * animation.
 */
package com.evnevan.evnevan.modules.share

import android.view.ViewTreeObserver
import android.widget.ImageView

import com.evnevan.evnevan.R

class ThumbnailPreDrawListener(val activity: ShareActivity) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        activity.findViewById<ImageView>(R.id.videoImageView).viewTreeObserver.removeOnPreDrawListener(this)

        activity.showVideoThumbnail()
        activity.findViewById<ImageView>(R.id.videoImageView).post(AnimateScreenRunnable(this))
        // Returning false skips drawing this frame, before the thumbnail is set.
        return false
    }
}
