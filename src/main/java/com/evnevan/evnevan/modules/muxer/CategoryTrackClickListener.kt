/*
 * Turns a click on a category row into a category selection, ignored while any entering, exiting
 * or music-track animation runs.
 */
package com.evnevan.evnevan.modules.muxer

import android.view.View

/**
 * Listen for category track click
 */
internal class CategoryTrackClickListener(private val holder: MuxerActivity.CategoryAdapter.CategoryTrackHolder?) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = holder!!.itemView.context as MuxerActivity
        if (!activity.animatingEnteringItems && !activity.animatingExitingItems
                && !activity.animatingMusicTracks
        ) {
            // Position comes from the clicked view's tag; a tag that is not an Int throws.
            val categoryPosition = view.tag as Int
            activity.selectCategory(categoryPosition)
        }
    }
}
