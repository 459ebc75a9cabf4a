/*
 * Creates the video player when the preview surface appears and resets the screen when playback
 * ends. The player is stored on the activity. Its completion listener swaps the video for the
 * thumbnail, shows the play and volume controls, and pauses and rewinds any playing music. Surface
 * changes and destruction are ignored.
 */
package com.evnevan.evnevan.modules.muxer

import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.evnevan.evnevan.R
import java.io.File

class VideoSurfaceCallback(private val activity: MuxerActivity?) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder?) {
        if (holder != null) {
            // MediaPlayer.create returns null if the player cannot be set up, hence the null check
            // below.
            activity!!.videoMediaPlayer = MediaPlayer.create(activity.applicationContext, Uri.fromFile(File(activity.presenter.videoFilePath)), holder)
            if (activity.videoMediaPlayer != null) {
                activity.videoMediaPlayer!!.setOnCompletionListener { mediaPlayer ->
                    activity.findViewById<SurfaceView>(R.id.videoView).visibility = View.INVISIBLE
                    activity.findViewById<ImageView>(R.id.thumbnailImageView).visibility = View.VISIBLE
                    activity.findViewById<ImageButton>(R.id.playPauseButton).setImageDrawable(activity.resources.getDrawable(R.drawable.button_play))
                    activity.findViewById<ImageButton>(R.id.playPauseButton).alpha = 1f
                    // The play button reappears only when the current music track is available.
                    activity.findViewById<ImageButton>(R.id.playPauseButton).visibility = if (activity.isCurrentMusicTrackAvailable()) View.VISIBLE else View.INVISIBLE
                    activity.findViewById<LinearLayout>(R.id.volumeLayout).alpha = 1f
                    activity.findViewById<LinearLayout>(R.id.volumeLayout).visibility = View.VISIBLE

                    // Pausing and seeking to 0 leaves the music ready to restart from the top; a
                    // track that is not playing is left untouched.
                    if (activity.musicMediaPlayer != null && activity.musicMediaPlayer!!.isPlaying) {
                        activity.musicMediaPlayer!!.pause()
                        activity.musicMediaPlayer!!.seekTo(0)
                    }
                }
            }
        }
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {

    }
}
