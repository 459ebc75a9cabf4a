/*
 * Adapts Retrofit callbacks to the app's simple and data callbacks. Two factories handle raw
 * ResponseBody calls (a success flag only, or the body parsed into a JSONObject), and two handle
 * Gson-converted T or List<T> bodies. All four report errors the same way. A non-2xx response
 * yields the error body's "detail" string or the HTTP reason phrase, and a transport failure
 * yields the caller's first fallback message or the localized unknown-error string. Subclasses
 * bind T to their entity type and use context to build services.
 */
package com.evnevan.evnevan.interactors.api

import android.content.Context
import com.evnevan.evnevan.R
import com.evnevan.evnevan.interactors.api.APIInteractor.APIResponseDataCallback
import com.evnevan.evnevan.interactors.api.APIInteractor.APIResponseSimpleCallback
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

abstract class BaseAPIInteractor<T>(protected var context: Context) {

    /**
     * Only the first fallback message is ever used, and only when the call fails outright; server
     * errors take their message from the response.
     */
    fun getDefaultSimpleCallback(callback: APIResponseSimpleCallback, vararg errorMessage: String): Callback<ResponseBody> {

        return object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful)
                    callback.onResponse(true, null)
                else
                    callback.onResponse(false, getErrorMessage(response))
            }



            /**
             * The throwable is dropped, and the caller gets only the fallback text.
             */
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onResponse(false, getErrorMessage(*errorMessage))
            }
        }
    }

    fun getDefaultDataCallback(callback: APIResponseDataCallback, vararg errorMessage: String): Callback<ResponseBody> {

        return object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful) {
                    try {
                        // string() consumes the body stream, so it can be read only once. A body
                        // that is not a JSON object, such as an array or plain text, throws
                        // JSONException and is reported as a failure with the fallback message.
                        val responseJSON = JSONObject(response.body()?.string())
                        callback.onResponse(true, responseJSON, null)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onResponse(false, null, getErrorMessage(*errorMessage))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        callback.onResponse(false, null, getErrorMessage(*errorMessage))
                    }

                } else
                    callback.onResponse(false, null, getErrorMessage(response))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onResponse(false, null, getErrorMessage(*errorMessage))
            }
        }
    }

    fun getEntityDataCallback(callback: APIResponseDataCallback, vararg errorMessage: String): Callback<T> {

        return object : Callback<T> {

            override fun onResponse(call: Call<T>, response: Response<T>) {

                if (response.isSuccessful)
                    // Success may still carry a null body, for example a 204 response, so callers
                    // must null-check the data argument.
                    callback.onResponse(true, response.body(), null)
                else
                    callback.onResponse(false, null, getErrorMessage(response))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onResponse(false, null, getErrorMessage(*errorMessage))
            }
        }
    }

    fun getEntityListDataCallback(callback: APIResponseDataCallback, vararg errorMessage: String): Callback<List<T>> {

        return object : Callback<List<T>> {

            override fun onResponse(call: Call<List<T>>, response: Response<List<T>>) {

                if (response.isSuccessful)
                    callback.onResponse(true, response.body(), null)
                else
                    callback.onResponse(false, null, getErrorMessage(response))
            }

            override fun onFailure(call: Call<List<T>>, t: Throwable) {
                callback.onResponse(false, null, getErrorMessage(*errorMessage))
            }
        }
    }

    /**
     * For an error body of {"detail":"Not found"} this returns "Not found". If "detail" is missing
     * or the body is not JSON, it returns the status line's reason phrase, such as "Not Found".
     */
    private fun getErrorMessage(response: Response<*>): String {

        return try {
            val errorJSON = JSONObject(response.errorBody()?.string())
            errorJSON.getString("detail")
        } catch (e: JSONException) {
            response.message()
        } catch (e: IOException) {
            response.message()
        }

    }

    /**
     * Overloaded by parameter type: a Response selects the method above, while strings select this
     * one. Calling it with ("Timeout", "x") returns "Timeout", and calling it with no arguments
     * returns R.string.error_unknown.
     */
    private fun getErrorMessage(vararg errorMessage: String): String {

        var message = context.getString(R.string.error_unknown)

        if (errorMessage.isNotEmpty())
            message = errorMessage[0]

        return message
    }
}
