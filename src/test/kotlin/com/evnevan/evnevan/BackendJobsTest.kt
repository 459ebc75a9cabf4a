/*
 * Under Robolectric, checks the app's launch registration, the categories request and the handling
 * of a 401 answer. The API URL system property is pointed at the shared backend, at a closed port,
 * or at a local HttpServer that always answers 401. The backend starts once for the class, before
 * the application is created. After each test the property is set back to it, so a test that
 * redirects the URL can't leak into the next. Registration is checked through UserAPIInteractor's
 * stored token and unique id and through what the backend recorded.
 */
package com.evnevan.evnevan

import android.app.Activity
import android.util.Base64
import com.evnevan.backend.BackendStub
import com.evnevan.evnevan.interactors.api.APIInteractor
import com.evnevan.evnevan.interactors.api.CategoryAPIInteractor
import com.evnevan.evnevan.interactors.api.UserAPIInteractor
import com.evnevan.evnevan.model.Category
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** First launch registration, the expired session and the categories call. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {

    companion object {
        /**
         * lateinit, because it is set in startBackend before any test instance exists, and then
         * shared by every test of the class.
         */
        private lateinit var backend: BackendStub

        // Before Robolectric creates App, so its first launch reaches the stand-in.
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = Host.startBackend()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val application = RuntimeEnvironment.getApplication()
    private val users = UserAPIInteractor(application)

    @After
    fun pointAtBackend() {
        // Runs after every test, so the next test talks to the backend even if this one pointed
        // the URL elsewhere.
        System.setProperty(APIInteractor.API_URL_PROPERTY, backend.url())
    }

    /** Nothing listens on port 1 of this machine. */
    private fun pointAtNothing() {
        // With nothing listening there, every call fails to connect and goes down the callbacks'
        // failure path.
        System.setProperty(APIInteractor.API_URL_PROPERTY, "http://127.0.0.1:1/")
    }

    private fun relaunch() {
        // Re-runs the app's launch work on the same application and stored preferences, as a fresh
        // launch would.
        application.onCreate()
    }

    @Test
    fun firstLaunchRegistersAndLaterLaunchesKeepTheRegistration() {
        // Waits until the launch registration has stored a unique id.
        Host.idleUntil { users.getUniqueId().isNotEmpty() }
        val uniqueId = users.getUniqueId()
        val token = users.getToken()
        // Looks up the registration the backend received under the stored token; error throws when
        // none was posted.
        val posted = backend.registeredUser(token) ?: error("no registration")
        // The posted deviceToken is the unique id in Base64, so decoding it must give back the
        // stored id.
        assertEquals(uniqueId, String(Base64.decode(posted.get("deviceToken").asString, Base64.DEFAULT)))
        assertEquals("ANDROID", posted.get("os").asString)

        // A second launch with token and id already stored must keep both unchanged.
        relaunch()
        assertEquals(token, users.getToken())
        assertEquals(uniqueId, users.getUniqueId())
    }

    @Test
    fun registrationFromAZoneOffTheHourExpiresADayLaterInUtc() {
        Host.idleUntil { users.getUniqueId().isNotEmpty() }
        val zone = TimeZone.getDefault()
        // This zone is 5:30 from UTC, so an expiration computed or written in local time would
        // show up as hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            // Clearing both values makes the relaunch register again as a first launch, this time
            // under the changed zone.
            users.setToken("")
            users.setUniqueId("")
            relaunch()
            Host.idleUntil { users.getUniqueId().isNotEmpty() }
        } finally {
            // Restored in finally, so a failed wait doesn't leave the zone changed for other
            // tests.
            TimeZone.setDefault(zone)
        }
        val posted = backend.registeredUser(users.getToken()) ?: error("no registration")
        // X reads an ISO 8601 zone designator such as Z, so the parsed instant is absolute
        // whatever zone wrote the string.
        val expiration = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(posted.get("expiration").asString)
        // Expected one day after now, within five minutes; a zone mistake of at least 30 minutes
        // falls outside that slack.
        assertEquals((System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).toDouble(), expiration.time.toDouble(), TimeUnit.MINUTES.toMillis(5).toDouble())
    }

    @Test
    fun firstLaunchWithTheServiceUnreachableClearsTokenAndUniqueId() {
        // Lets the normal first-launch registration finish before the URL is broken.
        Host.idleUntil { users.getUniqueId().isNotEmpty() }
        // With the token cleared, the relaunch behaves as a first launch and registers again, now
        // against the closed port.
        users.setToken("")
        pointAtNothing()

        relaunch()
        // Right after launch a token is already stored, before the request has had a chance to
        // fail.
        assertTrue(users.getToken().isNotEmpty())
        // The failed registration then clears the token and, as the next line checks, the unique
        // id too.
        Host.idleUntil { users.getToken().isEmpty() }
        assertEquals("", users.getUniqueId())
    }

    @Test
    fun unauthorizedAnswerShowsExpiredSessionDialogAndStillCallsBack() {
        // Port 0 lets the system choose a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request is answered 401 with no body, since a length of -1 means none.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(401, -1)
            exchange.close()
        }
        server.start()
        System.setProperty(APIInteractor.API_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        // An Activity is used rather than the application, because a dialog needs an activity
        // window to be shown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var answer: Pair<Boolean, Any?>? = null

        CategoryAPIInteractor(activity).getCategories(object : APIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                answer = Pair(success, any)
            }
        })
        // Waits for both the callback and the dialog, since either may come first.
        Host.idleUntil { answer != null && ShadowAlertDialog.getLatestAlertDialog() != null }
        server.stop(0)

        // A 401 still reaches the callback, with failure and no data.
        assertEquals(Pair(false, null), answer)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(application.getString(R.string.expired_session), org.robolectric.Shadows.shadowOf(dialog).message)
    }

    @Test
    fun categoriesCallGivesTheCategoriesOrTheGenericError() {
        // Stays null until the callback runs, which is how idleUntil tells that it has come.
        var categories: Any? = null
        CategoryAPIInteractor(application).getCategories(object : APIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                categories = any
            }
        })
        Host.idleUntil { categories != null }
        @Suppress("UNCHECKED_CAST")
        val list = categories as List<Category>
        // The categories arrive in the order served, not sorted by their order field, as the
        // sequence 2, 1, 3 shows.
        assertEquals(listOf("Party", "Chill", "Epic"), list.map { it.nameDefault })
        assertEquals(listOf(2, 1, 3), list.map { it.order })

        // The same call with no server, to see which message a connection failure gives.
        pointAtNothing()
        var error: String? = null
        CategoryAPIInteractor(application).getCategories(object : APIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                assertFalse(success)
                error = errorMessage
            }
        })
        Host.idleUntil { error != null }
        // A connection failure gives the generic unknown-error string, not a message from the
        // exception.
        assertEquals(application.getString(R.string.error_unknown), error)
    }
}
