/*
 * Lets the user pick a segment of the video whose URI arrives in the launching intent, then either
 * hands the original file on or cuts the segment with FFmpeg first. The video plays on a
 * TextureView. A MediaPlayer is built lazily once the surface exists and is released on pause or
 * before trimming. The first player preparation also starts a one-shot background task. That task
 * reads the duration and rotation and loads eight thumbnails into the strip. Two draggable handles
 * change their own layout widths, and those widths are turned into millisecond offsets against the
 * duration the task stored. The trim length, the end point and the use-button decision all come
 * from those offsets.
 */
package com.evnevan.evnevan.modules.main

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import com.evnevan.evnevan.common.Navigator
import com.evnevan.evnevan.common.utils.EvneVanFileProvider
import com.evnevan.evnevan.common.views.LoadingView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import nucleus.factory.RequiresPresenter

/**
 * The activity listens to its own TextureView and MediaPlayer events. This lets it build the
 * player only after the surface texture exists, loop playback on completion and resize the view to
 * the video's aspect ratio.
 */
@RequiresPresenter(VideoEditionPresenter::class)
class VideoEditionActivity : BaseActivity<VideoEditionPresenter>(), TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_video_edition
    }

    /**
     * initializeVideoTrimValues runs here, before any drag, so the handles' declared widths become
     * the zero baseline that every position calculation subtracts.
     */
    override fun setUpViews(savedInstanceState: Bundle?) {
        findViewById<TextureView>(R.id.video_edition_surface_view).surfaceTextureListener = this@VideoEditionActivity

        findViewById<ImageButton>(R.id.video_edition_play_button).setOnClickListener{
            playVideo()
        }

        findViewById<TextView>(R.id.video_edition_cancel).setOnClickListener{
            onBackPressed()
        }

        findViewById<ImageView>(R.id.video_edition_layout_fragment_selection_left_ball).setOnTouchListener(onVideoFragmentSelectionTouchListener(true))
        findViewById<ImageView>(R.id.video_edition_layout_fragment_selection_right_ball).setOnTouchListener(onVideoFragmentSelectionTouchListener(false))

        findViewById<TextView>(R.id.video_edition_use_video).setOnClickListener(onUseVideoClickListener())

        findViewById<TextureView>(R.id.video_edition_surface_view).setOnClickListener {
            pauseOrResumeVideo()
        }

        initializeVideoTrimValues()
        setUpFonts()
    }

    /**
     * The checks run in order. A span of 60,001 ms or more is rejected, and 60,000 ms passes.
     * Anything under 5,000 ms is rejected, and so is an unknown duration, which counts as 0 ms. A
     * handle moved off its baseline leads to trimming; otherwise the untouched file is used.
     */
    private fun onUseVideoClickListener(): View.OnClickListener? {
        return View.OnClickListener {
            val durationMilliseconds = getTrimDurationInMilliseconds()
            when {
                durationMilliseconds >= TimeUnit.SECONDS.toMillis(MAX_VIDEO_TRIM_SECONDS.toLong()) + 1 -> Toast.makeText(this, getString(R.string.video_must_be_under, MAX_VIDEO_TRIM_SECONDS), Toast.LENGTH_SHORT).show()
                durationMilliseconds < TimeUnit.SECONDS.toMillis(MIN_VIDEO_TRIM_SECONDS.toLong()) -> Toast.makeText(this, getString(R.string.video_must_be_above, MIN_VIDEO_TRIM_SECONDS), Toast.LENGTH_SHORT).show()
                // The right handle is tested on its raw width rather than through
                // getVideoPositionRight, because that method clamps to one pixel and would never
                // return zero.
                getVideoPositionLeft() != 0L || findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_right).layoutParams.width - rightControllerWidth != 0 -> trimVideo()
                else -> {
                    // The untouched file goes to the muxer with false as the last argument, while
                    // trimVideo passes its new output with true.
                    val videoPath = EvneVanFileProvider.getRealPathFromURI(this, currentUri!!)
                    Navigator.startMuxerActivity(this, videoPath, videoOrientationDegrees, false)
                }
            }
        }
    }

    /**
     * This does nothing while no player exists, that is, before the surface or a play tap has
     * prepared one, or after a release.
     */
    private fun pauseOrResumeVideo() {
        mMediaPlayer?.let{
            if (it.isPlaying) {
                countdownToStop?.cancel()
                it.pause()
                setPlayingVideoState(false)
            } else {
                it.start()
                setPlayingVideoState(true)
            }
        }
    }

    /**
     * It stops and releases the player and shows the play button again. MediaPlayer.stop throws on
     * a player in an invalid state, so failures are only printed.
     */
    private val mStopAction = Runnable {
        try {
            mMediaPlayer?.stop()
            releaseMediaPlayer()
            setPlayingVideoState(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This becomes true on the first touch of either handle, and from then on playVideo seeks to
     * the left position instead of resuming wherever the player is.
     */
    private var videoTrimmed = false
    /**
     * The baseline widths come from the layout; a handle's current width minus its baseline is its
     * offset in pixels.
     */
    private var rightControllerWidth = 0
    private var leftControllerWidth = 0
    /**
     * This is the offset between the touch x and the handle's width at ACTION_DOWN, so the width
     * follows the finger without jumping to the raw touch position.
     */
    private var xDelta: Int = 0
    /**
     * trimVideo sets this, and the background thumbnail loop checks it to skip the frames still to
     * load.
     */
    private var cancelMediaRetrieval = false

    /**
     * The uri of current video being trimmed
     */
    private var currentUri: Uri? = null
    /**
     * This is the rotation read from the metadata and passed to the muxer; it stays 0 if the
     * metadata task has not run yet.
     */
    private var videoOrientationDegrees = 0

    private var countdownToStop: CountDownTimer? = null

    /**
     * The duration in milliseconds of the original video
     */
    private var currentUriMilliseconds: Long? = null

    /**
     * A null player means the next play or preview must prepare a new one.
     */
    private var mMediaPlayer: MediaPlayer? = null
    private var mSurface: Surface? = null
    private var metadataRetrieved = false

    /**
     * This reads layoutParams.width, the widths declared in the layout, not measured widths, so it
     * works before the first layout pass.
     */
    private fun initializeVideoTrimValues() {
        leftControllerWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_left).layoutParams.width
        rightControllerWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_right).layoutParams.width
    }

    /**
     * The locals leftControllerWidth and rightControllerWidth shadow the fields and hold the
     * current widths, while this.* holds the baselines. A new width must exceed 80% of the left
     * baseline. The combined growth of both handles must also stay below the bar width. With
     * baselines of 40 px each and a 600 px bar, a left handle at 300 px allows the right to grow
     * only while 300 + r - 80 < 600, so r < 380.
     */
    private fun onVideoFragmentSelectionTouchListener(isLeftSelector: Boolean): View.OnTouchListener {
        return View.OnTouchListener { _, event ->
            val selectionWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection).width
            val leftControllerWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_left).layoutParams.width
            val rightControllerWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_right).layoutParams.width
            val fullControllerWidth = this.leftControllerWidth + this.rightControllerWidth
            val minControllerWidth = this.leftControllerWidth * 0.8
            val controller = findViewById<RelativeLayout>(if (isLeftSelector) R.id.video_edition_layout_fragment_selection_left else R.id.video_edition_layout_fragment_selection_right)
            val x = event.rawX.toInt()

            when (event.action and MotionEvent.ACTION_MASK) {

                MotionEvent.ACTION_DOWN -> {
                    videoTrimmed = true

                    val lParams = controller.layoutParams as RelativeLayout.LayoutParams
                    // The left handle widens as the finger moves right, so width = x - xDelta. The
                    // right handle widens as it moves left, so width = xDelta - x. For example, a
                    // right width of 40 touched at x = 500 gives xDelta 540, and moving to x = 450
                    // gives a width of 90.
                    xDelta = if (isLeftSelector) {
                        x - lParams.width
                    } else {
                        x + lParams.width
                    }
                }

                // A move that breaks either limit keeps the old width, but the duration text is
                // still refreshed.
                MotionEvent.ACTION_MOVE -> {
                    val layoutParams = controller.layoutParams as RelativeLayout.LayoutParams

                    if (isLeftSelector) {
                        val leftWidth = x - xDelta
                        if (leftWidth > minControllerWidth && rightControllerWidth + leftWidth - fullControllerWidth < selectionWidth) {
                            layoutParams.width = leftWidth
                        }
                    } else {
                        val rightWidth = xDelta - x
                        if (rightWidth > minControllerWidth && leftControllerWidth + rightWidth - fullControllerWidth < selectionWidth) {
                            layoutParams.width = rightWidth
                        }
                    }
                    controller.layoutParams = layoutParams
                    updateVideoTrimInfo()
                }
            }

            findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_left).invalidate()
            findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_right).invalidate()

            // Consuming every event, ACTION_DOWN included, keeps the following move events coming
            // to this handle.
            true
        }
    }

    /**
     * Returns the delta in milliseconds between the initial position and the final position of the segment trimmed for the trim video
     */
    private fun getTrimDurationInMilliseconds(): Long {
        // The result is 0 until the metadata task has stored the duration. With 30,000 ms, a left
        // offset of 3,000 ms and an untouched right handle (50 ms), it returns 26,950 ms.
        return if(currentUriMilliseconds == null)0 else currentUriMilliseconds!! - getVideoPositionLeft() - getVideoPositionRight()
    }

    /**
     * Returns the final position in milliseconds of the segment trimmed for the trim video
     */
    private fun getTrimEndPosition(): Long {
        // Because of the one-pixel clamp on the right, the end falls short of the real end by at
        // least one pixel's worth; in the example it is 30,000 - 50 = 29,950 ms.
        return if(currentUriMilliseconds == null)0 else currentUriMilliseconds!! - getVideoPositionRight()
    }

    /**
     * The pixel offset past the baseline, with negatives treated as 0, is scaled by duration / bar
     * width, and integer division drops the remainder. With 30,000 ms and a 600 px bar, a handle
     * 60 px past its baseline gives 30,000 * 60 / 600 = 3,000 ms.
     */
    private fun getVideoPositionLeft(): Long {
        val selectionWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection).width
        val controller = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_left)
        var controllerPosition = controller.layoutParams.width - leftControllerWidth
        if (controllerPosition < 0) controllerPosition = 0
        return if(currentUriMilliseconds == null)0 else currentUriMilliseconds!! * controllerPosition / selectionWidth
    }

    /**
     * With 30,000 ms of video on a 600 px bar, each pixel past the right baseline trims 30,000 /
     * 600 = 50 ms from the end.
     */
    private fun getVideoPositionRight(): Long {
        val selectionWidth = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection).width
        val controller = findViewById<RelativeLayout>(R.id.video_edition_layout_fragment_selection_right)
        var controllerPosition = controller.layoutParams.width - rightControllerWidth
        // An untouched (or narrower) right handle still counts as one pixel, so the end point sits
        // duration / selectionWidth before the real end (50 ms in the example above).
        if (controllerPosition <= 0) controllerPosition = 1
        return if(currentUriMilliseconds == null)0 else currentUriMilliseconds!! * controllerPosition / selectionWidth
    }

    /**
     * Seconds are truncated, not rounded, so 26,950 ms is shown as 26.
     */
    private fun updateVideoTrimInfo() {
        val durationMilliseconds = getTrimDurationInMilliseconds()
        findViewById<TextView>(R.id.video_edition_video_duration_textview).text = getString(R.string.video_edition_duration, TimeUnit.MILLISECONDS.toSeconds(durationMilliseconds))
        // The same limit as the use button: 60,000 ms is seafoam and 60,001 ms coral.
        findViewById<TextView>(R.id.video_edition_video_duration_textview).setTextColor(resources.getColor(if (durationMilliseconds <= TimeUnit.SECONDS.toMillis(MAX_VIDEO_TRIM_SECONDS.toLong())) R.color.seafoam_blue else R.color.coral))
    }

    private fun setUpFonts() {
        val amelia = Typeface.createFromAsset(assets, "fonts/Amelia-Rounded-Regular.otf")
        val ameliaBold = Typeface.createFromAsset(assets, "fonts/AmeliaRoundedUP-Bold.otf")

        findViewById<TextView>(R.id.video_edition_title_textview).typeface = amelia
        findViewById<TextView>(R.id.video_edition_video_duration_textview).typeface = amelia
        findViewById<TextView>(R.id.video_edition_use_video).typeface = ameliaBold
        findViewById<TextView>(R.id.video_edition_cancel).typeface = ameliaBold
    }

    /**
     * The player is prepared on first use. After a handle has been touched, playback starts from
     * the seek-complete callback, so it begins at the left position. That listener stays on this
     * player until it is released, so a later seek on it also calls start. Any exception releases
     * the player so the next tap builds a new one.
     */
    private fun playVideo() {


        try {

            if (currentUri != null) {
                if (mMediaPlayer == null) {
                    prepareMediaPlayer()
                }

                setPlayingVideoState(true)

                if (videoTrimmed) {
                    mMediaPlayer?.let{
                        it.setOnSeekCompleteListener {
                            mMediaPlayer?.start() }
                        it.seekTo(getVideoPositionLeft().toInt())
                    }
                } else {
                    mMediaPlayer?.start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            releaseMediaPlayer()
        }
    }

    private fun setPlayingVideoState(isPlaying: Boolean) {
        findViewById<ImageButton>(R.id.video_edition_play_button).visibility = if (isPlaying) View.INVISIBLE else View.VISIBLE
    }

    /**
     * This runs when the surface becomes available. It prepares the player and seeks to 0 without
     * starting playback.
     */
    private fun previewVideo() {
        try {
            if (mMediaPlayer == null) {
                prepareMediaPlayer()
            }
            mMediaPlayer?.seekTo(0)
        } catch (e: Exception) {
            e.printStackTrace()
            releaseMediaPlayer()
        }
    }

    /**
     * The TextureView's SurfaceTexture must already exist, because it is wrapped in a Surface for
     * output. prepare() is synchronous and runs on the calling thread. The metadata task is
     * launched only from here, after the first successful setup.
     */
    private fun prepareMediaPlayer() {
        mMediaPlayer = MediaPlayer()
        mMediaPlayer?.let {
            it.setAudioStreamType(AudioManager.STREAM_MUSIC)
            it.setDataSource(this, currentUri)
            val surface = findViewById<TextureView>(R.id.video_edition_surface_view).surfaceTexture
            mSurface = Surface(surface)
            it.setSurface(mSurface)
            it.prepare()
            it.setOnCompletionListener(this)
            it.setOnVideoSizeChangedListener(this)
        }

        // An AsyncTask can only run once; the player is prepared again after every release
        if (mediaRetrieverTask.status == AsyncTask.Status.PENDING) {
            mediaRetrieverTask.execute()
        }
    }

    /**
     * The weak reference keeps the background task from holding the activity alive after it
     * finishes.
     */
    private val mediaRetrieverTask = MediaRetrieverTask(WeakReference<VideoEditionActivity>(this))

    /**
     * This runs on the AsyncTask's background thread. It stores the duration and rotation in
     * fields and posts view changes through runOnUiThread. The trim text is recomputed there from
     * the stored duration.
     */
    private fun retrieveMediaMetadata() {
        if (!metadataRetrieved) {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(this, currentUri)
            videoOrientationDegrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val timeInMillisec = time.toLong()
            val formattedTime = getString(R.string.video_edition_duration, TimeUnit.MILLISECONDS.toSeconds(timeInMillisec))

            currentUriMilliseconds = timeInMillisec

            runOnUiThread {
                findViewById<TextView>(R.id.video_edition_video_duration_textview).text = formattedTime
                updateVideoTrimInfo()
            }

            // The eight thumbnails are spaced evenly from time 0. For 30,000 ms the interval is
            // 30,000,000 µs / 8 = 3,750,000 µs, giving frames at 0 s, 3.75 s, up to 26.25 s.
            // OPTION_CLOSEST asks for the nearest frame rather than the nearest sync frame.
            val imageViewIds = intArrayOf(R.id.video_edition_imageview_1, R.id.video_edition_imageview_2, R.id.video_edition_imageview_3, R.id.video_edition_imageview_4, R.id.video_edition_imageview_5, R.id.video_edition_imageview_6, R.id.video_edition_imageview_7, R.id.video_edition_imageview_8)
            // Frame times are in microseconds
            val interval = timeInMillisec * 1000 / imageViewIds.size
            var frameTimeUs: Long = 0

            for (i in imageViewIds.indices) {
                // Once cancelled, the remaining frames are skipped, but the retriever is still
                // released and the flag still set.
                if (!cancelMediaRetrieval) {
                    val imageView = findViewById<ImageView>(imageViewIds[i])
                    val bmFrame = retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    runOnUiThread { imageView.setImageBitmap(bmFrame) }
                    frameTimeUs += interval

                }
            }
            retriever.release()
            metadataRetrieved = true
        }
    }

    /**
     * Playback loops from the very start, not from the left handle's position.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.let {
            it.seekTo(0)
            it.start() }
    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
        setFitToFillAspectRatio(mp, width, height)
    }

    /**
     * A landscape video is scaled to the screen width, and a portrait or square one to the screen
     * height. For example, 1920x1080 on a 1080 px wide screen gives a height of 1080 * 1080 / 1920
     * = 607, and 1080x1920 on a 1920 px high screen gives a width of 1080.
     */
    private fun setFitToFillAspectRatio(mp: MediaPlayer?, videoWidth: Int, videoHeight: Int) {
        mp?.let{
            val screenWidth = windowManager.defaultDisplay.width
            val screenHeight = windowManager.defaultDisplay.height
            val lp = findViewById<TextureView>(R.id.video_edition_surface_view).layoutParams

            if (videoWidth > videoHeight) {
                lp?.height = screenWidth * videoHeight / videoWidth
                lp?.width = screenWidth
            } else {
                lp?.width = videoWidth * screenHeight / videoHeight
                lp?.height = screenHeight
            }
            findViewById<TextureView>(R.id.video_edition_surface_view).layoutParams = lp
        }
    }

    /**
     * The player needs this texture for output, so the first preview waits for this callback.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (currentUri != null) {
            previewVideo()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    /**
     * The FFmpeg arguments use -ss/-to to mark the span and -c copy to copy streams without
     * re-encoding. The stop action is posted to the main looper, so playback stops after this
     * click handler returns, while FFmpeg runs asynchronously. On success the muxer opens with the
     * new file and true as the last argument.
     */
    private fun trimVideo() {
        cancelMediaRetrieval = true
        val timeIni = getVideoTimeFormat(getVideoPositionLeft())
        val timeEnd = getVideoTimeFormat(getTrimEndPosition())
        val videoPath = EvneVanFileProvider.getRealPathFromURI(this, currentUri!!)
        val outputPath = getOutputPath(videoPath)
        val command = arrayOf("-i", videoPath, "-ss", timeIni, "-to", timeEnd, "-c", "copy", outputPath)
        showProgressBar(true)
        Handler().post(mStopAction)
        execFFmpegCommand(command, Runnable {
            Navigator.startMuxerActivity(this, outputPath, videoOrientationDegrees, true)
        })
    }

    /**
     * The output has the form HH:MM:SS.mmm as FFmpeg accepts it; for example, 3,723,045 ms gives
     * 01:02:03.045.
     */
    private fun getVideoTimeFormat(videoTime: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(videoTime)
        val mins = TimeUnit.MILLISECONDS.toMinutes(videoTime - TimeUnit.HOURS.toMillis(hours))
        val secs = TimeUnit.MILLISECONDS.toSeconds(videoTime - (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(mins)))
        val mils = videoTime - (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(mins) + TimeUnit.SECONDS.toMillis(secs))
        return String.format("%02d:%02d:%02d.%03d", hours, mins, secs, mils)
    }

    /**
     * The whole source file name, extension included, is kept as a prefix in CameraHelper's output
     * directory. So clip.mp4 becomes clip.mp4_trimmed.mp4, then clip.mp4_trimmed(1).mp4,
     * clip.mp4_trimmed(2).mp4 and so on, taking the first name not yet on disk.
     */
    private fun getOutputPath(path: String): String {
        val outputPrefix = "${CameraHelper.getOutputDirectory().path}/${File(path).name}"
        var tempName = String.format("%s%s", outputPrefix, TRIMMED_FILE_SUFFIX)
        var count = 1
        while (File(tempName).exists()) {
            val trimmedWithCounter = String.format(TRIMMED_EXISTENT_FILE_SUFFIX, count)
            tempName = String.format("%s%s", outputPrefix, trimmedWithCounter)
            count++
        }
        return tempName
    }

    /**
     * The handler sets succeeded in onSuccess and reads it in onFinish, so the callback runs only
     * after a successful command. If a command is already running, the exception is only printed
     * and the callback never runs.
     */
    private fun execFFmpegCommand(command: Array<String>, callback: Runnable?) {
        try {
            FFmpeg.getInstance(this).execute(command, object : ExecuteBinaryResponseHandler() {
                private var succeeded = false

                override fun onFailure(message: String?) {
                    Log.e("FFMPEG", "FAILED with output : $message")
                    showProgressBar(false)
                }

                override fun onSuccess(message: String?) {
                    Log.d("FFMPEG", "SUCCESS with output : $message")
                    succeeded = true
                }

                override fun onProgress(message: String?) {
                    Log.d("FFMPEG", "Started command : ffmpeg " + command)
                    Log.d("FFMPEG", "progress : " + message)
                }

                override fun onStart() {
                    Log.d("FFMPEG", "Started command : ffmpeg " + command)
                }

                // After a successful command the muxer is opened from here, once the progress view
                // is hidden.
                override fun onFinish() {
                    Log.d("FFMPEG", "Finished command : ffmpeg " + command)
                    showProgressBar(false)
                    if (succeeded) callback?.run()
                }
            })

        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
        }

    }

    private fun showProgressBar(show: Boolean) {
        if (show) {
            findViewById<LoadingView>(R.id.video_edition_loadingView).setLoading(true)
        } else {
            findViewById<LoadingView>(R.id.video_edition_loadingView).setLoading(false)
        }
    }

    /**
     * Releasing here means a new player is prepared on the next surface callback or play tap; the
     * metadata task does not run again.
     */
    override fun onPause() {
        super.onPause()
        releaseMediaPlayer()
    }

    /**
     * Clears the reference so the next play prepares a new player, and releases its surface;
     * exceptions from a player in a bad state are only logged.
     */
    private fun releaseMediaPlayer() {
        try {
            mMediaPlayer?.reset()
            mMediaPlayer?.release()
            mMediaPlayer = null
            mSurface?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This requires a "URI" string extra; without extras the !! throws.
        currentUri = Uri.parse(intent.extras!!.getString("URI"))
    }

    /**
     * The flags are reapplied on each focus gain, so the UI goes back to fullscreen after the
     * system bars have been shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val decorView = findViewById<View>(android.R.id.content)
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
        }
    }

    companion object {
        /**
         * These limits are in seconds and are converted to milliseconds wherever they are
         * compared.
         */
        const val MAX_VIDEO_TRIM_SECONDS = 60
        const val MIN_VIDEO_TRIM_SECONDS = 5
        const val TRIMMED_FILE_SUFFIX = "_trimmed.mp4"
        const val TRIMMED_EXISTENT_FILE_SUFFIX = "_trimmed(%d).mp4"

        /**
         * The intent carries no extras, so callers must add the "URI" string that onCreate reads.
         */
        fun createIntent(context: Context) = Intent(context, VideoEditionActivity::class.java)

        /**
         * doInBackground calls retrieveMediaMetadata off the UI thread and does nothing once the
         * activity has been collected.
         */
        class MediaRetrieverTask(private val videoEditionActivityReference: WeakReference<VideoEditionActivity>) : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                videoEditionActivityReference.get()?.retrieveMediaMetadata()
                return null
            }
        }
    }
}
