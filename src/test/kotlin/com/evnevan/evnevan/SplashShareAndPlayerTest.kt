/*
 * Robolectric tests of the splash, share and video player screens. launchApp resolves the
 * package's launch intent, checks that it names SplashActivity and starts it. openShare clears
 * FileProvider's cached roots and makes a 6-second video. It registers the video's details and a
 * first frame of the given size, opens ShareActivity with the extras the muxer passes and idles
 * two seconds. Tests check intents by reading the queue of the shadow activity that started them.
 */
package com.evnevan.evnevan

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import com.evnevan.evnevan.modules.main.CameraActivity
import com.evnevan.evnevan.modules.main.CameraHelper
import com.evnevan.evnevan.modules.share.ShareActivity
import com.evnevan.evnevan.modules.splash.SplashActivity
import com.evnevan.evnevan.modules.video.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

/** The splash, share and player screens. */
@RunWith(RobolectricTestRunner::class)
class SplashShareAndPlayerTest {

    private val application = RuntimeEnvironment.getApplication()

    private fun launchApp(): SplashActivity {
        Host.grantInstallPermissions()
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        // Fails when the manifest's launcher activity is not the splash.
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun splashOpensTheCameraAfterTwoSeconds() {
        val splash = launchApp()
        // 1900 ms in, nothing has started. The next 100 ms reach 2000 ms, and then the camera
        // opens.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val camera = shadowOf(splash).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        // The flags must be exactly NEW_TASK together with CLEAR_TASK, which clears the task,
        // splash included, when the camera starts.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.flags)
    }

    @Test
    fun splashNotResumedWhenTheTimeIsUpWaitsForResume() {
        Host.grantInstallPermissions()
        // The activity is created and started but never resumed. Three seconds pass with no start,
        // and only resume then opens the camera.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).create().start()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.resume()
        assertEquals(CameraActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    /** Opened as the muxer opens it; the device reads a first frame of the given size. */
    private fun openShare(frameWidth: Int = 160, frameHeight: Int = 120): ShareActivity {
        // FileProvider keeps its roots in a static cache, which Robolectric carries from test to test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "20261217_101010.mp4"), 6)
        Host.describeVideo(video, 6000)
        // Registers a time-0 frame of the given size under the plain path, replacing the 160x120
        // frame that describeVideo put there.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.path), 0,
            Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888))
        val activity = Robolectric.buildActivity(ShareActivity::class.java,
            ShareActivity.createIntent(application, video.path, "Chill", "Lazy Sunday")).setup().get()
        // Two idle seconds let the screen's posted work run before the test reads it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return activity
    }

    /**
     * Sends a real down and up at (5, 5) instead of performClick, so the view's touch handling
     * runs. The idle then lets posted work finish.
     */
    private fun tap(activity: Activity, id: Int) {
        val button = activity.findViewById<View>(id)
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun shareSendsTheVideoToInstalledAppsOrTheirStorePage() {
        val facebook = ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity")
        shadowOf(application.packageManager).addActivityIfNotPresent(facebook)
        shadowOf(application.packageManager).addIntentFilterForActivity(facebook,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("video/*") })
        val activity = openShare()
        assertEquals(application.getString(R.string.close), activity.findViewById<Button>(R.id.closeButton).text.toString())

        tap(activity, R.id.facebookButton)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.facebook.katana", sent.`package`)
        // The video is shared through the app's FileProvider authority under its videos root, with
        // the read grant flag set.
        assertEquals(Uri.parse("content://com.evnevan.evnevan.utils.EvneVanFileProvider/videos/20261217_101010.mp4"),
            sent.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // No handler is registered for this target, so the tap opens its store page with
        // ACTION_VIEW instead.
        tap(activity, R.id.whatsAppButton)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", store.dataString)

        tap(activity, R.id.otherButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The generic button wraps the same ACTION_SEND in a chooser.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        activity.findViewById<View>(R.id.videoButton).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        // The player gets the raw file path under the extra key video_file_path.
        assertEquals(File(CameraHelper.getOutputDirectory(), "20261217_101010.mp4").path, player.getStringExtra("video_file_path"))
    }

    @Test
    fun thumbnailPictureHasTheFirstFrameAspect() {
        // Checks a landscape frame and a portrait frame. The image's content box, padding
        // excluded, must keep the frame's aspect to within one pixel. For example, 640x360 with a
        // content height of 180 expects a width of 320.
        for ((frameWidth, frameHeight) in listOf(640 to 360, 360 to 640)) {
            val thumbnail = openShare(frameWidth, frameHeight).findViewById<ImageView>(R.id.videoImageView)
            val pictureWidth = thumbnail.width - thumbnail.paddingLeft - thumbnail.paddingRight
            val pictureHeight = thumbnail.height - thumbnail.paddingTop - thumbnail.paddingBottom
            assertEquals(pictureHeight * frameWidth / frameHeight.toDouble(), pictureWidth.toDouble(), 1.0)
        }
    }

    @Test
    fun closeAsksWithWordsThatFollowSharingAndThenOpensTheCamera() {
        val activity = openShare()
        activity.findViewById<View>(R.id.closeButton).performClick()
        // Before any share, close asks with the no-sharing wording. Dismissing the dialog leaves
        // the screen open for the rest of the test.
        assertEquals(application.getString(R.string.ask_finish_no_sharing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        tap(activity, R.id.otherButton)
        // After a share tap the button reads finish, and back asks with the finish wording.
        // Confirming opens the camera.
        assertEquals(application.getString(R.string.finish), activity.findViewById<Button>(R.id.closeButton).text.toString())
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(application.getString(R.string.ask_finish), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rateDialogShowsOnTheShareScreenOnceThreeLaunchesAreCounted() {
        launchApp()
        openShare()
        // One launch does not bring up the rate dialog. After three counted launches, opening the
        // share screen shows it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        launchApp()
        launchApp()
        openShare()
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun playerPlaysTheGivenFileOrShowsTheError() {
        val path = File(CameraHelper.getOutputDirectory(), "20261217_101010.mp4").path
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            VideoPlayerActivity.createIntent(application, path)).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoPlayerView))
        // The shadow VideoView records the given path and the START state.
        assertEquals(path, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Opened without a path extra, the player shows the invalid video file toast.
        Robolectric.buildActivity(VideoPlayerActivity::class.java).setup()
        assertEquals(application.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
    }
}
