/*
 * Shows the finished video and lets the user share it, play it, or leave for the camera screen.
 * Sharing goes either to one of three fixed apps or to a system chooser. The presenter supplies
 * the video file, the song name and the category name. setUpViews wraps each share action in a
 * ShareTouchListener. It also adds a one-shot ThumbnailPreDrawListener, which loads the first
 * frame once layout has sized the view and then posts animateScreen. Any share action sets the
 * shared flag, which changes the close button label and the close dialog wording.
 */
package com.evnevan.evnevan.modules.share

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.kobakei.ratethisapp.RateThisApp
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import com.evnevan.evnevan.common.MixPanelTracking
import com.evnevan.evnevan.common.Navigator
import com.evnevan.evnevan.common.utils.EvneVanFileProvider
import com.evnevan.evnevan.modules.muxer.MusicItemAnimator

import nucleus.factory.RequiresPresenter

/**
 * Nucleus creates the SharePresenter behind presenter, which supplies videoFile, songName and
 * categoryName.
 */
@RequiresPresenter(SharePresenter::class)
class ShareActivity : BaseActivity<SharePresenter>() {

    companion object {

        const val KEY_CATEGORY_NAME = "category_name"
        const val KEY_VIDEO_FILE_PATH = "video_file_path"
        const val KEY_SONG_NAME = "song_name"

        /**
         * Only the video path is required; null category or song names are stored as null extras.
         */
        fun createIntent(context: Context, videoFilePath: String, categoryName: String?, songName: String?): Intent {
            val intent = Intent(context, ShareActivity::class.java)

            intent.putExtra(KEY_VIDEO_FILE_PATH, videoFilePath)
            intent.putExtra(KEY_CATEGORY_NAME, categoryName)
            intent.putExtra(KEY_SONG_NAME, songName)

            return intent
        }
    }

    /**
     * Every share action sets this to true and nothing here resets it. The setter relabels the
     * close button at once, and showCloseDialog reads the flag to pick its wording.
     */
    private var shared: Boolean = false
        set(value) {
            field = value

            if (value) {
                val closeButton: Button = findViewById<Button>(R.id.closeButton)
                closeButton.text = getString(R.string.finish)
            }
        }

    override fun getLayoutId() = R.layout.activity_share

    /**
     * Runs again each time focus comes back, for example after the close dialog or a share target,
     * so the bars are hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Hide the status bar.
        if (hasFocus) {
            val decorView = findViewById<View>(android.R.id.content)
            // The LAYOUT flags lay content out as if the bars were absent, so nothing shifts when
            // a swipe briefly reveals them under IMMERSIVE_STICKY.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Vamos mostrar el dialogo para calificar la app cuando se entra al share
        RateThisApp.showRateDialogIfNeeded(this)
    }

    override protected fun setUpViews(savedInstanceState: Bundle?) {
        setUpFonts()

        // Each fixed target goes through shareVideoWithIntent with its package name;
        // ShareTouchListener runs it only when the touch is released inside the button.
        findViewById<ImageButton>(R.id.facebookButton).setOnTouchListener(onShareButtonAnimateTouchListener(Runnable { shareVideoWithIntent("com.facebook.katana") }))
        findViewById<ImageButton>(R.id.whatsAppButton).setOnTouchListener(onShareButtonAnimateTouchListener(Runnable { shareVideoWithIntent("com.whatsapp") }))
        findViewById<ImageButton>(R.id.instagramButton).setOnTouchListener(onShareButtonAnimateTouchListener(Runnable { shareVideoWithIntent("com.instagram.android") }))
        findViewById<ImageButton>(R.id.otherButton).setOnTouchListener(onShareButtonAnimateTouchListener(Runnable {
            // Counts as shared as soon as the chooser opens, even if the user then backs out of
            // it.
            shared = true

            val share = Intent()
            share.setAction(Intent.ACTION_SEND)
            share.setType("video/*")
            // The authority is the prefix plus the provider class's simple name. It has to match
            // the provider's declared authority, or getUriForFile throws.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this,
                    "com.evnevan.evnevan.utils." + EvneVanFileProvider::class.java.simpleName,
                    presenter.videoFile))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, getString(R.string.share)))
        }))

        findViewById<Button>(R.id.closeButton).setOnClickListener { showCloseDialog() }
        findViewById<ImageButton>(R.id.videoButton).setOnClickListener { Navigator.startVideoPlayerActivity(this, presenter.videoFile.path) }

        // View elevation exists only from Lollipop, so older devices keep flat views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 10 dp converted to pixels, e.g. 30 px at density 3.0.
            val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)

            findViewById<ImageView>(R.id.videoImageView).elevation = dp
            findViewById<ImageButton>(R.id.videoButton).elevation = dp
        }

        // Loading the thumbnail needs the view's laid-out height, so it waits for the first
        // pre-draw pass.
        findViewById<ImageView>(R.id.videoImageView).viewTreeObserver.addOnPreDrawListener(ThumbnailPreDrawListener(this))

        // Scales animationImageView to full size from whatever scale the layout gives it, starting
        // half a second in and easing out over one second.
        with(AnimatorSet()) {
            duration = 1000
            startDelay = 500
            interpolator = DecelerateInterpolator(1.5F)

            playTogether(ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.animationImageView), View.SCALE_X, 1.0F), ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.animationImageView), View.SCALE_Y, 1.0F))
            start()
        }
    }

    override fun onBackPressed() = showCloseDialog()

    /**
     * Confirming dismisses the dialog and opens the camera screen; cancel only dismisses it.
     */
    private fun showCloseDialog() {
        AlertDialog.Builder(this)
                .setMessage(if (shared) getString(R.string.ask_finish) else getString(R.string.ask_finish_no_sharing))
                .setPositiveButton(if (shared) getString(R.string.confirm) else getString(R.string.exit), { dialog, which -> dialog.dismiss(); Navigator.startCameraActivity(this) })
                .setNegativeButton(R.string.cancel, CancelDialogListener)
                .show()
    }

    /**
     * A null action still gets the press animation but does nothing on release.
     */
    private fun onShareButtonAnimateTouchListener(runnableAction: Runnable?) = ShareTouchListener(this, runnableAction)

    /**
     * In this code it is called only from AnimateScreenRunnable, after the thumbnail has loaded.
     */
    internal fun animateScreen() {
        for (imageButton in arrayOf(findViewById<ImageButton>(R.id.facebookButton), findViewById<ImageButton>(R.id.whatsAppButton), findViewById<ImageButton>(R.id.instagramButton), findViewById<ImageButton>(R.id.otherButton))) {
            // Each button jumps 1000 px below its place and slides back up by the same amount. A
            // random delay of 0 to 150 ms staggers their arrival.
            imageButton.translationY = 1000f
            imageButton.animate().translationYBy(-1000f).setDuration(1500).setStartDelay((Math.random() * 150).toLong()).setInterpolator(MusicItemAnimator.BackOutInterpolator()).start()
        }

        // The thumbnail starts at 10% size and fully transparent, then grows and fades in over 1.5
        // s.
        findViewById<ImageView>(R.id.videoImageView).scaleX = 0.1f
        findViewById<ImageView>(R.id.videoImageView).scaleY = 0.1f
        findViewById<ImageView>(R.id.videoImageView).alpha = 0.0f

        findViewById<ImageView>(R.id.videoImageView).animate().alpha(1.0f).setDuration(1500).start()
        findViewById<ImageView>(R.id.videoImageView).animate().scaleX(1.0f).setDuration(1500).setInterpolator(MusicItemAnimator.BackOutInterpolator(1.2f)).start()
        findViewById<ImageView>(R.id.videoImageView).animate().scaleY(1.0f).setDuration(1500).setInterpolator(MusicItemAnimator.BackOutInterpolator(1.2f)).start()
    }

    private fun setUpFonts() {
        val bubbleTypeface = Typeface.createFromAsset(assets, "fonts/Amelia-Rounded-Regular.otf")
        findViewById<TextView>(R.id.titleTextView).typeface = bubbleTypeface

        findViewById<TextView>(R.id.shareTextView).typeface = Typeface.createFromAsset(assets, "fonts/AmeliaRoundedUP-Bold.otf")
        findViewById<Button>(R.id.closeButton).typeface = bubbleTypeface
    }

    /**
     * Shows the video's first frame and widens the view to match the frame's aspect ratio at the
     * view's current height, so it must run after layout. Any failure is printed and leaves the
     * view as it is, including a null frame failing at bitmap.width.
     */
    internal fun showVideoThumbnail() {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(presenter.videoFile.path)
            // The time is in microseconds; 0 asks for the frame at the start of the video.
            val bitmap = retriever.getFrameAtTime(0)

            findViewById<ImageView>(R.id.videoImageView).setImageBitmap(bitmap)

            // Match the view width to the first frame's aspect ratio
            val vPadding = findViewById<ImageView>(R.id.videoImageView).paddingTop + findViewById<ImageView>(R.id.videoImageView).paddingBottom
            val layoutParams = findViewById<ImageView>(R.id.videoImageView).layoutParams
            // Example: height 500 with padding 20+20 gives vPadding 40, and a 1280x720 frame gives
            // 460*1280/720 = 817, plus 40 = 857 px. Multiplying before dividing stops integer
            // division from truncating the ratio.
            layoutParams.width = (findViewById<ImageView>(R.id.videoImageView).height - vPadding) * bitmap.width / bitmap.height + vPadding
            findViewById<ImageView>(R.id.videoImageView).layoutParams = layoutParams
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        retriever.release()

    }

    private fun shareVideoWithIntent(intentPackage: String) {
        // Set before the install check, so opening the store page also counts as shared.
        shared = true

        val uriForFile = FileProvider.getUriForFile(this, "com.evnevan.evnevan.utils." + EvneVanFileProvider::class.java.simpleName, presenter.videoFile)

        val intent = Intent()
        intent.setPackage(intentPackage)
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
        intent.setType("video/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // No matching activity means the app is missing or does not accept this share. The
        // tracking event is sent only when the app is actually launched.
        if (packageManager.queryIntentActivities(intent, 0).size > 0) {
            MixPanelTracking.trackShareAction(this, intentPackage, presenter.songName, presenter.categoryName)
            startActivity(intent)
        } else {
            // Target app not installed: open its store page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intentPackage)))
        }
    }
}
