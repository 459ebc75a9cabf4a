/*
 * Keeps a token and a unique id in the app's default shared preferences and registers the device
 * for push messaging. updatePushToken reads the currently stored token, the device's ANDROID_ID,
 * the OS name, the SDK level and a timestamp one day ahead. It packs them into a User, posts it to
 * messaging/registrations, and reports the reply as a JSONObject through the default data
 * callback. Whatever token is stored when updatePushToken runs is the one sent, so setToken must
 * come first for a new token to be registered.
 */
package com.evnevan.evnevan.interactors.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import com.evnevan.evnevan.interactors.api.APIInteractor.APIResponseDataCallback
import com.evnevan.evnevan.model.Category
import com.evnevan.evnevan.model.User
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UserAPIInteractor(context: Context) : BaseAPIInteractor<Category>(context) {

    fun getToken(): String {
        return sharedPrefs.getString(TOKEN_KEY, "")
    }

    fun setToken(token: String) {
        // apply() writes to disk asynchronously, but the new value is visible right away to
        // getToken in the same process.
        sharedPrefs.edit().putString(TOKEN_KEY, token)?.apply()
    }

    fun getUniqueId(): String {
        return sharedPrefs.getString(UNIQUE_ID_KEY, "")
    }

    fun setUniqueId(uniqueId: String) {
        sharedPrefs.edit().putString(UNIQUE_ID_KEY, uniqueId)?.apply()
    }

    @SuppressLint("HardwareIds")
    fun  updatePushToken(callback: APIResponseDataCallback) {
        val token = getToken()

        // ANDROID_ID is read from the device settings on each call rather than stored in
        // preferences.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val date = getExpirationDate()

        val user = User(token, deviceId, UserAPIInteractor.ANDROID_OS, SDK_INT, date)
        APIInteractor.getUserAPIInteractor(context)
            .postUserToken(user)
            .enqueue(getDefaultDataCallback(callback))
    }

    /**
     * Adds one calendar day in the device's default time zone, so 23:30 becomes 23:30 the next day
     * across month ends. It is written in UTC with ASCII digits, as the trailing Z says.
     */
    private fun getExpirationDate(): String {
        val calendar =  Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, 1)


        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Because the output is in UTC, a device at UTC+2 whose clock reads 10:00 writes 08:00.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(calendar.time)
    }

    /**
     * A getter, so the default preferences are looked up on each access, and every read and write
     * goes to the file shared with the rest of the app.
     */
    private val sharedPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    interface Interface {

        @POST("messaging/registrations")
        fun postUserToken(@Body user: User): Call<ResponseBody>
    }

    companion object {

        /**
         * The API level as a string, for example "28", computed once when the companion object
         * loads.
         */
        val SDK_INT = Build.VERSION.SDK_INT.toString()

        val ANDROID_OS = "ANDROID"
        private const val TOKEN_KEY = "token"
        private const val UNIQUE_ID_KEY = "uniqueId"
    }
}
