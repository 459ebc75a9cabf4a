/*
 * Handles a click on a music track row: unless an animation runs, it selects the current or first
 * track and only centres any other.
 */
package com.evnevan.evnevan.modules.muxer

import android.view.View

/**
 * Listen for a music track click
 */
internal class MusicTrackClickListener(private val holder: MuxerActivity.MusicAdapter.MusicTrackHolder?, private val itemView: View) : View.OnClickListener {

    override fun onClick(view: View?) {
        val activity = holder!!.itemView.context as MuxerActivity
        if (!activity.animatingEnteringItems && !activity.animatingExitingItems
                && !activity.animatingMusicTracks
        ) {
            // The position is always read from the tag of the item view
            val musicPosition = itemView.tag as Int
            val itemIsFirst = musicPosition == 0
            // Example: with track 3 current, clicking track 3 or track 0 selects it, while
            // clicking track 5 only centres it.
            if (musicPosition == activity.getCurrentMusicTrackPosition()) {
                activity.selectMusicTrack(musicPosition)
            } else if (itemIsFirst) {
                activity.selectMusicTrack(musicPosition)
            } else {
                activity.centerMusicTrack(musicPosition)
            }
        }
    }
}
