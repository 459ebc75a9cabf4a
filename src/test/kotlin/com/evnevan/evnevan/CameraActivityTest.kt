/*
 * Drives CameraActivity under Robolectric through recording with its one-minute countdown, the
 * five-second minimum, pause and back handling, permissions, camera switching and routing of
 * picked videos. Each test launches through launch, which installs a back camera and usually
 * grants permissions first. Time moves by idling the main looper, so each countdown value follows
 * from the seconds idled. Results are read from views, the latest dialog or toast, and the intents
 * the activity started.
 */
package com.evnevan.evnevan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.evnevan.evnevan.modules.main.CameraActivity
import com.evnevan.evnevan.modules.main.CameraHelper
import com.evnevan.evnevan.modules.main.CircleProgressBar
import com.evnevan.evnevan.modules.main.VideoEditionActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The camera screen: record, toggle and pick. */
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * The camera is installed before building, because the activity opens one during setup; grant
     * = false leaves the permissions for the activity to request.
     */
    private fun launch(grant: Boolean = true): ActivityController<CameraActivity> {
        Host.installCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        if (grant) Host.grantCameraPermissions()
        return Robolectric.buildActivity(CameraActivity::class.java).setup()
    }

    private fun Activity.button(id: Int) = findViewById<ImageButton>(id)

    /**
     * Waits for the progress ring to become visible, which these tests take as recording having
     * started.
     */
    private fun startRecording(activity: Activity) {
        activity.button(R.id.camera_button_capture).performClick()
        Host.idleUntil { activity.findViewById<View>(R.id.camera_recording_progress_bar).visibility == View.VISIBLE }
    }

    /**
     * Title of the most recent alert dialog, as plain text.
     */
    private fun lastAlertTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun recordingOverFiveSecondsCountsDownAndOpensTheTrimScreenWithTheFile() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // half an hour off the hour
        try {
            recordAndOpenTheTrimScreen()
        } finally {
            // Restored in finally, so other tests keep the default zone even if recording fails.
            TimeZone.setDefault(zone)
        }
    }

    private fun recordAndOpenTheTrimScreen() {
        val activity = launch().get()
        val time = activity.findViewById<TextView>(R.id.camera_time_title_textview)
        // Before any recording the countdown shows the full minute.
        assertEquals("1:00", time.text.toString())

        startRecording(activity)
        val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting a recording switches the ringer to silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // Six seconds into the minute, 60 − 6 = 54 seconds remain, shown as 0:54.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals("0:54", time.text.toString())
        assertEquals(Color.WHITE, time.currentTextColor)
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS)
        // After 6 + 50 = 56 s, 60 − 56 = 4 s remain, and by then the text has turned coral.
        assertEquals("0:04", time.text.toString())
        assertEquals(application.getColor(R.color.coral), time.currentTextColor)
        // 56 of 60 seconds is about 93 percent, so the ring is past 90.
        assertTrue(activity.findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).progress > 90f)

        // A second tap stops the recording; at 56 s it is past the five-second minimum, so the
        // trim screen opens.
        activity.button(R.id.camera_button_capture).performClick()
        val trim = shadowOf(activity).nextStartedActivity
        assertEquals(VideoEditionActivity::class.java.name, trim.component!!.className)
        // For a recording, the URI extra holds a plain file path in the output directory, which is
        // why it goes straight to File.
        val recorded = File(trim.getStringExtra("URI")!!)
        assertEquals(CameraHelper.getOutputDirectory(), recorded.parentFile)
        // The name has CameraHelper's shape, VID_ then eight date digits, an underscore and six
        // time digits; the zone change checks it still does.
        assertTrue(recorded.name.matches(Regex("VID_\\d{8}_\\d{6}\\.mp4")))
    }

    @Test
    fun stopBeforeFiveSecondsWarnsAndPausingCancels() {
        val controller = launch()
        val activity = controller.get()
        startRecording(activity)
        // Three seconds is under the five-second minimum, so stopping shows the too-short dialog
        // instead of moving on.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        activity.button(R.id.camera_button_capture).performClick()
        assertEquals(application.getString(R.string.video_too_short_title), lastAlertTitle())
        // Dismissed by hand, so the final isShowing check expects no newer dialog left showing
        // after the pause.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        startRecording(activity)
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        // Pausing at 8 s, though past the minimum, cancels the recording: no screen is started and
        // the ring is hidden again.
        controller.pause()
        assertNull(shadowOf(activity).nextStartedActivity)
        // INVISIBLE rather than GONE, so the ring keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.camera_recording_progress_bar).visibility)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun backWhileRecordingLeavesOnlyOnASecondPressWithinTwoSeconds() {
        val activity = launch().get()
        startRecording(activity)
        // While recording, the first back press only warns with a toast.
        activity.onBackPressed()
        assertEquals(application.getString(R.string.doubleBackPressAlert), ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the screen reads the wall clock
        // More than two seconds later, the press counts as a first one again and warns again,
        // making two toasts.
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        // Straight after, this is a second press within two seconds, so no third toast appears.
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun withoutGrantsPermissionsAreAskedAndCaptureOpensThePolicySetting() {
        // Without grants, the activity asks at launch, with the camera permission first.
        val activity = launch(grant = false).get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        activity.button(R.id.camera_button_capture).performClick()
        // With permissions now granted, capture opens the notification policy access setting for a
        // result instead of recording.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        val granted = PackageManager.PERMISSION_GRANTED
        // A single denial among the four results, here the third, is enough for the activity to
        // finish.
        activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf(granted, granted, PackageManager.PERMISSION_DENIED, granted))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toggleOpensTheOtherCameraOrWarnsWhenItIsMissing() {
        val activity = launch().get()
        // At launch the back camera, id 0, is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        activity.button(R.id.camera_button_toggle).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // With only a back camera, toggling reports that no front camera is available.
        assertEquals(application.getString(R.string.camera_no_front_camera_available),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // After a front camera is added, two toggles leave camera 1 as the last one opened.
        Host.installCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        activity.button(R.id.camera_button_toggle).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        activity.button(R.id.camera_button_toggle).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun pickedVideoIsRoutedByItsLength() {
        val activity = launch().get()
        // Writes a 16-byte file and registers duration and rotation metadata for its URI; a null
        // argument leaves that key unset.
        fun pickedVideo(name: String, durationMillis: Long?, rotation: String? = "90"): Uri {
            val file = File(application.cacheDir, name).apply { writeBytes(ByteArray(16)) }
            val uri = Uri.fromFile(file)
            val source = DataSource.toDataSource(application, uri)
            durationMillis?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString()) }
            rotation?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, it) }
            return uri
        }
        fun pick(uri: Uri) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            activity.button(R.id.camera_button_pick_video).performClick()
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            // Returns the file as the chooser's result, as if the user had picked it.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        // 4 s is under the five-second minimum, so the too-short dialog appears.
        pick(pickedVideo("short.mp4", 4000))
        assertEquals(application.getString(R.string.video_too_short_title), lastAlertTitle())

        val middle = pickedVideo("middle.mp4", 30000)
        pick(middle)
        // 30 s is within the one-minute limit, so the video goes straight to the muxer with its
        // rotation of 90.
        Host.assertOpensMuxer(shadowOf(activity).nextStartedActivity, middle.path, 90, false)

        val long = pickedVideo("long.mp4", 75000)
        // 75 s is over a minute, so the trim screen opens with the URI passed as a string.
        pick(long)
        val trim = shadowOf(activity).nextStartedActivity
        assertEquals(VideoEditionActivity::class.java.name, trim.component!!.className)
        assertEquals(long.toString(), trim.getStringExtra("URI"))

        val upright = pickedVideo("upright.mp4", 30000, rotation = null)
        pick(upright)
        // A video with no rotation metadata is passed on with rotation 0.
        Host.assertOpensMuxer(shadowOf(activity).nextStartedActivity, upright.path, 0, false)

        // A file that doesn't exist gives the not-retrieved toast.
        pick(Uri.fromFile(File(application.cacheDir, "missing.mp4")))
        assertEquals(application.getString(R.string.video_not_retrieved), ShadowToast.getTextOfLatestToast())
        pick(pickedVideo("undated.mp4", null))
        // A file with no duration fails the same way; a count of two shows each failure gave
        // exactly one toast.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(application.getString(R.string.video_not_retrieved), ShadowToast.getTextOfLatestToast())
    }
}
