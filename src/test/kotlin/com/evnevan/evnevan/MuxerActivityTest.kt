package com.evnevan.evnevan

import android.content.DialogInterface
import android.media.MediaFormat
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.evnevan.backend.BackendStub
import com.evnevan.evnevan.modules.main.CameraActivity
import com.evnevan.evnevan.modules.main.CameraHelper
import com.evnevan.evnevan.modules.muxer.MuxerActivity
import com.evnevan.evnevan.modules.share.ShareActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/** The muxer screen: catalogue, song, preview, export, leave. */
@RunWith(RobolectricTestRunner::class)
class MuxerActivityTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    private lateinit var video: File
    private lateinit var activity: MuxerActivity
    /**
     * Set by open; tests that call open twice replace it, and the later checks use the second
     * activity.
     */
    private lateinit var controller: ActivityController<MuxerActivity>

    /**
     * A stub per test lets a test stop it mid-way to mimic an outage without touching other tests.
     */
    @Before
    fun startBackend() {
        backend = Host.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * These are getters, not stored values, because open reassigns activity and each read must
     * look at the current one.
     */
    private val categories get() = activity.findViewById<RecyclerView>(R.id.categoryRecyclerView)
    private val songs get() = activity.findViewById<RecyclerView>(R.id.musicRecyclerView)

    /**
     * Only holders the list has laid out are found. For a position that is not laid out, the !!
     * fails the test.
     */
    private fun cell(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Reads the title of every adapter position, so it only works while every row is laid out. The
     * back cell in the song list reads as an empty string.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        cell(list, it).findViewById<TextView>(R.id.titleTextView).text.toString()
    }

    /**
     * Advances the main looper three seconds so posted animations and delayed hides complete.
     */
    private fun idleAnimations() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

    /** Opened as the trim screen opens it, the device giving the video's details and its surface. */
    private fun open(withAudio: Boolean = true) {
        video = Host.makeVideo(File(CameraHelper.getOutputDirectory(), "VID_20261217_101010.mp4"), 12, withAudio)
        Host.describeVideo(video, 12000)
        Host.grantCameraPermissions()
        controller = Robolectric.buildActivity(MuxerActivity::class.java,
            MuxerActivity.createIntent(application, video.path, 0, true)).setup()
        activity = controller.get()
        // The Robolectric SurfaceView has no real surface. Firing surfaceCreated on the fake
        // holder's callbacks runs the activity's surface work as a device would.
        val surface = shadowOf(activity.findViewById<SurfaceView>(R.id.videoView)).fakeSurfaceHolder
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        // The catalogue arrives from the stub off the main thread, so the test waits until a
        // category row exists.
        Host.idleUntil { categories.childCount > 0 }
        idleAnimations()
    }

    private fun pickCategory(position: Int) {
        cell(categories, position).performClick()
        // The song list becomes visible once the category is taken; idling afterwards finishes its
        // transition.
        Host.idleUntil { songs.visibility == View.VISIBLE }
        idleAnimations()
    }

    private fun tapBackCell() {
        // Position 0 of the song list is the back cell, which returns to the categories.
        cell(songs, 0).performClick()
        Host.idleUntil { categories.visibility == View.VISIBLE }
        idleAnimations()
    }

    /** Selects the centred song; its file downloads and, as on a device, its player reports ready. */
    private fun selectCentredSong() {
        // Position 1 is the first real song, just after the back cell.
        cell(songs, 1).performClick()
        // The player exists only once the download ends. The prepared callback is then invoked by
        // hand, standing in for the device finishing preparation.
        Host.idleUntil { activity.musicMediaPlayer != null }
        idleAnimations()
        shadowOf(activity.musicMediaPlayer).invokePreparedListener()
    }

    @Test
    fun catalogueShowsCategoriesInOrderThenTheirSongsAfterTheBackCell() {
        open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.hintTextView).visibility)
        // Categories keep the order the stub serves, and all three cells must be visible.
        assertEquals(listOf("Chill", "Party", "Epic"), titles(categories))
        assertTrue((0..2).all { cell(categories, it).visibility == View.VISIBLE })

        pickCategory(0)
        assertEquals(View.INVISIBLE, categories.visibility)
        // The back cell comes first, then the Chill songs. Picking a category also starts a
        // preview of its first song, streamed from the stub's files path.
        assertEquals(listOf("", "Lazy Sunday", "Dance Floor", "Sunset Drive"), titles(songs))
        val lazyStream = DataSource.toDataSource(backend.url() + "files/song-lazy")
        Host.idleUntil { activity.musicMediaPlayer?.isPlaying == true }
        assertEquals(lazyStream, shadowOf(activity.musicMediaPlayer).dataSource)

        tapBackCell()
        // Going back and picking the same category again restarts the same stream.
        assertEquals(listOf("Chill", "Party", "Epic"), titles(categories))
        pickCategory(0)
        Host.idleUntil { activity.musicMediaPlayer?.isPlaying == true }
        assertEquals(lazyStream, shadowOf(activity.musicMediaPlayer).dataSource)
        tapBackCell()
        pickCategory(1)
        // Party lists only Dance Floor, which also appears under Chill, so one song can sit in
        // several categories.
        assertEquals(listOf("", "Dance Floor"), titles(songs))

        var reloaded = false
        // Calls the presenter directly with true as the second argument and waits for the
        // callback. Afterwards musicTracks still holds the three categories in order.
        activity.presenter.retrieveCategories(Runnable { reloaded = true }, true)
        Host.idleUntil { reloaded }
        assertEquals(listOf("Chill", "Party", "Epic"), activity.presenter.musicTracks.map { it.title })
    }

    @Test
    fun aStoredSongsPreviewStaysStoppedWhenFinishRewindsIt() {
        // A 16-byte file is placed at the path where a downloaded song is stored, so Lazy Sunday
        // counts as already stored.
        File(application.filesDir, "EvneVan/song-lazy").apply { parentFile.mkdirs(); writeBytes(ByteArray(16)) }
        // With a silent recording the export ends in a toast, and the preview must then not be
        // playing.
        open(withAudio = false)
        pickCategory(0)
        Host.idleUntil { activity.musicMediaPlayer?.isPlaying == true }
        activity.findViewById<View>(R.id.toolbarActionButton).performClick()
        Host.idleUntil(60000) { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(activity.musicMediaPlayer!!.isPlaying)
    }

    @Test
    fun catalogueUsesTheCachedSongsWhenTheServiceIsDown() {
        open()
        // The first open fills the cache. With the stub stopped, the second open must list the
        // same categories, and Epic must still show Hero Rising.
        backend.stop()
        open()
        assertEquals(listOf("Chill", "Party", "Epic"), titles(categories))
        pickCategory(2)
        assertEquals(listOf("", "Hero Rising"), titles(songs))
    }

    @Test
    fun selectingTheCentredSongDownloadsItAndSetsItsPlayer() {
        open()
        pickCategory(0)
        selectCentredSong()
        val stored = File(application.filesDir, "EvneVan/song-lazy")
        // More than 1000 bytes shows that real content came from the stub, not an empty file.
        assertTrue(stored.length() > 1000)
        // The player now reads the stored file through a Uri instead of the stub's stream URL.
        assertEquals(DataSource.toDataSource(application, android.net.Uri.parse(stored.path)), shadowOf(activity.musicMediaPlayer).dataSource)
        // The download icon is hidden on the stored song and still shown on the next song, which
        // is not yet stored.
        assertEquals(View.INVISIBLE, cell(songs, 1).findViewById<View>(R.id.downloadImageView).visibility)
        assertEquals(View.VISIBLE, cell(songs, 2).findViewById<View>(R.id.downloadImageView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.musicTracksButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.hintTextView).visibility)
    }

    @Test
    fun failedDownloadShowsTheAlert() {
        open()
        pickCategory(0)
        // The list is already loaded, so stopping the stub makes only the song download fail.
        backend.stop()
        cell(songs, 1).performClick()
        val error = application.getString(R.string.muxer_download_music_track_error)
        Host.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == error }
        // A failed download leaves no music player behind.
        assertNull(activity.musicMediaPlayer)
    }

    @Test
    fun playStartsVideoAndMusicASwipeCrossfadesAndTheEndBringsTheControlsBack() {
        open()
        pickCategory(0)
        selectCentredSong()
        // EMULATE makes the shadow player act like the real state machine, so calls made in a
        // wrong state behave as on a device instead of passing silently.
        shadowOf(activity.musicMediaPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        val play = activity.findViewById<View>(R.id.playPauseButton)
        play.performClick()
        assertTrue(activity.videoMediaPlayer!!.isPlaying && activity.musicMediaPlayer!!.isPlaying)
        play.performClick()
        assertFalse(activity.videoMediaPlayer!!.isPlaying || activity.musicMediaPlayer!!.isPlaying)
        // After pause and resume, one tap must still start both players together.
        controller.pause().resume()
        play.performClick()
        assertTrue(activity.videoMediaPlayer!!.isPlaying && activity.musicMediaPlayer!!.isPlaying)
        play.performClick()

        val volume = activity.findViewById<View>(R.id.volumeView)
        val now = SystemClock.uptimeMillis()
        // A horizontal swipe of 50 px, from x=100 to x=150, on the volume view. All three events
        // share one timestamp.
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150f, 300f, 0))
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150f, 300f, 0))
        // After the swipe the bar reads 70; at that value the video plays at 0.6 and the music at
        // full volume.
        assertEquals(70, activity.findViewById<SeekBar>(R.id.volumeSeekBar).progress)
        assertEquals(0.6f, shadowOf(activity.videoMediaPlayer).leftVolume, 0.001f)
        assertEquals(1f, shadowOf(activity.musicMediaPlayer).leftVolume, 0.001f)
        assertEquals(View.VISIBLE, play.visibility)
        // The play button stays visible after the swipe and hides after three idle seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, play.visibility)

        play.performClick()
        // Completing the video brings back the thumbnail and the play button and stops the music.
        shadowOf(activity.videoMediaPlayer).invokeCompletionListener()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.thumbnailImageView).visibility)
        assertEquals(View.VISIBLE, play.visibility)
        assertFalse(activity.musicMediaPlayer!!.isPlaying)
    }

    /** What the device's extractor reads from the recording and from the mixed audio. */
    private fun describeTracks(videoSampleSize: Int = 2048) {
        // Registers one video track for the recording and one AAC track for the mixed audio file.
        // Each has a single sample filled with one constant byte, and the default video sample is
        // 2048 bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 160, 120), ByteArray(videoSampleSize) { 1 })
        // The path must equal the one the muxer opens, or the extractor finds no tracks.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(CameraHelper.getOutputDirectory(), "mixed_audio.m4a").path + ""),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1), ByteArray(1024) { 2 })
    }

    @Test
    fun finishMixesWithFFmpegMuxesAndOpensTheShareScreenWithBackBlockedMeanwhile() {
        open()
        pickCategory(0)
        selectCentredSong()
        describeTracks()
        activity.findViewById<View>(R.id.toolbarActionButton).performClick()
        // While the progress layout shows, back is ignored, so the song list button stays visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBarMuxerLayout).visibility)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.musicTracksButton).visibility)

        // Waits up to 60 s, because the real ffmpeg mix runs before muxing.
        Host.idleUntil(60000) { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        val finalVideo = File(share.getStringExtra(ShareActivity.KEY_VIDEO_FILE_PATH)!!)
        assertEquals(CameraHelper.getOutputDirectory(), finalVideo.parentFile)
        // The output goes in the camera output directory and is named with eight digits, an
        // underscore, six digits and .mp4. It must not be empty.
        assertTrue(finalVideo.name.matches(Regex("\\d{8}_\\d{6}\\.mp4")) && finalVideo.length() > 0)
        assertEquals("Chill", share.getStringExtra(ShareActivity.KEY_CATEGORY_NAME))
        assertEquals("Lazy Sunday", share.getStringExtra(ShareActivity.KEY_SONG_NAME))
        // Both the intermediate mixed audio and the original recording are deleted once the share
        // screen opens.
        assertFalse(File(CameraHelper.getOutputDirectory(), "mixed_audio.m4a").exists())
        assertFalse(video.exists())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBarMuxerLayout).visibility)
    }

    @Test
    fun aVideoSampleTooLargeForTheBufferIsAMixerErrorNotAShare() {
        open()
        pickCategory(0)
        selectCentredSong()
        // A single 2 MiB video sample: this export must end in a toast that starts with "Mixer
        // Error", and no share screen opens.
        describeTracks(2 * 1024 * 1024)
        activity.findViewById<View>(R.id.toolbarActionButton).performClick()
        Host.idleUntil(60000) { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mixer Error"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun ffmpegFailureShowsTheErrorAndEndsTheExport() {
        // The silent recording is what makes the ffmpeg step fail in this test.
        open(withAudio = false)
        pickCategory(0)
        selectCentredSong()
        activity.findViewById<View>(R.id.toolbarActionButton).performClick()
        Host.idleUntil(60000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(application.getString(R.string.muxer_operation_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBarMuxerLayout).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
        // After the failure, back is no longer blocked, and it hides the song list button.
        activity.onBackPressed()
        idleAnimations()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.musicTracksButton).visibility)
    }

    private fun answerDialog(button: Int) {
        // Clicks a button on the latest dialog and runs the work that the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun backShowsTheListThenOffersDiscardStoreOrCancel() {
        open()
        pickCategory(0)
        selectCentredSong()
        // The first back only hides the song list; only a later back shows the dialog.
        activity.onBackPressed()
        idleAnimations()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.musicTracksButton).visibility)

        activity.onBackPressed()
        // Neutral cancels, so nothing is started.
        answerDialog(DialogInterface.BUTTON_NEUTRAL)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onBackPressed()
        // Negative keeps the recording, hands its path to the media scanner and opens the camera.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.path))
        assertTrue(video.exists())
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onBackPressed()
        // Positive deletes the recording and opens the camera as well.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(video.exists())
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    }
}
