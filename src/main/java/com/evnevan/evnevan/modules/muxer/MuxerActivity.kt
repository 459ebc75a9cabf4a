/*
 * Lets the user choose a music track for a recorded video, preview video and music together at a
 * crossfaded volume, and then hand both to the presenter for mixing. setUpViews reads the video's
 * metadata, sizes the preview surface and wires the listeners. Two horizontal lists, categories
 * and songs, both bind presenter.musicTracks, and animateCategories swaps between them. Scrolling
 * the song list feeds musicRecyclerViewScrollX, which getCurrentMusicTrackPosition turns into an
 * index; centerMusicTrack previews that track and selectMusicTrack picks it for the final video.
 * The finish button leads through a permission check to presenter.mixAudios, and the presenter
 * reports back through updateMixProgress, finalVideoReady and hideMuxerProgress.
 */
package com.evnevan.evnevan.modules.muxer

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import com.evnevan.evnevan.common.MixPanelTracking
import com.evnevan.evnevan.common.Navigator
import com.evnevan.evnevan.common.utils.DownloadSongTask
import com.evnevan.evnevan.common.utils.SmoothLayoutManager
import com.evnevan.evnevan.common.utils.ViewUtils.Companion.onSafeClick
import com.evnevan.evnevan.common.utils.image.GlideApp
import com.evnevan.evnevan.interactors.SharedPreferencesManager
import com.evnevan.evnevan.model.MusicTrack
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlinx.android.synthetic.main.activity_muxer.*
import nucleus.factory.RequiresPresenter

@RequiresPresenter(MuxerPresenter::class)
class MuxerActivity : BaseActivity<MuxerPresenter>() {

    /**
     * Set only in setUpViews, from the metadata duration in milliseconds; finalVideoReady reads it
     * back as whole seconds.
     */
    private lateinit var videoDuration: Date
    /**
     * Preview player for the video, separate from the music player; paused, started and volume-set
     * here and released in onDestroy.
     */
    var videoMediaPlayer: MediaPlayer? = null
    /**
     * Reset when mixing starts; finalVideoReady subtracts it from the current time to get the
     * export time in seconds.
     */
    private var startVideoProcessing: Long = System.currentTimeMillis()
    /**
     * Both preview timers are cancelled before any new preview starts, when a track is selected,
     * and in onDestroy.
     */
    var timerPreviewMusicTrack: Timer? = null
    var songPreviewDelayTimer: Timer? = null
    /**
     * Music player shared by previews and the chosen track; preListenSong reuses it through reset,
     * while selectMusicTrack and setMusicMediaPlayer release it and create a new one.
     */
    var musicMediaPlayer: MediaPlayer? = null
    /**
     * Running sum of the dx values from onScrolled, in pixels; all track-position and highlight
     * math starts from this value, not from the RecyclerView's own offset.
     */
    private var musicRecyclerViewScrollX: Int = 0
    /**
     * Width in pixels of one music cell: the image size plus a side margin on each side; computed
     * in onCreate because the scroll math divides by it.
     */
    private var musicTrackCellsWidth: Float = 0f
    /**
     * True from mixAudioAndVideo until hideMuxerProgress; while it is set, onBackPressed ignores
     * the back key.
     */
    private var muxerOnProgress: Boolean = false
    /**
     * Handshake with the play button: if the prepared listener fires while playOnPrepared is
     * false, it sets isPlayerPrepared so the next tap plays at once.
     */
    private var isPlayerPrepared: Boolean = false
    /**
     * Set by the play button when the player is not ready; the prepared listener then clears it
     * and starts the music from 0.
     */
    private var playOnPrepared: Boolean = false
    /**
     * Starts true, so both adapters bind their cells invisible until the first list animation
     * finishes; the thumbnail tap is ignored while any of these three flags is set.
     */
    var animatingExitingItems = true
    var animatingEnteringItems = false
    /**
     * Set at the start of setMusicTracksVisible; cleared by the end listener of the animation that
     * shows the list.
     */
    var animatingMusicTracks = false
    // Music adapter on muxer view.
    private val musicAdapter: MusicAdapter = MusicAdapter()
    // Category adapter on muxer view.
    val categoryAdapter: CategoryAdapter = CategoryAdapter()
    /**
     * Video position in milliseconds, saved when the play button pauses; playMedia sets it back to
     * 0.
     */
    private var currentPausePosition: Int = 0
    /**
     * Starts at -1, which matches no adapter position, so the first centerMusicTrack call always
     * previews.
     */
    private var currentPreviewPosition: Int = -1
    /**
     * Slider value from 0 to 100; 50 plays both sources at full volume (see setVolume).
     */
    internal var volume: Float = 50f

    /**
     * objectId of the track whose preview was last started; preListenSong returns early on a
     * match, and selectMusicTrack resets it so the same track can be previewed again.
     */
    var previousObjectId: String = ""

    companion object {

        const val KEY_VIDEO_FILE_PATH = "video_file_path"
        const val KEY_VIDEO_ORIENTATION_DEGREES = "video_orientation_degrees"
        const val KEY_VIDEO_WAS_CREATED = "video_was_created"
        /**
         * Preview length in milliseconds, which is 12 seconds.
         */
        const val MUSIC_TRACK_PREVIEW_TIME: Long = 12000

        /**
         * Matched in onRequestPermissionsResult to recognise the storage request made by
         * checkPermissionsAndMix.
         */
        private const val PERMISSIONS_REQUEST_CODE = 0
        private const val TAG = "MuxerActivity"

        /**
         * Packs the video path, its rotation in degrees and whether the video was recorded in this
         * flow into the extras under the keys above.
         */
        fun createIntent(context: Context, videoFilePath: String, videoOrientationDegrees: Int,
                         videoWasCreated: Boolean): Intent {
            return Intent(context, MuxerActivity::class.java).apply {
                putExtra(KEY_VIDEO_FILE_PATH, videoFilePath)
                putExtra(KEY_VIDEO_ORIENTATION_DEGREES, videoOrientationDegrees)
                putExtra(KEY_VIDEO_WAS_CREATED, videoWasCreated)
            }
        }
    }

    /**
     * Example: at 80 the video gets min(1, 20*2/100) = 0.4 and the music gets min(1, 160/100) = 1;
     * at 0 the video plays at 1 and the music at 0. The seek bar is also moved to the value.
     */
    fun setVolume(value: Float) {
        volume = value
        // Crossfade over 0..100: video sound fades out above 50, music fades in below 50.
        var maxVolumeLevel = Math.min(1f, (100 - value) * 2 / 100)
        videoMediaPlayer?.setVolume(maxVolumeLevel, maxVolumeLevel)

        maxVolumeLevel = Math.min(1f, value * 2 / 100)
        musicMediaPlayer?.setVolume(maxVolumeLevel, maxVolumeLevel)
        findViewById<SeekBar>(R.id.volumeSeekBar).progress = value.toInt()
    }

    /**
     * The cell width and the OnCreateRunnable extra are set before super.onCreate, so both are in
     * place before the base activity does its own work.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        musicTrackCellsWidth = resources.getDimension(R.dimen.music_track_image_size) +
                resources.getDimension(R.dimen.music_track_side_margin) * 2
        // Stores an OnCreateRunnable holding this activity under the presenter's key, so the
        // presenter can find it in the intent.
        intent.putExtra(MuxerPresenter.ON_CATEGORIES_LOADED_KEY, OnCreateRunnable(this))
        super.onCreate(savedInstanceState)
        lottie_animation_view.setImageAssetsFolder("images")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Applied again each time the window regains focus, so immersive full screen returns after
        // anything that took focus away.
        if (hasFocus) {
            // Hide navigation bar.
            findViewById<View>(android.R.id.content).systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Does nothing when the track file is not stored locally, and the old player is then kept.
     * Otherwise the old player is fully released and a new one is built from the file.
     */
    private fun setMusicMediaPlayer(musicTrack: MusicTrack) {
        musicTrack.apply {
            if (File(presenter.currentMusicTrackUri).exists()) {
                musicMediaPlayer?.apply {
                    stop()
                    reset()
                    release()
                }
                musicMediaPlayer = MediaPlayer.create(this@MuxerActivity, Uri.parse(presenter
                    .currentMusicTrackUri))
                // The prepared listener either starts the music from 0, if the play button is
                // waiting, or records that the player is ready.
                musicMediaPlayer?.setOnPreparedListener {
                    if (playOnPrepared) {
                        playOnPrepared = false
                        musicMediaPlayer?.seekTo(0)
                        musicMediaPlayer?.start()
                    } else {
                        isPlayerPrepared = true
                    }
                }
                // Tracking event sent each time a stored track is loaded into a new player.
                MixPanelTracking.trackSongSelected(this@MuxerActivity, this)
            }
        }
    }

    /**
     * Pauses without seeking, so both players keep their positions; the UI is not changed.
     */
    override fun onPause() {
        super.onPause()
        videoMediaPlayer?.apply {
            if (isPlaying) {
                pause()
            }
        }
        musicMediaPlayer?.apply {
            if (isPlaying) {
                pause()
            }
        }
    }

    /**
     * The timers are cancelled before the players are released, so no scheduled preview task is
     * left running once the players are gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        songPreviewDelayTimer?.cancel()
        timerPreviewMusicTrack?.cancel()
        musicMediaPlayer?.release()
        musicMediaPlayer = null
        videoMediaPlayer?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (muxerOnProgress) {
            Log.d(TAG, "Backpressed event blocked until muxer finish")
            return
        }

        // The button is visible only while the song list is hidden (see setMusicTracksVisible), so
        // back first reopens the list instead of leaving the screen.
        if (findViewById<Button>(R.id.musicTracksButton).visibility == View.VISIBLE) {
            // Goes back to the music track list.
            setMusicTracksVisible(true)
        } else {
            // Discard deletes the source video only if it was recorded in this flow; Store asks
            // the media scanner to index it. Both choices return to the camera.
            AlertDialog.Builder(this@MuxerActivity).setMessage(getString(R.string.ask_discard))
                .setPositiveButton(
                    R.string.discard
                ) { di, _ ->
                    di.dismiss()

                    // Check if the original video was created, so it must be deleted.
                    if (presenter.videoWasCreated) {
                        File(presenter.videoFilePath).delete()
                    }
                    Navigator.startCameraActivity(this@MuxerActivity)
                }
                .setNeutralButton(R.string.cancel, BackPressedDismissListener)
                .setNegativeButton(R.string.store) { di, _ ->
                    di.dismiss()
                    MediaScannerConnection.scanFile(
                        this@MuxerActivity, arrayOf(presenter.videoFilePath),
                        null, null)
                    Navigator.startCameraActivity(this@MuxerActivity)
                }.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // The result indexes follow the order of the requestPermissions array in
        // checkPermissionsAndMix: read storage first, then write storage.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            mixAudioAndVideo()
        }
    }

    /**
     * Reads duration and first frame from the video, builds the toolbar, and wires the play
     * button, the thumbnail and the scroll listeners for both lists.
     */
    override fun setUpViews(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        toolbar.setNavigationIcon(resources.getDrawable(R.drawable.button_back))
        setUpFonts()

        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(presenter.videoFilePath)
            val durationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration in milliseconds is wrapped in a Date only so it can be formatted as
            // "m:ss"; for example, 75000 ms shows as 1:15.
            videoDuration = Date(java.lang.Long.parseLong(durationString))
            val sdf = SimpleDateFormat("m:ss", Locale.getDefault())
            toolbarTitleTextView.text = sdf.format(videoDuration)
        } catch (exception: Exception) {
            exception.printStackTrace()
            // On a metadata failure the dialog's listener decides what happens next; videoDuration
            // stays unset.
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.muxer_load_metadata_video_error))
                .setPositiveButton(android.R.string.ok, SetUpViewsDismissListener)
                .show()
        }

        // The finish button stays invisible until setMusicTracksVisible(false) shows it with the
        // player controls.
        toolbarActionButton.text = getString(R.string.finish_edition)
        toolbarActionButton.visibility = View.INVISIBLE
        toolbarActionButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                checkPermissionsAndMix()
            }
        })

        // The first frame serves as the thumbnail, and its width and height size the video
        // surface.
        metaRetriever.getFrameAtTime(0)?.let { frame ->
            findViewById<ImageView>(R.id.thumbnailImageView).setImageBitmap(frame)
            adjustVideoSize(frame.width, frame.height)
        }

        findViewById<ImageView>(R.id.thumbnailImageView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // A tap selects the centred track only when the song list is fully shown, resting
                // at translation 0, and no animation is running.
                if (animatingExitingItems || animatingEnteringItems || animatingMusicTracks
                    || musicRecyclerView.visibility != View.VISIBLE
                    || musicRecyclerView.translationY != 0f) {
                    // Music list not shown or animations are running.
                    return
                }

                val musicTrackPosition = getCurrentMusicTrackPosition()
                // Position 0 is the back-to-categories cell, so only real tracks are selected from
                // here.
                if (musicTrackPosition > 0) {
                    selectMusicTrack(musicTrackPosition)
                }
            }
        })

        findViewById<SurfaceView>(R.id.videoView).holder.addCallback(VideoSurfaceCallback(this))
        findViewById<View>(R.id.volumeView).setOnTouchListener(PlayPauseTouchListener(this))
        // Pausing shows the play icon and stores the video position. Playing hides the thumbnail,
        // shows the surface, and either plays at once or asks the music player to prepare and
        // start when ready.
        findViewById<ImageButton>(R.id.playPauseButton).setOnClickListener {
            if (videoMediaPlayer?.isPlaying == true) {
                findViewById<ImageButton>(R.id.playPauseButton).setImageDrawable(resources.getDrawable(R.drawable.button_play))
                findViewById<ImageButton>(R.id.playPauseButton).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.playPauseButton).animate().alpha(1f).start()
                videoMediaPlayer?.pause()
                musicMediaPlayer?.pause()
                currentPausePosition = videoMediaPlayer?.currentPosition ?: 0
            } else {
                findViewById<ImageView>(R.id.thumbnailImageView).visibility = View.INVISIBLE
                findViewById<ImageButton>(R.id.playPauseButton).setImageDrawable(resources.getDrawable(R.drawable.button_pause))
                findViewById<ImageButton>(R.id.playPauseButton).visibility = View.INVISIBLE
                findViewById<SurfaceView>(R.id.videoView).visibility = View.VISIBLE
                if (isPlayerPrepared) {
                    playMedia()
                } else {
                    playOnPrepared = true
                    musicMediaPlayer?.prepareAsync()
                }
            }
        }

        // Show the hint while the tutorial is needed.
        if (SharedPreferencesManager(this).tutorialNeeded) {
            findViewById<TextView>(R.id.hintTextView).visibility = View.VISIBLE
        }

        // Setup category list.
        categoryRecyclerView.layoutManager = SmoothLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
        categoryRecyclerView.adapter = categoryAdapter

        // Both sides use the default right-side padding, which puts the centre of the first cell's
        // image at the screen centre when the scroll offset is 0.
        musicRecyclerView.setPadding(getRecyclerViewSidePadding(), musicRecyclerView.paddingTop,
            getRecyclerViewSidePadding(), 0)
        musicRecyclerView.layoutManager = SmoothLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
        musicRecyclerView.adapter = musicAdapter
        // Each scroll step adds dx to musicRecyclerViewScrollX and restyles the cells around the
        // centre; when scrolling stops, the nearest track is snapped to the centre and previewed.
        musicRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Center the nearest track once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    centerMusicTrack(getCurrentMusicTrackPosition())
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                applyMusicScrollAnimation(dx)
            }
        })

        findViewById<Button>(R.id.musicTracksButton).setOnClickListener { setMusicTracksVisible(true) }
        metaRetriever.release()
    }

    /**
     * True when the current track's file is stored locally at the path built by getMusicTrackUri.
     */
    fun isCurrentMusicTrackAvailable(): Boolean {
        return File(presenter.currentMusicTrackUri).exists()
    }

    private fun setUpFonts() {
        toolbarTitleTextView.typeface = Typeface
            .createFromAsset(assets, "fonts/Amelia-Rounded-Regular.otf")
        toolbarActionButton.typeface = Typeface
            .createFromAsset(assets, "fonts/AmeliaRoundedUP-Bold.otf")
        hintTextView.typeface = Typeface
            .createFromAsset(assets, "fonts/Amelia-Rounded-Light.otf")
    }

    /**
     * Fits the video into the real screen size without changing its aspect ratio; scaleRatio holds
     * the target width in pixels. Example with a 1080x1920 screen: a 1920x1080 video gives
     * 1920*1920/1080 = 3413, which is wider than 1080, so the size becomes 1080x607
     * (1080*1080/1920); a 1080x1920 video gives 1080, so it fills 1080x1920.
     */
    private fun adjustVideoSize(videoWidth: Int, videoHeight: Int) {
        val screenSize = Point()
        windowManager.defaultDisplay.getRealSize(screenSize)
        var scaleRatio = screenSize.y * videoWidth / videoHeight
        var scaleRatioHeight: Int
        if (scaleRatio > screenSize.x) {
            scaleRatio = screenSize.x
            scaleRatioHeight = scaleRatio * videoHeight / videoWidth
        } else {
            scaleRatioHeight = screenSize.y
        }

        // Adjust size of video view.
        val layoutParams = findViewById<SurfaceView>(R.id.videoView).layoutParams
        layoutParams.width = scaleRatio
        layoutParams.height = scaleRatioHeight
        findViewById<SurfaceView>(R.id.videoView).layoutParams = layoutParams
    }

    fun invalidVideoFile() {
        showError(getString(R.string.invalid_video_file))
    }

    /**
     * Music starts only if its file is stored; the volume is applied again, since a new
     * MediaPlayer starts at full volume.
     */
    private fun playMedia() {
        videoMediaPlayer?.start()
        if (File(presenter.currentMusicTrackUri).exists()) {
            musicMediaPlayer?.start()
        }
        currentPausePosition = 0
        setVolume(volume)
    }

    /**
     * Rewinds both players to 0 and shows the play icon, but changes no visibility; the play
     * button's own state is left as it is.
     */
    private fun stopMedia() {
        videoMediaPlayer?.pause()
        musicMediaPlayer?.pause()
        videoMediaPlayer?.seekTo(0)
        musicMediaPlayer?.seekTo(0)
        findViewById<ImageButton>(R.id.playPauseButton).setImageDrawable(resources.getDrawable(R.drawable.button_play))
    }

    /**
     * Handles transition and alignment of music track views.
     *
     * @param dx Difference of scrolled horizontal pixels with last scroll.
     */
    private fun applyMusicScrollAnimation(dx: Int) {
        musicRecyclerViewScrollX += dx

        val currentMusicTrackPosition = getCurrentMusicTrackPosition()
        val previouslyHighlightedMusicTrackHolder = musicRecyclerView
            .findViewHolderForAdapterPosition(currentMusicTrackPosition - 1) as? MusicAdapter.MusicTrackHolder
        previouslyHighlightedMusicTrackHolder?.let { holder ->
            transformMusicTrackViewHolder(holder)
        }
        val currentlyHighlightedMusicTrackHolder = musicRecyclerView
            .findViewHolderForAdapterPosition(currentMusicTrackPosition) as? MusicAdapter.MusicTrackHolder
        currentlyHighlightedMusicTrackHolder?.let { holder ->
            transformMusicTrackViewHolder(holder)
        }
        val nextlyHighlightedMusicTrackHolder = musicRecyclerView
            .findViewHolderForAdapterPosition(currentMusicTrackPosition + 1) as? MusicAdapter.MusicTrackHolder
        nextlyHighlightedMusicTrackHolder?.let { holder ->
            transformMusicTrackViewHolder(holder)
        }
    }

    /**
     * Example: with a 1080 px screen, a 200 px image and a 20 px margin, the right side gives 540
     * - 100 - 20 = 420; 420 + 20 + 100 = 540 puts the first image's centre at the screen centre.
     */
    private fun getRecyclerViewSidePadding(isRightSide: Boolean = true): Int {
        val offset: Float = if (isRightSide) resources.getDimension(R.dimen.music_track_image_size) / 2
        else musicTrackCellsWidth * 1.5f
        return (resources.displayMetrics.widthPixels / 2 - offset -
            resources.getDimension(R.dimen.music_track_side_margin)).toInt()
    }

    /**
     * Adds half a cell to the tracked scroll and divides by the cell width, so the index changes
     * halfway between cells. With 240 px cells: scroll 250 gives 370/240 = 1, and scroll 400 gives
     * 2.
     */
    fun getCurrentMusicTrackPosition(): Int {
        val offset = getFirstSelectableTrackPosition() + musicRecyclerViewScrollX +
            musicTrackCellsWidth / 2
        var position = (offset / musicTrackCellsWidth).toInt()
        // The result is clamped to the last index. Index 0 is raised to 1 when the list has more
        // than one item, so the back cell is never centred; an empty list yields -1.
        if (position >= musicAdapter.itemCount) {
            position = musicAdapter.itemCount - 1
        } else if (position <= 0 && musicAdapter.itemCount > 1) {
            position = 1
        }
        return position
    }

    private fun getFirstSelectableTrackPosition(): Int {
        return 0
    }

    /**
     * Computes a highlight amount from 0 to 1: the current cell always gets 1, and a neighbour
     * rises toward 1 as the scroll nears the midpoint between it and the current cell. The amount
     * drives the icon lift and hides the title (alpha = 1 - amount).
     */
    private fun transformMusicTrackViewHolder(viewHolder: MusicAdapter.MusicTrackHolder) {
        val offset = (getFirstSelectableTrackPosition() +
            musicRecyclerViewScrollX) + musicTrackCellsWidth / 2
        val tracksCount = (offset / musicTrackCellsWidth).toInt()
        val currentPosIntoAnItem = offset - (tracksCount * musicTrackCellsWidth)
        // Example with 240 px cells: scroll 60 gives offset 180, current index 0 and 180 px into
        // that cell; the next cell gets (180 - 120)/120 = 0.5, and the previous one would get
        // max(0, 1 - 1.5) = 0.
        val normalizedDistance = Math.max(0f, if (viewHolder.adapterPosition <
            tracksCount) 1 - currentPosIntoAnItem / (musicTrackCellsWidth / 2) else if
            (viewHolder.adapterPosition > tracksCount) (currentPosIntoAnItem -
            musicTrackCellsWidth / 2) / (musicTrackCellsWidth / 2) else 1f)
        viewHolder.itemView.findViewById<RelativeLayout>(R.id.iconLayout).translationY = normalizedDistance *
            resources.getDimension(R.dimen.music_track_highlighted_translation)
        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.titleTextView).alpha = 1 - normalizedDistance
    }

    /**
     * Scrolls to the position and previews it, unless it is already the previewed position and the
     * music player is playing.
     */
    fun centerMusicTrack(position: Int) {
        musicRecyclerView.smoothScrollToPosition(position)
        if (position != currentPreviewPosition || musicMediaPlayer?.isPlaying != true) {
            currentPreviewPosition = position
            preListenSong(position)
        }
    }

    /**
     * Starts a preview of the track at the given position, playing the stored file if there is one
     * and otherwise streaming from the track's file value. If neither source is set, the player is
     * left reset and nothing is prepared.
     */
    private fun preListenSong(position: Int) {
        val nextTrack = presenter.musicTracks[position]
        val currentDownloadingObjectId = nextTrack.objectId
        if (currentDownloadingObjectId == previousObjectId) {
            // Avoiding replay when scrolling fast.
            return
        }

        previousObjectId = currentDownloadingObjectId
        presenter.currentMusicTrackUri = getMusicTrackUri(nextTrack)
        // The player is stopped and reset, or created, before setDataSource, since MediaPlayer
        // accepts a new source only in its idle state.
        musicMediaPlayer?.stop()
        isPlayerPrepared = false
        timerPreviewMusicTrack?.cancel()
        songPreviewDelayTimer?.cancel()
        if (musicMediaPlayer == null) {
            musicMediaPlayer = MediaPlayer()
        } else {
            musicMediaPlayer?.reset()
        }
        var allowedTime: Long = 0
        val musicTrackFile = File(presenter.currentMusicTrackUri)
        var playOnPreparedSong = false
        try {
            if (musicTrackFile.exists()) {
                // allowedTime is 2000 for a stored file and 0 for a streamed one. It is passed on
                // to PreListenPreparedListener.
                allowedTime = 2000

                // Play from the local music track file when it is already stored.
                musicMediaPlayer?.setDataSource(presenter.currentMusicTrackUri)
                playOnPreparedSong = true
            } else if (nextTrack.file != null && presenter.currentMusicTrackUri !=
                previousObjectId) {
                musicMediaPlayer?.setDataSource(nextTrack.file)
                playOnPreparedSong = true
            }
        } catch (exception: Exception) {
            // A stored file that fails to load is deleted, so the next attempt for this track
            // takes the streaming branch.
            exception.printStackTrace()
            if (musicTrackFile.exists()) {
                musicTrackFile.delete()
            }
        }
        // The listener gets allowedTime so it can tell a stored source (2000) from a streamed one
        // (0).
        if (playOnPreparedSong) {
            musicMediaPlayer?.prepareAsync()
            musicMediaPlayer?.setOnPreparedListener(PreListenPreparedListener(this, allowedTime))
        }
    }

    /**
     * Builds the local path for a track as the songs directory plus "/" plus its objectId,
     * creating the directory if needed. A failed mkdirs is only logged, and the path is still
     * returned.
     */
    private fun getMusicTrackUri(musicTrack: MusicTrack): String {
        val outputMusicDirectory = File(presenter.getSongsDirectory(this))
        if (!outputMusicDirectory.exists()) {
            if (!outputMusicDirectory.mkdirs()) {
                Log.e(TAG, "Error: Output muxer directory was not created")
            }
        }
        return outputMusicDirectory.toString() + "/" + musicTrack.objectId
    }

    /**
     * Ends the tutorial hint and tears down any preview. Position 0, the back cell, reloads the
     * categories and animates back to them; any other position becomes the selection, hides the
     * list and loads that track, downloading it if needed.
     */
    fun selectMusicTrack(position: Int) {
        if (hintTextView.visibility == View.VISIBLE) {
            hintTextView.visibility = View.GONE
        }
        SharedPreferencesManager(this).apply {
            tutorialNeeded = false
        }

        songPreviewDelayTimer?.cancel()
        timerPreviewMusicTrack?.cancel()
        musicMediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        // Releasing the player and clearing previousObjectId mean the next preview builds a fresh
        // player even for the same track.
        musicMediaPlayer = null
        previousObjectId = ""
        if (position == 0) {
            presenter.selectedMusicTrackPosition = null
            presenter.retrieveCategories(Runnable { animateCategories(false) })
        } else {
            presenter.selectedMusicTrackPosition = position
            setMusicTracksVisible(false)
            playMusicTrack(presenter.musicTracks[position], true)
        }
    }

    /**
     * The category's objectId is read from presenter.musicTracks, the same list the category
     * adapter binds, and passed to retrieveSongs; the list animation runs once the songs arrive.
     */
    fun selectCategory(position: Int) {
        hintTextView.text = getString(R.string.select_song)
        presenter.retrieveSongs(presenter.musicTracks[position].objectId,
            Runnable { animateCategories() })
    }

    /**
     * Shows or hides the music track list, animating the player controls the opposite way, and
     * stops playback.
     *
     * @param visible Whether the music track list is to be shown.
     */
    private fun setMusicTracksVisible(visible: Boolean) {
        animatingMusicTracks = true
        findViewById<Button>(R.id.musicTracksButton).visibility = if (visible) View.INVISIBLE
            else View.VISIBLE
        // Any holder that is not a MusicTrackHolder makes this cast throw, so the centred cell has
        // to be laid out when this runs.
        val viewHolder = musicRecyclerView
                .findViewHolderForAdapterPosition(getCurrentMusicTrackPosition()) as MusicAdapter.MusicTrackHolder
        val targetAlpha: Float
        var musicRecyclerViewTranslateY = 0f
        val iconLayoutTranslateY: Float
        // Showing the list fades the controls out, lifts the centred icon to its highlighted
        // offset, and moves the list and arrow back to 0.
        if (visible) {
            targetAlpha = 0f
            iconLayoutTranslateY = resources
                    .getDimension(R.dimen.music_track_highlighted_translation)
        } else {
            // Hiding the list makes the controls visible first, so their fade-in can be seen; the
            // list and arrow then slide down 114 dp and the centred icon moves up 46 dp.
            targetAlpha = 1f
            findViewById<Button>(R.id.toolbarActionButton)
                    .visibility = View.VISIBLE
            findViewById<View>(R.id.volumeView).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.playPauseButton)
                    .visibility = if (isCurrentMusicTrackAvailable()) {
                View.VISIBLE
            } else View.INVISIBLE
            findViewById<LinearLayout>(R.id.volumeLayout).visibility = View.VISIBLE
            iconLayoutTranslateY = TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, -46f, resources.displayMetrics)
            musicRecyclerViewTranslateY = TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, 114f, resources
                    .displayMetrics)
        }
        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.titleTextView).alpha = 0f
        AnimatorSet().apply {
            duration = 300
            // The anticipate interpolator pulls back before showing the list, and the overshoot
            // interpolator passes the target when hiding it.
            interpolator = if (visible) AnticipateInterpolator() else OvershootInterpolator()
            playTogether(
                    ObjectAnimator.ofFloat(findViewById<Button>(R.id
                            .toolbarActionButton), View.ALPHA, targetAlpha),
                    ObjectAnimator.ofFloat(findViewById<View>(R.id.volumeView),
                            View.ALPHA, targetAlpha),
                    ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.playPauseButton),
                            View.ALPHA, targetAlpha),
                    ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.volumeLayout),
                            View.ALPHA, targetAlpha),
                    ObjectAnimator.ofFloat(findViewById<RecyclerView>(R.id.musicRecyclerView),
                            View.TRANSLATION_Y, musicRecyclerViewTranslateY),
                    ObjectAnimator.ofFloat(viewHolder.itemView.findViewById<RelativeLayout>(R.id
                            .iconLayout), View.TRANSLATION_Y, iconLayoutTranslateY),
                    ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.arrowImageView),
                        View.TRANSLATION_Y, musicRecyclerViewTranslateY))

            // When showing, the controls are made invisible only after the fade ends, and only
            // then is animatingMusicTracks cleared.
            if (visible) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        findViewById<Button>(R.id.toolbarActionButton)
                                .visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.thumbnailImageView)
                                .visibility = View.VISIBLE
                        findViewById<View>(R.id.volumeView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.playPauseButton)
                                .visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.volumeLayout)
                                .visibility = View.INVISIBLE
                        animatingMusicTracks = false
                    }
                })
            }
        }.start()
        // Playback is stopped and rewound in both directions.
        stopMedia()
    }

    /**
     * Prepares the selected music track for the video preview, downloading it first when
     * requested and not stored yet.
     */
    private fun playMusicTrack(musicTrack: MusicTrack, forceDownload: Boolean = false) {
        // The path is stored on the presenter before either branch, so setMusicMediaPlayer and the
        // mixing step use this track.
        presenter.currentMusicTrackUri = getMusicTrackUri(musicTrack)

        // Download the track first when it is not stored yet.
        if (forceDownload && !File(presenter.currentMusicTrackUri).exists()) {
            findViewById<ImageButton>(R.id.playPauseButton).visibility = View.INVISIBLE
            // The task receives the track's file value and the local destination path. On success
            // it shows the play button, builds the player from the stored file and hides the
            // download badge of the selected cell.
            DownloadSongTask(WeakReference(this),
                object : DownloadSongTask.OnSongDownloadListener {
                    override fun onSongDownloadFailure() {
                        findViewById<ImageButton>(R.id.playPauseButton).visibility = View
                            .INVISIBLE
                    }

                    override fun onSongDownload() {
                        findViewById<ImageButton>(R.id.playPauseButton).visibility = View
                            .VISIBLE
                        setMusicMediaPlayer(musicTrack)
                        if (presenter.selectedMusicTrackPosition != null) {
                            val viewHolder = musicRecyclerView
                                .findViewHolderForAdapterPosition(presenter
                                    .selectedMusicTrackPosition!!) as? MusicAdapter.MusicTrackHolder
                            viewHolder?.itemView?.findViewById<ImageView>(R.id
                                .downloadImageView)?.visibility = View.INVISIBLE
                        }
                    }
                }).execute(musicTrack.file, presenter.currentMusicTrackUri)
        } else {
            setMusicMediaPlayer(musicTrack)
        }
    }

    /**
     * Switches between the category and song lists: the items of the exiting list step down, and
     * the first animation started carries the runnable that brings in the entering list with
     * enteringItemCount items.
     */
    fun animateCategories(fromCategoriesToTracks: Boolean = true) {
        animatingExitingItems = true

        val exitingRecyclerView = findViewById<RecyclerView>(if (fromCategoriesToTracks) R.id.categoryRecyclerView
            else R.id.musicRecyclerView)
        val enteringRecyclerView = findViewById<RecyclerView>(if (fromCategoriesToTracks) R.id.musicRecyclerView
            else R.id.categoryRecyclerView)
        val exitingAdapter = if (fromCategoriesToTracks) categoryAdapter else musicAdapter
        val enteringAdapter = if (fromCategoriesToTracks) musicAdapter else categoryAdapter
        // lastPosition starts as the exiting list's item count, so the loop runs one index past
        // the last item; findViewByPosition returns null there.
        var lastPosition = if (fromCategoriesToTracks) presenter.getCategoryCount()
            else presenter.getSongCount()
        val enteringItemCount = if (fromCategoriesToTracks) presenter.getSongCount()
            else presenter.getCategoryCount()
        if (!fromCategoriesToTracks) {
            findViewById<ImageView>(R.id.arrowImageView).visibility = View.INVISIBLE
        }

        // AnimateCategoriesStepDownRunnable is handed to the first item that has a view and then dropped. If no
        // item in the range has a view, it is never started.
        var endActionStepDown: Runnable? = AnimateCategoriesStepDownRunnable(this, exitingRecyclerView,
            enteringRecyclerView, enteringAdapter, fromCategoriesToTracks, enteringItemCount)

        val layoutManager = exitingRecyclerView.layoutManager
        // Float division gives the number of cells that fit; for example, 1080 px with 240 px
        // cells gives 4.5, which counts as many, while 900 px gives 3.75.
        val numItemsDisplayed = layoutManager.width / musicTrackCellsWidth
        val manyItemsDisplayed = numItemsDisplayed > 4

        // When no more than 4 items fit on screen, only the completely visible ones of the
        // category list step down.
        val linearLayoutManager = exitingRecyclerView.layoutManager as LinearLayoutManager
        var firstVisiblePosition = 0
        if (fromCategoriesToTracks && !manyItemsDisplayed) {
            firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        }
        if (fromCategoriesToTracks && !manyItemsDisplayed) {
            lastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
        }
        // Each laid-out item in the range steps down, except the one at lastPosition unless it is
        // position 0.
        for (position in firstVisiblePosition..lastPosition) {
            exitingRecyclerView.layoutManager.findViewByPosition(position)?.let{ view ->
                // Animate only visible items.
                if (position == 0 || position < lastPosition) {
                    val stepAnimator = MusicItemAnimator().createStepDown(view,
                            endActionStepDown)
                    stepAnimator.start()

                    // The end action goes only with the first animation.
                    endActionStepDown = null
                }
            }
        }
    }

    /**
     * Runs 300 ms later on the list's queue and centres position 1, the first real track after the
     * back cell.
     */
    fun selectFirstMusicItem() {
        findViewById<RecyclerView>(R.id.musicRecyclerView).postDelayed(object : Runnable {
            override fun run() {
                centerMusicTrack(1)

                // Keep the tracked scroll offset within the real one.
                if (musicRecyclerViewScrollX > findViewById<RecyclerView>(R.id.musicRecyclerView)
                        .computeHorizontalScrollOffset()) {
                    musicRecyclerViewScrollX = findViewById<RecyclerView>(R.id.musicRecyclerView)
                        .computeHorizontalScrollOffset()
                }
                applyMusicScrollAnimation(0)

                // Show arrow for above songs list.
                with(findViewById<ImageView>(R.id.arrowImageView)) {
                    alpha = 0f
                    visibility = View.VISIBLE
                    animate().alpha(1f).setDuration(500).start()
                }
            }
        }, 300)
    }

    /**
     * Stops the preview first. From Android M on, both storage permissions are requested at
     * runtime if either is missing, and mixing then continues in onRequestPermissionsResult; older
     * versions mix directly.
     */
    private fun checkPermissionsAndMix() {
        stopMedia()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
            } else {
                mixAudioAndVideo()
            }
        } else {
            mixAudioAndVideo()
        }
    }

    /**
     * Example: at volume 30 the music gets min(1, 0.6) = 0.6 and the video gets min(1, 1.4) = 1;
     * they are passed to mixAudios as music level, then video level.
     */
    private fun mixAudioAndVideo() {
        muxerOnProgress = true
        startVideoProcessing = System.currentTimeMillis()
        MixPanelTracking.trackStartVideoExportAction(this)
        progressBarMuxerLayout.visibility = View.VISIBLE
        // Same crossfade of music and video sound as in the preview.
        val maxVolumeLevel = Math.min(1f, volume * 2 / 100)
        val maxVolumeLevelVideo = Math.min(1f, (100 - volume) * 2 / 100)
        presenter.mixAudios(this, maxVolumeLevel, maxVolumeLevelVideo)
    }

    /**
     * This method is called when final muxed video file was correctly exported.
     *
     * @param finalVideoFilePath File of final video which contains original video and chosen
     * audio track at desired volumes.
     */
    fun finalVideoReady(finalVideoFilePath: String) {
        // The scan makes the exported file visible to other apps that read the media store.
        MediaScannerConnection.scanFile(this, arrayOf(finalVideoFilePath), null, null)

        // With no selected track, the share screen gets null category and title, and tracking gets
        // empty strings.
        val musicTrack = if (presenter.selectedMusicTrackPosition != null) {
            presenter.musicTracks[presenter.selectedMusicTrackPosition!!]
        } else {
            null
        }
        hideMuxerProgress(true)
        Navigator.startShareActivity(this@MuxerActivity, finalVideoFilePath,
            musicTrack?.category, musicTrack?.title)
        // Both durations are sent in whole seconds; for example, a 75000 ms video sends 75.
        MixPanelTracking.trackFinishVideoExportAction(this@MuxerActivity,
            musicTrack?.title ?: "", musicTrack?.category ?: "",
            videoDuration.time / 1000,
            (System.currentTimeMillis() - startVideoProcessing) / 1000)
    }

    /**
     * Called after a mix ends: success shows the play and volume controls again, failure keeps
     * them hidden. The progress bar is always reset and back navigation is unblocked.
     */
    fun hideMuxerProgress(mixSuccessfully: Boolean) {
        findViewById<ImageButton>(R.id.playPauseButton).visibility = if (mixSuccessfully) View.VISIBLE
            else View.INVISIBLE
        findViewById<LinearLayout>(R.id.volumeLayout).visibility = if (mixSuccessfully) View.VISIBLE
            else View.INVISIBLE
        progressBarMuxerLayout.visibility = View.INVISIBLE
        progressBarMuxer.progress = 0f
        muxerOnProgress = false
    }

    /**
     * Passes the presenter's progress value to the bar as a float, unchanged.
     */
    fun updateMixProgress(progress: Int) {
        progressBarMuxer.progress = progress.toFloat()
    }

    /**
     * Hides the play and volume controls while the mix runs; hideMuxerProgress shows them again.
     */
    fun startProgressAnimation() {
        findViewById<ImageButton>(R.id.playPauseButton).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.volumeLayout).visibility = View.INVISIBLE
    }

    /**
     * Chooses a placeholder in this order: category, back cell, track. An empty or null icon loads
     * the placeholder resource itself, so icon is never null when Glide runs.
     */
    private fun loadIcon(itemView: View, isCategoryIcon: Boolean, isBackToCategoryButton: Boolean,
                         iconParam: String?) {
        var icon: Any? = iconParam

        // Load default category or track icons depending on whether the cell is a category.
        val placeholderIconResId = if (isCategoryIcon) R.drawable.button_white_category
            else if (isBackToCategoryButton) R.drawable.button_back_songs
            else R.drawable.placeholder_music_track
        if (TextUtils.isEmpty(iconParam)) {
            icon = placeholderIconResId
        }
        icon?.let { nonNullIcon ->
            GlideApp.with(this)
                .load(nonNullIcon)
                .fitCenter()
                .placeholder(placeholderIconResId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.iconImageView))
        }
    }

    /**
     * Recycler view adapter for available music tracks.
     */
    inner class MusicAdapter: RecyclerView.Adapter<MusicAdapter.MusicTrackHolder>() {

        /**
         * Cells are inflated from the same layout as category cells, so both lists share the same
         * views and highlight transforms.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicAdapter
        .MusicTrackHolder {
            val view = LayoutInflater.from(this@MuxerActivity).inflate(R.layout
                .cell_music_track, parent, false)
            return MusicTrackHolder(view)
        }

        /**
         * Position 0 is the back-to-categories cell. Cells are bound invisible while
         * animatingExitingItems is set, so they appear only when the list animation reveals them.
         */
        override fun onBindViewHolder(holder: MusicAdapter.MusicTrackHolder, position: Int) {
            val track = presenter.musicTracks[position]

            // Back to category button must be displayed?
            val isBackToCategoryButton = position == 0
            holder.itemView.apply {
                tag = position
                findViewById<AppCompatTextView>(R.id.titleTextView).text = track.title
                loadIcon(this, false, isBackToCategoryButton, track.icon)
                visibility = if (animatingExitingItems) View.INVISIBLE else View.VISIBLE
                // getMusicTrackUri also creates the songs directory if it is missing; each real
                // track without a stored file shows the download badge.
                val filePath = getMusicTrackUri(track)
                if (!isBackToCategoryButton && !File(filePath).exists()) {
                    findViewById<ImageView>(R.id.downloadImageView).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.downloadImageView).visibility = View.INVISIBLE
                }
            }
        }

        /**
         * The count follows presenter.musicTracks, which holds songs while this list is shown.
         */
        override fun getItemCount() = presenter.musicTracks.size

        inner class MusicTrackHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            init {
                // Each holder gets its own click listener built from the holder and its view, and
                // loads the title typeface from assets.
                itemView.setOnClickListener(MusicTrackClickListener(this, itemView))
                itemView.findViewById<AppCompatTextView>(R.id.titleTextView).typeface =
                    Typeface.createFromAsset(assets, "fonts/Amelia-Rounded-Light.otf")
            }
        }
    }

    /**
     * Recycler view adapter for available music categories.
     */
    inner class CategoryAdapter: RecyclerView.Adapter<CategoryAdapter.CategoryTrackHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapter
            .CategoryTrackHolder {
            val view = LayoutInflater.from(this@MuxerActivity).inflate(R.layout
                .cell_music_track, parent, false)
            return CategoryTrackHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryAdapter.CategoryTrackHolder, position: Int) {
            // Categories are read from presenter.musicTracks as well, so this list is valid only
            // while that list holds categories.
            val category = presenter.musicTracks[position]
            holder.itemView.apply {
                tag = position
                findViewById<AppCompatTextView>(R.id.titleTextView).text = category
                .title
                loadIcon(this, true, false, category.icon)
                visibility = if (animatingExitingItems) View.INVISIBLE else View.VISIBLE
            }
        }

        /**
         * Uses the same list size as the music adapter.
         */
        override fun getItemCount() = presenter.musicTracks.size

        inner class CategoryTrackHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            init {
                // Clicks go through onSafeClick to a CategoryTrackClickListener built from this
                // holder.
                itemView.onSafeClick(CategoryTrackClickListener(this))
                itemView.findViewById<AppCompatTextView>(R.id.titleTextView).typeface =
                    Typeface.createFromAsset(assets, "fonts/Amelia-Rounded-Light.otf")
            }
        }
    }

    /**
     * The base activity inflates this layout, which provides the synthetic view references used
     * throughout.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_muxer
    }

}
