/*
 * Reads the video path, category name and song name from the start Bundle in initData. An absent
 * or empty path posts a showError call with the invalid-video message to ShareActivity instead of
 * creating videoFile.
 */
package com.evnevan.evnevan.modules.share

import android.content.Context
import android.os.Bundle
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BasePresenter
import java.io.File

class SharePresenter : BasePresenter<ShareActivity>() {

    lateinit var videoFile : File
    lateinit var categoryName : String
    lateinit var songName : String


    override fun initData(context: Context, data: Bundle?) {
        super.initData(context, data)

        val path = data?.getString(ShareActivity.KEY_VIDEO_FILE_PATH) ?: ""
        // A null Bundle or a missing key gives an empty string, so these two are always set after
        // initData.
        categoryName = data?.getString(ShareActivity.KEY_CATEGORY_NAME) ?: ""
        songName = data?.getString(ShareActivity.KEY_SONG_NAME) ?: ""

        if(path.isEmpty()){
            postToFront(object: FrontAction<ShareActivity>{
                override fun execute(view: ShareActivity) {
                   view.showError(context.resources.getString(R.string.invalid_video_file))
                }
            })
        }else{
            // Only here is videoFile assigned, so after an empty path, reading it throws
            // UninitializedPropertyAccessException.
            videoFile = File(path)
        }
    }
}
