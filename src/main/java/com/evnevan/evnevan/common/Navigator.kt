/*
 * Starts each screen of the app from any Context by asking the target activity for its own intent
 * and then calling startActivity. Extras for each screen are passed to that activity's
 * createIntent, except for the video edition screen, whose uri is added here. Only the camera
 * launch changes the task stack.
 */
package com.evnevan.evnevan.common

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.evnevan.evnevan.modules.main.CameraActivity
import com.evnevan.evnevan.modules.main.VideoEditionActivity
import com.evnevan.evnevan.modules.muxer.MuxerActivity
import com.evnevan.evnevan.modules.share.ShareActivity
import com.evnevan.evnevan.modules.video.VideoPlayerActivity

object Navigator {

    fun startCameraActivity(context: Context) {
        val intent = CameraActivity.createIntent(context)
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so the camera
        // becomes its root and Back leaves the app instead of returning to an earlier screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    fun startMuxerActivity(context: Context, videoFilePath: String, videoOrientationDegrees: Int, videoWasCreated: Boolean) {
        context.startActivity(MuxerActivity.createIntent(context, videoFilePath, videoOrientationDegrees, videoWasCreated))
    }

    fun startVideoEditionActivity(context: Context, uri: Uri?) {
        val intent = VideoEditionActivity.createIntent(context)
        // Kotlin's toString on a null Uri gives the text "null", so the extra is never absent,
        // only that literal string.
        intent.putExtra("URI", uri.toString())
        context.startActivity(intent)
    }

    fun startShareActivity(context: Context, videoFilePath: String, categoryName: String?, songName: String?) {
        context.startActivity(ShareActivity.createIntent(context, videoFilePath, categoryName, songName))
    }

    fun startVideoPlayerActivity(context: Context, videoFilePath: String) {
        context.startActivity(VideoPlayerActivity.createIntent(context, videoFilePath))
    }
}
