/*
 * Builds the Retrofit service proxies for the user, category and song endpoints. Each getter calls
 * provideAPIBuilder, which makes a new OkHttp client and Retrofit instance every time, so calls
 * share no client, connection pool or state. Each request passes through three interceptors in the
 * order added: fixed headers, logging, and a 401 check that posts a session-expired dialog to the
 * context's main thread. The base URL is read from a system property on each build and otherwise
 * falls back to a default host, and songs use their own default host.
 */
package com.evnevan.evnevan.interactors.api

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import com.evnevan.evnevan.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object APIInteractor {

    /**
     * When set, this JVM system property replaces both base URLs (the default one and the songs host).
     */
    const val API_URL_PROPERTY = "evnevan.api.url"

    /**
     * A getter rather than a stored value, so the property is read again on every build and a
     * property set later applies to services created after it.
     */
    private val BASE_URL: String
        get() = System.getProperty(API_URL_PROPERTY) ?: "https://api.backendless.com/YOUR_APP_ID/YOUR_REST_API_KEY/"

    // <editor-fold desc="HEADERS">
    private val CONTENT_TYPE_HEADER = "Content-Type"
    private val AUTHORIZATION_HEADER = "Authorization"
    private val CACHE_HEADER = "Cache-Control"
    // </editor-fold>

    // <editor-fold desc="CALLBACKS">
    interface APIResponseSimpleCallback {
        fun onResponse(success: Boolean, errorMessage: String?)
    }

    interface APIResponseDataCallback {
        fun onResponse(success: Boolean, any: Any?, errorMessage: String?)
    }
    // </editor-fold>

    fun getUserAPIInteractor(context: Context): UserAPIInteractor.Interface {
        // A new proxy and HTTP client are made on every call, so callers that keep the result
        // reuse one client.
        return provideAPIBuilder(context).create(UserAPIInteractor.Interface::class.java)
    }

    fun getCategoryAPIInteractor(context: Context): CategoryAPIInteractor.Interface {
        return provideAPIBuilder(context).create(CategoryAPIInteractor.Interface::class.java)
    }

    fun getSongAPIInteractor(context: Context): SongAPIInteractor.Interface {
        // The same property overrides this host too, so setting it sends song requests to the same
        // server as the other services.
        return provideAPIBuilder(context, System.getProperty(API_URL_PROPERTY) ?: "https://songs-api.example/").create(SongAPIInteractor.Interface::class.java)
    }

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in '/', so any value put in the
     * property needs that trailing slash.
     */
    private fun provideAPIBuilder(context: Context, baseUrl: String = BASE_URL): Retrofit {

        val httpClient = OkHttpClient.Builder()

        httpClient.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {

                // addHeader appends instead of replacing, so a request that already carries one of
                // these headers ends up with two values for it.
                val requestBuilder = chain.request().newBuilder().addHeader(AUTHORIZATION_HEADER, "")
                requestBuilder.addHeader(CONTENT_TYPE_HEADER, "application/json")
                requestBuilder.addHeader(CACHE_HEADER, "no-cache")
                return chain.proceed(requestBuilder.build())
            }
        })

        val loggingInterceptor = HttpLoggingInterceptor()
        // At this level the logging interceptor passes requests through and logs nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)



        httpClient.addInterceptor(loggingInterceptor)


        // An unauthorized response is reported on the main thread
        httpClient.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {

                // The request is sent first so the status is known, and the response is returned
                // unchanged, so the caller's callback still sees the 401 as an unsuccessful
                // response.
                val response = chain.proceed(chain.request())

                if (response.code() == 401) {
                    // Interceptors run on OkHttp's background threads, so the dialog is posted to
                    // the context's main looper, where UI work must happen.
                    Handler(context.mainLooper).post(object : Runnable {
                        override fun run() {
                            showExpiredSessionDialog(context)
                        }
                    })
                }
                return response
            }
        })

        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create()) //response is parsed to model object
            .client(httpClient.build())

        return builder.build()
    }

    /**
     * No de-duplication is done, so several requests that fail with 401 at once each post their
     * own dialog.
     */
    internal fun showExpiredSessionDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.expired_session))
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
