/*
 * Plays a video file whose path is passed in an intent extra. It uses a VideoView with the
 * standard media controls, and playback starts as soon as the views are set up.
 */
package com.evnevan.evnevan.modules.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import nucleus.factory.RequiresPresenter

/**
 * Plays the final video; the presenter shows the error when no path is given.
 */
@RequiresPresenter(VideoPlayerPresenter::class)
class VideoPlayerActivity : BaseActivity<VideoPlayerPresenter>() {

    companion object {
        const val KEY_VIDEO_FILE_PATH = "video_file_path"

        fun createIntent(context: Context, videoFilePath: String): Intent =
            Intent(context, VideoPlayerActivity::class.java).putExtra(KEY_VIDEO_FILE_PATH, videoFilePath)
    }

    override fun getLayoutId() = R.layout.activity_video_player

    override fun setUpViews(savedInstanceState: Bundle?) {
        // With an empty path the player is left untouched: no source is set and nothing starts.
        if (presenter.videoFilePath.isEmpty()) {
            return
        }
        findViewById<VideoView>(R.id.videoPlayerView).apply {
            setMediaController(MediaController(this@VideoPlayerActivity))
            // Playback begins right away, and the attached MediaController lets the user pause and
            // seek.
            setVideoPath(presenter.videoFilePath)
            start()
        }
    }
}
