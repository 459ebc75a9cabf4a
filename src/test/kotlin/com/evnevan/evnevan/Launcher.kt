package com.evnevan.evnevan

import android.app.Activity
import android.hardware.Camera
import com.evnevan.backend.BackendStub
import com.evnevan.evnevan.interactors.api.UserAPIInteractor
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start: plays the host's part (the backend stand-in on 127.0.0.1 and its setting, a back camera,
 * the user's grants), lets Robolectric create App and launch the launcher activity, lets the splash
 * pass and prints which screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    companion object {
        private lateinit var backend: BackendStub

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = Host.startBackend()
            println("Backend stand-in listening at ${backend.url()}")
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val users = UserAPIInteractor(application)
        Host.idleUntil { users.getUniqueId().isNotEmpty() || users.getToken().isEmpty() }
        println("Registration answered: token=${users.getToken()} uniqueId=${users.getUniqueId()}")

        Host.installCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        Host.grantInstallPermissions()
        Host.grantCameraPermissions()
        val launchIntent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launchIntent.component!!.className) as Class<Activity>, launchIntent).setup()
        println("Showing: ${splash.get().javaClass.simpleName}")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(splash.get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
        println("Showing: ${screen.get().javaClass.simpleName}")
    }
}
