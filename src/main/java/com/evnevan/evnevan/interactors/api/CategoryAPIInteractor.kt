/*
 * Fetches the category list with GET data/categories on the default base URL and delivers either a
 * Gson-parsed List<Category> or an error message through the shared list callback.
 */
package com.evnevan.evnevan.interactors.api

import android.content.Context
import com.evnevan.evnevan.interactors.api.APIInteractor.APIResponseDataCallback
import com.evnevan.evnevan.model.Category
import retrofit2.Call
import retrofit2.http.GET

class CategoryAPIInteractor(context: Context) : BaseAPIInteractor<Category>(context) {

    fun getCategories(callback: APIResponseDataCallback) {

        APIInteractor.getCategoryAPIInteractor(context)
            .getCategories()
            .enqueue(getEntityListDataCallback(callback))
    }

    /**
     * Retrofit generates an implementation of this interface, and the relative path is resolved
     * against the base URL.
     */
    interface Interface {

        @GET("data/categories")
        fun getCategories(): Call<List<Category>>
    }
}
