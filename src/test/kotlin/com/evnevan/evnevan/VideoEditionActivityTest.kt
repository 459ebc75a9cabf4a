/*
 * Robolectric tests of VideoEditionActivity's trim screen. Each test opens the activity on a video
 * file that it makes or writes in CameraHelper's output directory. It then works the handles, play
 * and use-video controls through real views and touch events. Each test checks some of the
 * duration label's text and colour, the loading view, the latest toast and the next started
 * activity. open must run first, since it gives the TextureView its surface texture and waits for
 * the duration label; dragAndTrim then chains a drag, a tap and the wait for the trimmed result.
 */
package com.evnevan.evnevan

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.evnevan.evnevan.modules.main.CameraHelper
import com.evnevan.evnevan.modules.main.VideoEditionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The trim screen. */
@RunWith(RobolectricTestRunner::class)
class VideoEditionActivityTest {

    /**
     * Robolectric's application, used to build the intent and to resolve the colours and strings
     * the assertions expect.
     */
    private val application = RuntimeEnvironment.getApplication()

    /** Opened as the camera opens it after a recording, once the device gives the texture. */
    private fun open(video: File, beforeTheTexture: (VideoEditionActivity) -> Unit = {}): VideoEditionActivity {
        // The video's path travels as the "URI" extra on the activity's own intent.
        val intent = VideoEditionActivity.createIntent(application).putExtra("URI", video.path)
        val activity = Robolectric.buildActivity(VideoEditionActivity::class.java, intent).setup().get()
        // Runs while the TextureView still has no surface texture, so a test can act in that gap.
        beforeTheTexture(activity)
        val texture = activity.findViewById<TextureView>(R.id.video_edition_surface_view)
        // The test sets the texture and calls the activity's listener by hand; the !! fails at
        // once if setup registered no listener.
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        val duration = activity.findViewById<TextView>(R.id.video_edition_video_duration_textview)
        // Passes Host.idleUntil a check that the duration label has text, so callers get the
        // activity only after the label is filled.
        Host.idleUntil { duration.text.isNotEmpty() }
        return activity
    }

    /** The device's player reports the video's size, and the screen is laid out again. */
    private fun reportVideoSize(activity: VideoEditionActivity, width: Int, height: Int) {
        // The activity's private mMediaPlayer is read by reflection and passed as the player that
        // reports the size.
        activity.onVideoSizeChanged(ReflectionHelpers.getField(activity, "mMediaPlayer"), width, height)
        // Runs the main-looper work queued by the size change before any layout is checked.
        ShadowLooper.idleMainLooper()
    }

    /** The duration label, the thumbnails and both handles lie inside the window. */
    private fun assertControlsInsideWindow(activity: VideoEditionActivity) {
        val window = activity.window.decorView
        val ids = listOf(R.id.video_edition_video_duration_textview, R.id.video_edition_layout_fragment_selection_left_ball,
            R.id.video_edition_layout_fragment_selection_right_ball, R.id.video_edition_imageview_1, R.id.video_edition_imageview_2,
            R.id.video_edition_imageview_3, R.id.video_edition_imageview_4, R.id.video_edition_imageview_5,
            R.id.video_edition_imageview_6, R.id.video_edition_imageview_7, R.id.video_edition_imageview_8)
        for (id in ids) {
            val view = activity.findViewById<View>(id)
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // The message is the view's resource name, so a failure names the control; a view
            // passes only if shown, with non-zero height, and lies wholly within the decor view's
            // width and height.
            assertTrue(activity.resources.getResourceEntryName(id), view.isShown && view.height > 0 && at[0] >= 0 && at[1] >= 0 &&
                at[0] + view.width <= window.width && at[1] + view.height <= window.height)
        }
    }

    /** Drags the left handle right by the given share of the thumbnails' width, touching the window where it shows. */
    private fun dragLeftHandle(activity: VideoEditionActivity, share: Double) {
        val ball = activity.findViewById<View>(R.id.video_edition_layout_fragment_selection_left_ball)
        // The drag distance is a share of the selection strip's width, not of the handle's; with a
        // 400 px strip, 0.25 moves 100 px.
        val selectionWidth = activity.findViewById<View>(R.id.video_edition_layout_fragment_selection).width
        val at = IntArray(2).also { ball.getLocationInWindow(it) }
        // The handle's centre, in window coordinates, is where the decor view is touched.
        val x = at[0] + ball.width / 2f
        val y = at[1] + ball.height / 2f
        val window = activity.window.decorView
        // All three events share one timestamp; the move and the up land at the same offset, so
        // the drag ends where it moved.
        val now = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + (selectionWidth * share).toFloat(), y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + (selectionWidth * share).toFloat(), y, 0))
    }

    /** A quarter dragged off a 20 s video leaves 14 s; "use video" trims it with FFmpeg and opens the muxer. */
    private fun dragAndTrim(activity: VideoEditionActivity, video: File) {
        val duration = activity.findViewById<TextView>(R.id.video_edition_video_duration_textview)
        dragLeftHandle(activity, 0.25)
        assertEquals("14 s", duration.text.toString())
        useVideo(activity)
        // The loading view must show as soon as use-video is tapped and be gone again once the
        // next activity has been started.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_edition_loadingView).visibility)
        var trimmed: Intent? = null
        // nextStartedActivity hands out each started intent only once, so the intent is kept in
        // trimmed for the checks below.
        Host.idleUntil { shadowOf(activity).nextStartedActivity?.also { trimmed = it } != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.video_edition_loadingView).visibility)
        // The trimmed file is named after the full source name, e.g.
        // VID_20261217_101010.mp4_trimmed.mp4.
        val trimmedPath = File(CameraHelper.getOutputDirectory(), video.name + "_trimmed.mp4").path
        Host.assertOpensMuxer(trimmed!!, trimmedPath, 90, true)
        // The output must last less than 17 s, shorter than the 20 s source.
        assertTrue(Host.durationSeconds(File(trimmedPath)) < 17.0)
    }

    private fun useVideo(activity: VideoEditionActivity) = activity.findViewById<View>(R.id.video_edition_use_video).performClick()

    @Test
    fun untouchedHandlesPassTheOriginalAndADraggedHandleTrimsWithFFmpeg() {
        val video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "VID_20261217_101010.mp4"), 20)
        // The 90 degrees given here are what assertOpensMuxer later expects in the intent.
        Host.describeVideo(video, 20000, rotation = 90)
        val activity = open(video)
        val duration = activity.findViewById<TextView>(R.id.video_edition_video_duration_textview)
        // A 20 s span lies between the 5 s and 60 s limits and shows seafoam blue; the 70 s test
        // expects coral.
        assertEquals(application.getColor(R.color.seafoam_blue), duration.currentTextColor)

        // With no handle moved, the original path is passed on with the flag false, and the intent
        // is read at once, with no wait.
        useVideo(activity)
        Host.assertOpensMuxer(shadowOf(activity).nextStartedActivity, video.path, 90, false)

        reportVideoSize(activity, 160, 120)
        assertControlsInsideWindow(activity)
        dragAndTrim(activity, video)
    }

    @Test
    fun aPortraitVideoKeepsEveryTrimControlOnScreen() {
        val video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "VID_20261217_121212.mp4"), 20)
        Host.describeVideo(video, 20000, rotation = 90)
        val activity = open(video)
        reportVideoSize(activity, 180, 320)
        // A 180 by 320 frame must give the surface view the full window height while every control
        // still fits inside the window.
        assertEquals(activity.window.decorView.height, activity.findViewById<View>(R.id.video_edition_surface_view).height)
        assertControlsInsideWindow(activity)
        dragAndTrim(activity, video)
    }

    @Test
    fun aTrimThatFFmpegCannotDoStaysOnTheTrimScreen() {
        // Sixteen bytes that are no video; the 20000 ms description still lets the screen open and
        // the drag ask for a trim.
        val video = File(CameraHelper.getOutputDirectory(), "broken.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(16)) }
        Host.describeVideo(video, 20000)
        val activity = open(video)
        dragLeftHandle(activity, 0.25)
        useVideo(activity)
        // Waits for the loading view to hide after the failed trim, then idles once more so a
        // start posted after that would be seen.
        Host.idleUntil { activity.findViewById<View>(R.id.video_edition_loadingView).visibility == View.GONE }
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun playTappedBeforeTheTextureExistsWorksOnceItDoes() {
        val video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "VID_20261217_131313.mp4"), 10)
        Host.describeVideo(video, 10000)
        // The first tap happens before the texture exists and the second after it; the player must
        // then be playing.
        val activity = open(video) { it.findViewById<View>(R.id.video_edition_play_button).performClick() }
        activity.findViewById<View>(R.id.video_edition_play_button).performClick()
        assertTrue(ReflectionHelpers.getField<MediaPlayer>(activity, "mMediaPlayer").isPlaying)
    }

    @Test
    fun spanOverSixtyOrUnderFiveSecondsShowsItsToastAndStays() {
        val video = File(CameraHelper.getOutputDirectory(), "long.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(16)) }
        // 70000 ms is over the 60 s limit, so the label starts coral.
        Host.describeVideo(video, 70000)
        val activity = open(video)
        assertEquals(application.getColor(R.color.coral),
            activity.findViewById<TextView>(R.id.video_edition_video_duration_textview).currentTextColor)

        useVideo(activity)
        assertEquals(application.getString(R.string.video_must_be_under, 60), ShadowToast.getTextOfLatestToast())
        // Dragging the left handle across 95% of the strip leaves a span under the 5 s minimum.
        dragLeftHandle(activity, 0.95)
        useVideo(activity)
        assertEquals(application.getString(R.string.video_must_be_above, 5), ShadowToast.getTextOfLatestToast())
        // Neither refused tap may have started another activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
