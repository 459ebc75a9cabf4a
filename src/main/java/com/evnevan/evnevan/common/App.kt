/*
 * Sets up process-wide services when the application starts: push notifications, crash reporting,
 * analytics identity and the FFmpeg binary. On first launch, when the stored token is empty, it
 * builds an id from a random UUID plus the current epoch milliseconds. It stores a Base64 form of
 * that id as a provisional token and then asks the user API to register. Only on success are the
 * server's registrationId and the id persisted and analytics identified. Later launches reuse the
 * stored id for analytics.
 */
package com.evnevan.evnevan.common

import android.content.Context
import android.support.multidex.MultiDexApplication
import android.util.Base64
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.evnevan.evnevan.interactors.api.APIInteractor
import com.evnevan.evnevan.interactors.api.UserAPIInteractor
import com.onesignal.OneSignal
import io.fabric.sdk.android.Fabric
import org.json.JSONObject
import java.util.Date
import java.util.UUID

class App : MultiDexApplication() {

    companion object {
        private const val TAG = "App"
    }

    override fun onCreate() {
        super.onCreate()
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
        Fabric.with(this, Crashlytics())
        val userAPIInteractor = UserAPIInteractor(this)
        //First time app starts
        if (userAPIInteractor.getToken().isEmpty()) {
            val uniqueId = String.format("%s%s", UUID.randomUUID(), Date().time.toString())
            userAPIInteractor.setToken(generateToken(uniqueId))
            userAPIInteractor.updatePushToken(object : APIInteractor.APIResponseDataCallback {
                override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                    if (success) {
                        val jsonObject = JSONObject(any.toString())
                        userAPIInteractor.setToken(jsonObject.opt("registrationId") as String)
                        userAPIInteractor.setUniqueId(uniqueId)
                        MixPanelTracking.initMixPanel(this@App, uniqueId)
                        Log.d(TAG, "Token updated")
                    } else {
                        // Resetting both values to empty makes the next launch take the
                        // first-launch branch again, and analytics is not identified in this run.
                        userAPIInteractor.setToken("")
                        userAPIInteractor.setUniqueId("")
                        Log.d(TAG, "Token update failed")
                    }
                }
            })
        } else {
            MixPanelTracking.initMixPanel(this, userAPIInteractor.getUniqueId())
        }


        try {
            FFmpeg.getInstance(this).loadBinary(object : LoadBinaryResponseHandler() {
                override fun onStart() {

                }

                override fun onFailure() {

                }

                override fun onSuccess() {
                }

                override fun onFinish() {

                }
            })
        } catch (e: FFmpegNotSupportedException) {
            // Handle if FFmpeg is not supported by device
            e.printStackTrace()
        }
    }

    private fun generateToken(uniqueId: String): String {
        // Example: a 36-character UUID plus a 13-digit timestamp gives 49 bytes, which encode to
        // 68 Base64 characters; Base64.DEFAULT also appends a newline.
        return Base64.encodeToString(uniqueId.toByteArray(), Base64.DEFAULT)
    }
}
