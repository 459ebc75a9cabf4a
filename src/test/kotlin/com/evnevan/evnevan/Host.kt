package com.evnevan.evnevan

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.hardware.Camera
import android.os.Looper
import com.evnevan.backend.BackendStub
import com.evnevan.evnevan.interactors.api.APIInteractor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import java.io.File

/**
 * What a device and its user supply under Robolectric: the backend, cameras, grants.
 */
object Host {

    fun startBackend(): BackendStub {
        val backend = BackendStub.start(0, File("stubs/backend/catalogue.json"))
        System.setProperty(APIInteractor.API_URL_PROPERTY, backend.url())
        return backend
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    fun idleUntil(timeoutMillis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun installCamera(cameraId: Int, facing: Int) {
        ShadowCamera.addCameraInfo(cameraId, Camera.CameraInfo().apply {
            this.facing = facing
            orientation = 90
        })
        ShadowCamcorderProfile.addProfile(cameraId, 1,
            ShadowCamcorderProfile.createProfile(60, 2, 2, 4000000, 30, 1280, 720, 2, 3, 96000, 44100, 1))
    }

    fun grantCameraPermissions() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .setNotificationPolicyAccessGranted(true)
    }
}
