package com.evnevan.evnevan.modules.main

import android.hardware.Camera
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraHelper {

    const val MEDIA_TYPE_VIDEO = 2

    private const val OUTPUT_DIRECTORY_NAME = "EvneVan"

    fun getDefaultCameraInstance(): Camera? = getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK)

    fun getDefaultFrontFacingCameraInstance(): Camera? = getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)

    /**
     * Opens the first camera facing that way; null when there is none or it cannot be opened.
     */
    private fun getDefaultCamera(facing: Int): Camera? {
        val info = Camera.CameraInfo()
        for (cameraId in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info)
            if (info.facing == facing) {
                return try {
                    Camera.open(cameraId)
                } catch (e: RuntimeException) {
                    null
                }
            }
        }
        return null
    }

    /**
     * Camera sizes are landscape, so the view is compared by its long side over its short side. The
     * size nearest that aspect wins, and among equals the one whose long side is nearest the view's.
     * Without video sizes the preview sizes are used.
     */
    fun getOptimalVideoSize(videoSizes: List<Camera.Size>?, previewSizes: List<Camera.Size>, width: Int, height: Int): Camera.Size? {
        val sizes = videoSizes ?: previewSizes
        val viewLongSide = Math.max(width, height)
        val viewAspect = viewLongSide.toDouble() / Math.max(1, Math.min(width, height))
        return sizes.minWithOrNull(compareBy<Camera.Size>(
            { Math.abs(it.width.toDouble() / it.height - viewAspect) },
            { Math.abs(it.width - viewLongSide) }))
    }

    /**
     * A new timestamped video file in the output directory, or null for any other media type.
     */
    fun getOutputMediaFile(type: Int): File? {
        if (type != MEDIA_TYPE_VIDEO) {
            return null
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(getOutputDirectory(), "VID_$timeStamp.mp4")
    }

    /**
     * The app's media directory on external storage, created if missing.
     */
    fun getOutputDirectory(): File {
        val directory = File(Environment.getExternalStorageDirectory(), OUTPUT_DIRECTORY_NAME)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }
}
