/*
 * Records videos of up to one minute with the legacy android.hardware.Camera API and
 * MediaRecorder, previewed in a TextureView, and also lets the user pick a stored video instead.
 * Either result is checked against a minimum length and handed to the edition or muxer screen
 * through Navigator. Preview starts from onResume and from the texture callback once all four
 * runtime permissions are held. A capture click, once notification-policy access is granted, runs
 * MediaPrepareTask off the main thread to prepare and start the recorder; its result drives the
 * button state and a 60-second countdown. mCamera, mMediaRecorder, isRecording and currentRotation
 * are shared by the preview, recording, orientation and teardown paths; the camera is unlocked
 * before MediaRecorder takes it and locked again after the recorder is released, and the ringer is
 * silenced for the recording and restored in stopAll.
 */
package com.evnevan.evnevan.modules.main

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.Camera
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BaseActivity
import com.evnevan.evnevan.common.Navigator
import com.evnevan.evnevan.common.utils.EvneVanFileProvider
import com.evnevan.evnevan.common.utils.ViewUtils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import nucleus.factory.RequiresPresenter

/**
 * Registers itself as the TextureView's surface listener, so preview setup can follow the
 * texture's lifecycle.
 */
@RequiresPresenter(CameraPresenter::class)
class CameraActivity : BaseActivity<CameraPresenter>(),
    TextureView.SurfaceTextureListener {

    /**
     * Read once in onCreate from the system auto-rotate setting; true when auto-rotate is off.
     */
    private var autoRotationIsOff: Boolean = false
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Device rotation in quarter turns, as bucketed by orientationEventListener, which only
     * assigns 0, 1 and 3. setCameraDisplayOrientation maps it to 0, 90, 180 or 270 degrees.
     */
    private var currentRotation: Int = 0
    /**
     * Written by setCameraDisplayOrientation with the angle derived from the camera's sensor
     * orientation and currentRotation, mirrored for the front camera.
     */
    private var orientationDegrees = 0

    /**
     * Each read asks CameraHelper again for the side chosen by isFrontCameraSelected. When that
     * yields null, it also shows an alert naming the missing side. Callers keep the result in
     * mCamera.
     */
    private val selectedCamera: Camera?
        get() {
            val camera = if (isFrontCameraSelected) {
                CameraHelper.getDefaultFrontFacingCameraInstance()
            } else {
                CameraHelper.getDefaultCameraInstance()
            }

            if (camera == null) {
                if (isFrontCameraSelected) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.camera_no_front_camera_available))
                        .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }.show()
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.camera_no_back_camera_available))
                        .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }.show()
                }
            }

            return camera
        }

    /**
     * The facing constant of the selected side, passed as the camera id to Camera.getCameraInfo in
     * setCameraDisplayOrientation.
     */
    private val selectedCameraId: Int
        get() = if (isFrontCameraSelected) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK

    /**
     * Running total of the rotation applied to the overlay views. It accumulates rather than being
     * set absolutely, so each animation turns from the current angle by the chosen step.
     */
    private var viewsRotation: Float = 0f
    /**
     * Separate listener that only watches for landscape while auto-rotate is locked. It is null
     * whenever it is not active, so disableOrientationEventListener can be called repeatedly.
     */
    private var orientationListener: OrientationEventListener? = null
    /**
     * Once set, no further landscape alert is shown, and onResume no longer restarts the landscape
     * listener.
     */
    private var userAlertedAboutDeviceOrientationState: Boolean = false

    /**
     * Set true from MediaPrepareTask's background thread after MediaRecorder.start succeeds, and
     * set false in stopAll. While true, it blocks overlay rotation and the landscape alert.
     */
    private var isRecording: Boolean = false
    private var mCamera: Camera? = null
    private var mMediaRecorder: MediaRecorder? = null
    /**
     * Set by the countdown once progress passes the minimum-length mark. stopAll uses it to choose
     * between the edition screen and the too-short alert.
     */
    private var minVideoLengthReached: Boolean = false
    /**
     * Chooses the side for selectedCamera and selectedCameraId; kept across recreation through the
     * saved instance state.
     */
    private var isFrontCameraSelected: Boolean = false

    /**
     * Ringer mode saved before silencing. -1 means none has been saved, and then setUserRingerMode
     * does nothing.
     */
    private var userRingerMode: Int = -1

    /**
     * Started by startProgressAnimation and cancelled by stopProgressAnimation; its onFinish only
     * updates the label.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Formats remaining milliseconds as m:ss, in UTC so the time zone adds no offset.
     */
    private val countdownFormat = SimpleDateFormat("m:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * File the current recording is written to. stopAll deletes it when stopping right after start
     * throws; otherwise its path is passed to the edition screen.
     */
    private var mOutputFile: File? = null
    /**
     * Time of the previous back press, used for the two-second double-press rule in onBackPressed.
     */
    private var lastBackPressed: Long = 0

    override fun getLayoutId(): Int = R.layout.activity_camera

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpFonts()

        autoRotationIsOff = isAutoRotationLocked()

        // If auto-rotate is already locked, start watching for landscape right away. onResume may
        // call this again without creating a second listener, because
        // startDeviceOrientationListener disables any existing one first.
        if (autoRotationIsOff) {
            startDeviceOrientationListener()
        }

        // Created here, but enabled only in onResume and disabled in onPause. It buckets the
        // reported angle into three ranges and acts only on a change of bucket while a camera is
        // open: it updates the camera orientation and rotates the overlay views by a relative
        // step. The unknown value -1, reported when the device lies flat, matches no range and
        // changes nothing.
        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // We protect the rotation while recording
                if (isRecording) return
                var rotation = -1f // -1f is no rotation

                // Upright bucket: coming from 3 the views turn -90, and coming from 1 they turn
                // +90.
                if (orientation in 0..45 || orientation in 316..360) {

                    if ((currentRotation != 0 && mCamera != null)) {
                        rotation = if (currentRotation == 3) -90f else 90f
                        currentRotation = 0
                    } else
                        rotation = -1f
                }
                else if (orientation in 46..180) {
                    if (currentRotation != 1 && mCamera != null) {
                        rotation = if (currentRotation == 3) 180f else -90f
                        currentRotation = 1
                    } else
                        rotation = -1f
                }
                else if (orientation in 181..315) {
                    if (currentRotation != 3 && mCamera != null) {
                        rotation = if (currentRotation == 1) -180f else 90f
                        currentRotation = 3
                    } else
                        rotation = -1f
                }

                // Passing null as the recorder only recomputes orientation; the recorder hint is
                // set in prepareVideoRecorder. All four overlay views animate together to the new
                // cumulative angle.
                if (rotation != -1f) {
                    setCameraDisplayOrientation(selectedCameraId, mCamera!!, null /* not recording, no recorder */)
                    viewsRotation += rotation
                    val set = AnimatorSet()
                    set.playTogether(
                        ObjectAnimator.ofFloat<View>(findViewById(R.id.camera_time_title_textview), View.ROTATION, viewsRotation),
                        ObjectAnimator.ofFloat<View>(findViewById(R.id.camera_button_pick_video), View.ROTATION, viewsRotation),
                        ObjectAnimator.ofFloat<View>(findViewById(R.id.recordLayout), View.ROTATION, viewsRotation),
                        ObjectAnimator.ofFloat<View>(findViewById(R.id.camera_button_toggle), View.ROTATION, viewsRotation)
                    )
                    set.start()
                }
            }
        }
    }

    /**
     * Re-applies the immersive flags whenever the window regains focus, since dialogs and other
     * windows can bring the system bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) setFullScreen(findViewById(android.R.id.content))
    }

    override fun setUpViews(savedInstanceState: Bundle?) {
        // Also re-applied whenever the system UI visibility changes, so bars that appear are
        // hidden again.
        findViewById<View>(android.R.id.content).setOnSystemUiVisibilityChangeListener({ visibility -> setFullScreen(findViewById(android.R.id.content)) })

        // Initialize state
        if (savedInstanceState != null) {
            // Restores the chosen camera side after recreation.
            isFrontCameraSelected = savedInstanceState.getBoolean(IS_FRONT_CAMERA_SELECTED_PARAM, false)
        }

        // Set up Texture Surface
        val surfacePreview = findViewById<TextureView>(R.id.camera_surface_view)
        // The TextureView reports its texture lifecycle back to this activity, which starts the
        // preview from onSurfaceTextureAvailable.
        surfacePreview.surfaceTextureListener = this

        val pickVideoButton = findViewById<ImageButton>(R.id.camera_button_pick_video)
        ViewUtils.onSafeClick(pickVideoButton, View.OnClickListener { onPickVideoClick() })

        val captureButton = findViewById<ImageButton>(R.id.camera_button_capture)
        ViewUtils.onSafeClick(captureButton, View.OnClickListener { onCaptureClick() })

        val toggleButton = findViewById<ImageButton>(R.id.camera_button_toggle)
        ViewUtils.onSafeClick(toggleButton, View.OnClickListener { onToggleCameraClick() })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_FRONT_CAMERA_SELECTED_PARAM, isFrontCameraSelected)
    }

    /**
     * Resets the time label to the full duration and restarts the landscape watch unless the user
     * was already alerted. It then enables the rotation listener and opens the preview;
     * startPreview may instead request permissions and return.
     */
    override fun onResume() {
        super.onResume()

        updateStartRecordingInfo()

        if (isAutoRotationLocked() && !userAlertedAboutDeviceOrientationState) {
            startDeviceOrientationListener()
        }
        orientationEventListener.enable()

        startPreview()
    }

    override fun onPause() {
        super.onPause()

        // If we are recording when the activity is paused -> cancel the recording
        if (isRecording) {
            stopAll(true)
        }

        disableOrientationEventListener()
        releaseMediaRecorder()
        releaseCamera()
        orientationEventListener.disable()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the notification-policy settings screen with RESULT_OK retries the
        // capture click that sent the user there.
        if (requestCode == NOTIFICATION_POLICY_ACCESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onCaptureClick()
        } else if (requestCode == VIDEO_PICK_REQUEST_CODE) {

            // Releases any recorder and camera and reopens the preview before deciding what to do
            // with the picked video.
            stopAllAndKeepPreview()

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {

                        // Make sure the URI can be opened
                        val inputStream: InputStream?
                        try {
                            // Opening and closing a stream only checks that the content resolver
                            // can read the URI; an exception ends with an error message.
                            inputStream = contentResolver.openInputStream(uri)
                        } catch (e: Exception) {
                            showError(getString(R.string.video_not_retrieved))
                            return
                        }
                        inputStream?.close()

                        // Check for video length
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(this, uri)
                        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // Without a duration the length cannot be checked.
                        if (time == null) {
                            retriever.release()
                            showError(getString(R.string.video_not_retrieved))
                            return
                        }
                        // The duration metadata is a decimal string of milliseconds.
                        val timeInMillis = java.lang.Long.parseLong(time)

                        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        // A file without rotation metadata is upright.
                        val rotationDegrees = Integer.parseInt(rotation ?: "0")

                        retriever.release()

                        // Under 5000 ms shows the too-short alert, and over 60000 ms goes to the
                        // edition screen with the URI. Anything from 5000 to 60000 inclusive goes
                        // to the muxer with the file path and rotation; for example, a 30 s clip
                        // tagged 90 goes to the muxer with 90.
                        if (timeInMillis < MIN_VIDEO_LENGTH_MS) {
                            showVideoTooShortAlert()
                        } else if (timeInMillis > MAX_RECORDING_TIME) {
                            // If the video is too long we open the edition activity
                            Navigator.startVideoEditionActivity(this, uri)
                        } else {
                            Navigator.startMuxerActivity(this, EvneVanFileProvider.getRealPathFromURI(this, uri), rotationDegrees, false)
                        }

                        // Returning here means the final error message is reached only when the
                        // result has no data or no URI.
                        return
                    }
                }
                showError(getString(R.string.video_not_retrieved))
            }
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // While recording, a back press more than two seconds after the previous one only shows a
        // toast. A second press within two seconds, or any press when not recording, leaves
        // normally. lastBackPressed is updated on every press, including the one that shows the
        // toast.
        if (isRecording && currentTime > lastBackPressed + 2 * 1000) {
            Toast.makeText(this, getString(R.string.doubleBackPressAlert), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
        lastBackPressed = currentTime
    }

    /**
     * The OK button releases and reopens the preview and resets the label to 1:00, leaving the
     * screen ready for another attempt.
     */
    private fun showVideoTooShortAlert() {
        AlertDialog.Builder(this)
            .setTitle(R.string.video_too_short_title)
            .setMessage(R.string.video_too_short_message)
            .setPositiveButton(R.string.ok) { dialog, which ->
                dialog.dismiss()
                stopAllAndKeepPreview()
                updateStartRecordingInfo()
            }.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Indices follow the request order in startPreview: camera, audio, read storage, write
            // storage. All four must be granted to start the preview. Any denial, or an empty
            // result when the request is interrupted, closes the activity.
            PERMISSIONS_REQUEST_CODE -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                grantResults[3] == PackageManager.PERMISSION_GRANTED
            ) {
                startPreview()
            } else {
                finish()
            }
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly. The layout flags keep the content laid out as if the bars were absent.
     */
    private fun setFullScreen(decorView: View) {
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Applies the bundled rounded font to the countdown label.
     */
    private fun setUpFonts() {
        var typeface = Typeface.createFromAsset(assets, "fonts/Amelia-Rounded-Regular.otf")
        val titleTextView = findViewById<TextView>(R.id.camera_time_title_textview)
        titleTextView.typeface = typeface
    }

    /**
     * Auto-rotate counts as locked whenever ACCELEROMETER_ROTATION is not 1, including when the
     * setting is missing and the default 0 is returned.
     */
    private fun isAutoRotationLocked(): Boolean {
        val accelerometerRotation = Settings.System.getInt(
            contentResolver,
            Settings.System.ACCELEROMETER_ROTATION,
            0
        )

        return accelerometerRotation != 1
    }

    /**
     * Landscape means 55..125 or 235..305 degrees, leaving margins around the exact quarter turns.
     * The first landscape reading while auto-rotate is locked shows the alert once and stops the
     * listener. With auto-rotate on, the listener simply stops. Readings while recording or after
     * the alert are ignored.
     */
    private fun checkDeviceRotationState(orientationDegrees: Int) {
        val deviceInLandScapeMode = (orientationDegrees in 55..125)
                || (orientationDegrees in 235..305)
        if (isRecording || userAlertedAboutDeviceOrientationState) return

        if (deviceInLandScapeMode) {
            if (isAutoRotationLocked()) {
                userAlertedAboutDeviceOrientationState = true
                disableOrientationEventListener()

                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.camera_autoration_locked))
                    .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }.show()
            } else {
                disableOrientationEventListener()
            }
        }
    }

    /**
     * Does nothing when no landscape listener exists; otherwise it stops the listener and clears
     * the reference.
     */
    private fun disableOrientationEventListener() {
        if (orientationListener != null) {
            orientationListener!!.disable()
            orientationListener = null
        }
    }

    /**
     * Stops any earlier instance first, so at most one landscape listener is enabled at a time.
     */
    private fun startDeviceOrientationListener() {
        disableOrientationEventListener()

        orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

            override fun onOrientationChanged(orientationDegrees: Int) {
                checkDeviceRotationState(orientationDegrees)
            }
        }
        orientationListener!!.enable()
    }

    /**
     * A click while recording stops and finishes the recording. Otherwise, on Android 6.0 and
     * later, missing notification-policy access sends the user to its settings screen, and
     * onActivityResult retries the click. With access, MediaPrepareTask prepares and starts
     * recording off the main thread, holding the activity only weakly.
     */
    @SuppressLint("InlinedApi")
    private fun onCaptureClick() {
        if (isRecording) {
            stopAll()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.isNotificationPolicyAccessGranted) {
                    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    startActivityForResult(intent, NOTIFICATION_POLICY_ACCESS_REQUEST_CODE)
                    return
                }
            }

            MediaPrepareTask(WeakReference(this)).execute(null, null, null)
        }
    }

    private fun onPickVideoClick() {
        pickVideo()
    }

    /**
     * Opens a chooser over ACTION_PICK for videos in external media; the result arrives in
     * onActivityResult under VIDEO_PICK_REQUEST_CODE.
     */
    private fun pickVideo() {
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(pickIntent, "")
        startActivityForResult(chooserIntent, VIDEO_PICK_REQUEST_CODE)
    }

    private fun stopAllAndKeepPreview() {
        stopAll()
        startPreview()
    }

    /**
     * Used when switching cameras: the preview fades out over 600 ms and only then reopens, with
     * startPreview fading it back in over 1200 ms.
     */
    private fun stopAllAndKeepPreviewAnimated() {
        stopAll()
        fadeOutPreview(Runnable { startPreview() })
    }

    /**
     * cancelRecording true skips the navigation after stopping; onPause passes it. When not
     * recording, this only releases the recorder and camera.
     */
    private fun stopAll(cancelRecording: Boolean = false) {
        if (isRecording) {
            try {
                mMediaRecorder!!.stop()
            } catch (e: RuntimeException) {
                // RuntimeException thrown when stop() method is called immediately after start().
                // In this case the output file is not properly constructed ans should be deleted.
                Log.d(TAG, "RuntimeException: stop() is called immediately after start()")
                if (mOutputFile != null) mOutputFile!!.delete()
            }

            // Releasing the recorder also locks the camera back for the app.
            releaseMediaRecorder()

            if (mCamera != null)
                mCamera!!.lock()
            // Resets the buttons and cancels the countdown before the flag is cleared.
            setRecordingState(false)
            isRecording = false

            releaseCamera()

            // Restores the ringer mode saved when recording started, half a second later.
            setUserRingerMode()

            // Only continue if the activity is not finishing and the recording was not cancelled
            if (!isFinishing && !cancelRecording) {
                // A stop 3 s into the countdown leaves minVideoLengthReached false and shows the
                // too-short alert. From about 5.2 s it is true, and the file goes to the edition
                // screen.
                if (minVideoLengthReached) {
                    Navigator.startVideoEditionActivity(this, Uri.parse(mOutputFile?.path))
                } else
                    showVideoTooShortAlert()
            }
        } else {
            releaseMediaRecorder()
            releaseCamera()
        }

    }

    /**
     * Resets and releases the recorder, then locks the camera so the app owns it again after the
     * unlock in prepareVideoRecorder. Any exception is printed and not rethrown.
     */
    private fun releaseMediaRecorder() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder!!.reset()
                mMediaRecorder!!.release()
                mMediaRecorder = null
                mCamera!!.lock()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the preview, frees the camera and clears mCamera, so later code sees no open camera.
     */
    private fun releaseCamera() {
        if (mCamera != null) {
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
        }
    }

    /**
     * On Android 6.0 and later, if any of the four permissions is missing, all four are requested
     * and the method returns; onRequestPermissionsResult calls back here once all are granted.
     * Otherwise it opens the selected camera, binds it to the TextureView and applies parameters
     * sized for the view. It then starts the preview, fades it in and sets the display
     * orientation. Camera and texture failures are printed, and whatever camera was opened stays
     * in mCamera.
     */
    private fun startPreview() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    PERMISSIONS_REQUEST_CODE
                )
                return
            }
        }

        mCamera = selectedCamera

        if (mCamera != null) {
            try {
                val surfacePreview = findViewById<TextureView>(R.id.camera_surface_view)
                mCamera!!.setPreviewTexture(surfacePreview.surfaceTexture)

                // The profile only sizes the preview here; getCameraParameters overwrites its
                // frame size.
                val profile = CamcorderProfile.get(QUALITY_PREVIEW)
                mCamera!!.parameters = getCameraParameters(profile)
                mCamera!!.startPreview()
                fadeInPreview(null)

                setCameraDisplayOrientation(selectedCameraId, mCamera!!, null)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Runs on MediaPrepareTask's background thread and follows MediaRecorder's required order:
     * camera configured and previewing, orientation hint, camera unlocked and handed over, sources
     * before the profile, output file, then prepare. Returns false on any failure, releasing the
     * recorder where prepare threw. A true result leaves a prepared recorder ready for start.
     */
    private fun prepareVideoRecorder(): Boolean {
        try {
            // Reuses the preview camera when one is open; otherwise opens the selected one.
            if (mCamera == null) {
                mCamera = selectedCamera
            }

            val profile = CamcorderProfile.get(QUALITY_RECORDING)
            val parameters = getCameraParameters(profile)
            mCamera!!.parameters = parameters

            try {
                val surfacePreview = findViewById<TextureView>(R.id.camera_surface_view)
                mCamera!!.setPreviewTexture(surfacePreview.surfaceTexture)
                mCamera!!.startPreview()
            } catch (e: IOException) {
                Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.message)
                return false
            }

            mMediaRecorder = MediaRecorder()
            // The orientation hint comes from currentRotation, which the orientation listener
            // leaves unchanged while recording.
            setCameraDisplayOrientation(selectedCameraId, mCamera!!, mMediaRecorder)

            // Unlock camera to let MediaRecorder use it
            mCamera!!.unlock()

            mMediaRecorder!!.setCamera(mCamera)
            mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
            mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

            // The profile carries the frame size chosen in getCameraParameters, so recorded frames
            // match the preview size.
            mMediaRecorder!!.setProfile(profile)

            mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO)
            // A null output file ends preparation before prepare; the task then releases the
            // recorder.
            if (mOutputFile == null) {
                return false
            }

            mMediaRecorder!!.setOutputFile(mOutputFile!!.path)

            try {
                mMediaRecorder!!.prepare()
            } catch (e: IllegalStateException) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.message)
                releaseMediaRecorder()
                return false
            } catch (e: IOException) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.message)
                releaseMediaRecorder()
                return false
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Starts from the camera's current parameters and asks CameraHelper for a size based on the
     * supported video and preview sizes and the TextureView's dimensions. With a profile, that
     * size is written into the profile and used as the preview size, keeping preview and recording
     * the same. Continuous-video focus is enabled when the camera lists it. The caller must still
     * set the returned parameters on the camera.
     */
    private fun getCameraParameters(profile: CamcorderProfile?): Camera.Parameters {
        val cameraParameters = mCamera!!.parameters
        val previewSizes = cameraParameters.supportedPreviewSizes
        val videoSizes = cameraParameters.supportedVideoSizes
        val surfacePreview = findViewById<TextureView>(R.id.camera_surface_view)
        val optimalVideoSize = CameraHelper.getOptimalVideoSize(
            videoSizes,
            previewSizes,
            surfacePreview.width,
            surfacePreview.height
        )

        if (profile != null) {
            profile.videoFrameWidth = optimalVideoSize!!.width
            profile.videoFrameHeight = optimalVideoSize.height
            cameraParameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight)
        }

        // Focus
        if (cameraParameters.supportedFocusModes != null &&
            cameraParameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
        ) {
            cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        }
        return cameraParameters
    }

    /**
     * Flips the side before stopping, so the reopened preview uses the other camera.
     */
    private fun onToggleCameraClick() {
        isFrontCameraSelected = !isFrontCameraSelected
        stopAllAndKeepPreviewAnimated()
    }

    /**
     * The end action runs only when the fade completes, so the next preview starts after the old
     * one has faded out.
     */
    private fun fadeOutPreview(endAction: Runnable?) {
        if (endAction != null)
            findViewById<TextureView>(R.id.camera_surface_view).animate().alpha(0f).setDuration(FADE_OUT_PREVIEW_DURATION_MS.toLong()).withEndAction(endAction).start()
        else
            findViewById<TextureView>(R.id.camera_surface_view).animate().alpha(0f).setDuration(FADE_OUT_PREVIEW_DURATION_MS.toLong()).start()
    }

    private fun fadeInPreview(endAction: Runnable?) {
        if (endAction != null)
            findViewById<TextureView>(R.id.camera_surface_view).animate().alpha(1f).setDuration(FADE_IN_PREVIEW_DURATION_MS.toLong()).withEndAction(endAction).start()
        else
            findViewById<TextureView>(R.id.camera_surface_view).animate().alpha(1f).setDuration(FADE_IN_PREVIEW_DURATION_MS.toLong()).start()
    }

    /**
     * Saves the current ringer mode before silencing, so setUserRingerMode can restore it after
     * recording.
     */
    private fun setRingerModeSilent() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        userRingerMode = audioManager.ringerMode
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT

    }

    /**
     * Restores after 500 ms through a Handler on the calling thread's looper, which is why
     * MediaPrepareTask calls this through runOnUiThread.
     */
    private fun setUserRingerMode() {
        if (userRingerMode > -1) {
            // Restore the user's ringer mode after a short delay
            Handler().postDelayed({
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.ringerMode = userRingerMode
            }, 500)
        }
    }

    /**
     * Entering the recording state hides the pick and toggle buttons and the capture button;
     * startProgressAnimation then fades the capture button back in with the stop icon. Leaving it
     * shows the record icon and the other buttons and cancels the countdown. Called from
     * onPostExecute on the main thread and from stopAll.
     */
    private fun setRecordingState(recordingState: Boolean) {
        if (recordingState) {
            findViewById<ImageButton>(R.id.camera_button_capture).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.camera_button_capture).setImageResource(R.drawable.ic_stop)
            findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).progress = 0f
            findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.camera_button_pick_video).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.camera_button_toggle).visibility = View.INVISIBLE

            startProgressAnimation()
        } else {
            findViewById<ImageButton>(R.id.camera_button_capture).setImageResource(R.drawable.ic_record)
            findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.camera_button_pick_video).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.camera_button_toggle).visibility = View.VISIBLE
            stopProgressAnimation()
            findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).progress = 0f
        }
    }

    /**
     * Maps currentRotation to 0, 90, 180 or 270 degrees and stores the sensor-relative angle in
     * orientationDegrees. The preview itself is always set to 90 degrees. With a recorder, the
     * hint is (90 + degrees) % 360 for the back camera and (270 + degrees) % 360 for the front.
     * For example, currentRotation 1 gives 180 on the back camera and 0 on the front.
     */
    private fun setCameraDisplayOrientation(cameraId: Int, camera: Camera, mediaRecorder: MediaRecorder?) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val quarterTurnDegrees = 90
        var degrees = 0

        when (currentRotation) {
            0 -> degrees = 0
            1 -> degrees = quarterTurnDegrees
            2 -> degrees = quarterTurnDegrees * 2
            3 -> degrees = 3 * quarterTurnDegrees
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front sensor at 270 with degrees 90 gives (270 + 90) % 360 = 0, and the mirror
            // step keeps 0. A back sensor at 90 with degrees 0 gives 90.
            orientationDegrees = (info.orientation + degrees) % 360
            orientationDegrees = (360 - orientationDegrees) % 360 // compensate the mirror
        } else { // back-facing
            orientationDegrees = (info.orientation - degrees + 360) % 360
        }

        camera.setDisplayOrientation(90)

        mediaRecorder?.let {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The mirror step is applied a second time here, so with a recorder the stored
                // front-camera angle is (info.orientation + degrees) % 360.
                orientationDegrees = (360 - orientationDegrees) % 360 // compensate the mirror
                it.setOrientationHint((quarterTurnDegrees * 3 + degrees) % 360)
            } else {
                it.setOrientationHint((quarterTurnDegrees + degrees) % 360)
            }
        }
    }

    /**
     * Starts a 60 s countdown that ticks every 100 ms. The minimum-length mark is round(5000 /
     * 60000 * 100) = 8 percent, and the last-seconds mark is ceil(55000 / 60000 * 100) = 92
     * percent. The label starts at 0:00, and the stop button fades in before the first tick.
     */
    private fun startProgressAnimation() {
        var i = 0

        val minVideoLengthProgress = Math.round(MIN_VIDEO_LENGTH_MS / MAX_RECORDING_TIME.toDouble() * 100.0)
        val maxVideoLengthBeforeLastCountdownProgress = Math.ceil(MAX_VIDEO_LENGTH_BEFORE_COUNTDOWN_MS / MAX_RECORDING_TIME.toDouble() * 100.0)
        minVideoLengthReached = false

        updateRecordingTimeInfo(0, false)
        enableStopButton()

        countDownTimer = object : CountDownTimer(MAX_RECORDING_TIME, TICK_RECORDING_TIME) {
            override fun onTick(millisUntilFinished: Long) {
                // Progress in percent of the maximum recording time
                val progressValue = (MAX_RECORDING_TIME - (millisUntilFinished - 2 * TICK_RECORDING_TIME)) * 100 / MAX_RECORDING_TIME

                findViewById<CircleProgressBar>(R.id.camera_recording_progress_bar).progress = progressValue.toFloat()

                if (!minVideoLengthReached && progressValue > minVideoLengthProgress) {
                    minVideoLengthReached = true
                }

                // Update the time label once per second
                if (i % 10 == 0) {
                    val lastSeconds = progressValue >= maxVideoLengthBeforeLastCountdownProgress
                    updateRecordingTimeInfo(millisUntilFinished + TICK_RECORDING_TIME, lastSeconds)
                }

                ++i
            }

            override fun onFinish() {
                // Shows 0:00 in the last-seconds style when the countdown runs out.
                updateRecordingTimeInfo(0, true)
            }
        }
        countDownTimer!!.start()
    }

    private fun enableStopButton() {
        // Posts to the main thread, where the capture button, hidden by setRecordingState, fades
        // from transparent to opaque.
        runOnUiThread {
            // Fade in the stop button
            findViewById<ImageButton>(R.id.camera_button_capture).alpha = 0f
            findViewById<ImageButton>(R.id.camera_button_capture).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.camera_button_capture).animate().alpha(1f).start()
        }
    }

    /**
     * Resets the label to white and the full duration before any recording.
     */
    private fun updateStartRecordingInfo() {
        findViewById<TextView>(R.id.camera_time_title_textview).setTextColor(resources.getColor(R.color.white))
        // 60000 shows as 1:00 in any time zone.
        findViewById<TextView>(R.id.camera_time_title_textview).text = countdownFormat.format(MAX_RECORDING_TIME)
    }

    /**
     * Formats the remaining milliseconds as m:ss. In the last seconds, the label grows to 1.5x
     * over 100 ms, and when that ends it turns coral and settles back to 1x over 400 ms. Otherwise
     * it is simply white.
     */
    private fun updateRecordingTimeInfo(millisUntilFinished: Long, lastSeconds: Boolean) {
        findViewById<TextView>(R.id.camera_time_title_textview).text = countdownFormat.format(millisUntilFinished)
        if (lastSeconds) {
            val view = findViewById<TextView>(R.id.camera_time_title_textview)
            view.animate().scaleX(1.5f).setInterpolator(EasingInterpolator(Ease.BACK_IN)).setDuration(100).start()
            view.animate().scaleY(1.5f).setInterpolator(EasingInterpolator(Ease.BACK_IN)).setDuration(100).withEndAction(Runnable {
                findViewById<TextView>(R.id.camera_time_title_textview).setTextColor(if (lastSeconds) view.resources.getColor(R.color.coral) else view.resources.getColor(R.color.white))
                view.animate().scaleX(1.0f).setInterpolator(EasingInterpolator(Ease.BACK_OUT)).setDuration(400).start()
                view.animate().scaleY(1.0f).setInterpolator(EasingInterpolator(Ease.BACK_OUT)).setDuration(400).start()
            }).start()
        } else
            findViewById<TextView>(R.id.camera_time_title_textview).setTextColor(if (lastSeconds) resources.getColor(R.color.coral) else resources.getColor(R.color.white))
    }

    private fun stopProgressAnimation() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Runs startPreview on a later main-thread message rather than inside the callback, so
        // getCameraParameters reads the view's width and height after this callback returns.
        findViewById<TextureView>(R.id.camera_surface_view).post { startPreview() }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Stops and frees the camera when the texture goes away. Returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (mCamera != null) {
            mCamera!!.stopPreview()
            mCamera!!.release()
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    companion object {

        private val TAG = "CameraActivity"

        fun createIntent(context: Context): Intent {
            return Intent(context, CameraActivity::class.java)
        }

        private val RESTRICT_RECORDING_TIME = false

        /**
         * Request codes for startActivityForResult and requestPermissions; onActivityResult and
         * onRequestPermissionsResult match on them.
         */
        private val NOTIFICATION_POLICY_ACCESS_REQUEST_CODE = 0
        private val PERMISSIONS_REQUEST_CODE = 0
        private val VIDEO_PICK_REQUEST_CODE = 10

        private val IS_FRONT_CAMERA_SELECTED_PARAM = "isFrontCameraSelected"

        // In milliseconds
        private val MAX_RECORDING_TIME: Long = 60000
        /**
         * Recording cap and countdown tick; at 100 ms, 600 ticks cover the 60000 ms cap.
         */
        private val TICK_RECORDING_TIME: Long = 100

        /**
         * Clips shorter than 5000 ms are rejected, and the final 5000 ms of the cap are shown as
         * the last seconds.
         */
        private val MIN_VIDEO_LENGTH_MS: Long = 5000
        private val MAX_VIDEO_LENGTH_BEFORE_COUNTDOWN_MS: Long = 55000
        /**
         * Preview and recording both use the high-quality profile, with its frame size replaced in
         * getCameraParameters.
         */
        private val QUALITY_PREVIEW = CamcorderProfile.QUALITY_HIGH
        private val QUALITY_RECORDING = CamcorderProfile.QUALITY_HIGH
        private val FADE_OUT_PREVIEW_DURATION_MS = 600
        private val FADE_IN_PREVIEW_DURATION_MS = 1200

        /**
         * Holds the activity only weakly, so the task does not keep a destroyed activity alive.
         * doInBackground prepares and starts the recorder and silences the ringer. onPostExecute,
         * on the main thread, either shows the recording UI or, on any failure, finishes the
         * activity.
         */
        class MediaPrepareTask(private val cameraActivityReference: WeakReference<CameraActivity>) : AsyncTask<Void, Void, Boolean>() {

            override fun doInBackground(vararg voids: Void): Boolean? {
                val cameraActivity = cameraActivityReference.get()
                if (cameraActivity != null) {
                    if (cameraActivity.prepareVideoRecorder()) {
                        // The ringer is silenced only after preparation succeeds, immediately
                        // before start.
                        cameraActivity.setRingerModeSilent()
                        try {
                            cameraActivity.mMediaRecorder!!.start()
                            cameraActivity.isRecording = true
                            return true
                        } catch (e: Exception) {
                            // Not recording: the ringer goes back and the recorder is released
                            // below, as after a failed prepare.
                            e.printStackTrace()
                            // setUserRingerMode creates a Handler, so it is run on the main
                            // thread.
                            cameraActivity.runOnUiThread { cameraActivity.setUserRingerMode() }
                        }
                    }
                }

                // prepare or start failed, release the recorder
                cameraActivity?.releaseMediaRecorder()

                // Reached after a failed prepare, a failed start, or a cleared reference.
                return false
            }

            override fun onPostExecute(result: Boolean?) {
                val cameraActivity = cameraActivityReference.get()
                // A null result is treated like false.
                if (result == null || !result) {
                    // prepare didn't work, close the activity
                    cameraActivity?.finish()
                } else {
                    cameraActivity?.setRecordingState(true)
                }
            }

        }
    }
}
