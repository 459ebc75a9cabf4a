/*
 * Reads the path of the video to play from the start Bundle in initData. If that path is missing
 * or empty, it posts a showError call with the invalid-video message to VideoPlayerActivity.
 */
package com.evnevan.evnevan.modules.video

import android.content.Context
import android.os.Bundle
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BasePresenter

class VideoPlayerPresenter : BasePresenter<VideoPlayerActivity>() {

    lateinit var videoFilePath: String

    override fun initData(context: Context, data: Bundle?) {
        super.initData(context, data)

        // The path is always assigned here, empty when absent, so later reads never throw for an
        // uninitialized property.
        videoFilePath = data?.getString(VideoPlayerActivity.KEY_VIDEO_FILE_PATH) ?: ""

        if (videoFilePath.isEmpty() )
            postToFront(object : FrontAction<VideoPlayerActivity>{
                override fun execute(view: VideoPlayerActivity) {
                    view.showError(context.resources.getString(R.string.invalid_video_file))
                }
            })
    }
}
