package com.evnevan.evnevan

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import com.evnevan.backend.BackendStub
import com.evnevan.evnevan.interactors.api.APIInteractor
import com.evnevan.evnevan.modules.muxer.MuxerActivity
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * What a device and its user supply under Robolectric: the backend, cameras, grants.
 */
object Host {

    /**
     * Starts the stub on the catalogue file and stores its URL under APIInteractor's property key,
     * so requests built from that property reach the stub. The caller owns the returned stub and
     * must stop it.
     */
    fun startBackend(): BackendStub {
        val backend = BackendStub.start(0, File("stubs/backend/catalogue.json"))
        System.setProperty(APIInteractor.API_URL_PROPERTY, backend.url())
        return backend
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    fun idleUntil(timeoutMillis: Long = 20000, condition: () -> Boolean) {
        // The deadline is fixed once. Each pass checks it before idling, so a condition that never
        // holds fails with "timed out" instead of hanging. The 10 ms sleep lets background threads
        // post their results, so the 20000 ms default allows at most about 2000 passes.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun installCamera(cameraId: Int, facing: Int) {
        // Gives the shadow camera this facing and an orientation of 90. A camcorder profile is
        // registered for the same id, so code asking for either finds an answer.
        ShadowCamera.addCameraInfo(cameraId, Camera.CameraInfo().apply {
            this.facing = facing
            orientation = 90
        })
        ShadowCamcorderProfile.addProfile(cameraId, 1,
            ShadowCamcorderProfile.createProfile(60, 2, 2, 4000000, 30, 1280, 720, 2, 3, 96000, 44100, 1))
    }

    /** Normal permissions are granted at install. */
    fun grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }

    fun grantCameraPermissions() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Notification policy access is a NotificationManager flag rather than a permission, so it
        // is granted separately.
        shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .setNotificationPolicyAccessGranted(true)
    }

    /** A real video made by ffmpeg: a test picture, and a tone unless silent. */
    fun makeVideo(file: File, seconds: Int, withAudio: Boolean = true): File {
        file.parentFile.mkdirs()
        // lavfi generates the sources rather than reading files. When silent, no second input is
        // added, so the output has a video stream only.
        val audio = if (withAudio) listOf("-f", "lavfi", "-i", "sine=frequency=220:duration=$seconds") else emptyList()
        // Both inputs last `seconds`, and -shortest ends the file at the shorter one. For example,
        // 12 gives a file of about 12 seconds.
        ffmpeg(listOf("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=$seconds") + audio +
            listOf("-c:v", "mpeg4", "-c:a", "aac", "-shortest", file.path))
        return file
    }

    fun ffmpeg(arguments: List<String>) {
        // -nostdin keeps ffmpeg from waiting on input, -y overwrites an existing output, and
        // stderr is merged into stdout so that one stream holds all messages.
        val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-loglevel", "error", "-y") + arguments).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the process.
        // The text becomes the failure message when the exit code is nonzero.
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { output }
    }

    fun durationSeconds(file: File): Double {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
        // ffprobe prints only the format duration as a bare number and a newline. trim strips the
        // newline before parsing.
        return process.inputStream.readBytes().decodeToString().trim().toDouble()
    }

    /** What the device's media framework would read from a video: its duration, rotation and frames. */
    fun describeVideo(file: File, durationMillis: Long, rotation: Int = 0) {
        val application = RuntimeEnvironment.getApplication()
        // The same details are registered under the plain path and under a Uri of that path, so a
        // lookup by either kind of source finds them.
        for (source in listOf(DataSource.toDataSource(file.path), DataSource.toDataSource(application, Uri.parse(file.path)))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation.toString())
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
        }
        // Every MediaPlayer source reports this duration. The second argument is the shadow's
        // preparation delay, here zero.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMillis.toInt(), 0) }
    }

    /** The intent opens the muxer on this file, with this rotation and created flag. */
    fun assertOpensMuxer(intent: Intent, path: String, rotation: Int, wasCreated: Boolean) {
        assertEquals(MuxerActivity::class.java.name, intent.component!!.className)
        assertEquals(path, intent.getStringExtra(MuxerActivity.KEY_VIDEO_FILE_PATH))
        // The defaults are chosen so that a missing extra fails: -1 matches no rotation passed
        // here, and the Boolean default is the opposite of the expected value.
        assertEquals(rotation, intent.getIntExtra(MuxerActivity.KEY_VIDEO_ORIENTATION_DEGREES, -1))
        assertEquals(wasCreated, intent.getBooleanExtra(MuxerActivity.KEY_VIDEO_WAS_CREATED, !wasCreated))
    }
}
