package com.evnevan.evnevan

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.evnevan.evnevan.modules.main.CameraHelper
import com.evnevan.evnevan.modules.main.VideoEditionActivity
import com.evnevan.evnevan.modules.muxer.MuxerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The trim screen (J6). */
@RunWith(RobolectricTestRunner::class)
class VideoEditionActivityTest {

    private val application = RuntimeEnvironment.getApplication()

    /** Opened as the camera opens it after a recording, once the device gives the texture. */
    private fun open(video: File): VideoEditionActivity {
        val intent = VideoEditionActivity.createIntent(application).putExtra("URI", video.path)
        val activity = Robolectric.buildActivity(VideoEditionActivity::class.java, intent).setup().get()
        val texture = activity.findViewById<TextureView>(R.id.video_edition_surface_view)
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        val duration = activity.findViewById<TextView>(R.id.video_edition_video_duration_textview)
        Host.idleUntil { duration.text.isNotEmpty() }
        return activity
    }

    /** Drags the left handle right by the given share of the thumbnails' width. */
    private fun dragLeftHandle(activity: VideoEditionActivity, share: Double) {
        val ball = activity.findViewById<View>(R.id.video_edition_layout_fragment_selection_left_ball)
        val selectionWidth = activity.findViewById<View>(R.id.video_edition_layout_fragment_selection).width
        val now = SystemClock.uptimeMillis()
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f + (selectionWidth * share).toFloat(), 10f, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100f + (selectionWidth * share).toFloat(), 10f, 0))
    }

    private fun useVideo(activity: VideoEditionActivity) = activity.findViewById<View>(R.id.video_edition_use_video).performClick()

    @Test
    fun untouchedHandlesPassTheOriginalAndADraggedHandleTrimsWithFFmpeg() {
        val video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "VID_20261217_101010.mp4"), 20)
        Host.describeVideo(video, 20000, rotation = 90)
        val activity = open(video)
        val duration = activity.findViewById<TextView>(R.id.video_edition_video_duration_textview)
        assertEquals(application.getColor(R.color.seafoam_blue), duration.currentTextColor)

        useVideo(activity)
        val original = shadowOf(activity).nextStartedActivity
        assertEquals(MuxerActivity::class.java.name, original.component!!.className)
        assertEquals(video.path, original.getStringExtra(MuxerActivity.KEY_VIDEO_FILE_PATH))
        assertEquals(90, original.getIntExtra(MuxerActivity.KEY_VIDEO_ORIENTATION_DEGREES, 0))
        assertFalse(original.getBooleanExtra(MuxerActivity.KEY_VIDEO_WAS_CREATED, true))

        dragLeftHandle(activity, 0.25)
        assertEquals("14 s", duration.text.toString())
        useVideo(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_edition_loadingView).visibility)
        var trimmed: Intent? = null
        Host.idleUntil { shadowOf(activity).nextStartedActivity?.also { trimmed = it } != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.video_edition_loadingView).visibility)
        val trimmedPath = trimmed!!.getStringExtra(MuxerActivity.KEY_VIDEO_FILE_PATH)!!
        assertEquals(File(CameraHelper.getOutputDirectory(), "VID_20261217_101010.mp4_trimmed.mp4").path, trimmedPath)
        assertTrue(trimmed!!.getBooleanExtra(MuxerActivity.KEY_VIDEO_WAS_CREATED, false))
        assertTrue(Host.durationSeconds(File(trimmedPath)) < 17.0)
    }

    @Test
    fun spanOverSixtyOrUnderFiveSecondsShowsItsToastAndStays() {
        val video = File(CameraHelper.getOutputDirectory(), "long.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(16)) }
        Host.describeVideo(video, 70000)
        val activity = open(video)
        assertEquals(application.getColor(R.color.coral),
            activity.findViewById<TextView>(R.id.video_edition_video_duration_textview).currentTextColor)

        useVideo(activity)
        assertEquals(application.getString(R.string.video_must_be_under, 60), ShadowToast.getTextOfLatestToast())
        dragLeftHandle(activity, 0.95)
        useVideo(activity)
        assertEquals(application.getString(R.string.video_must_be_above, 5), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
