/*
 * Fetches the song list with GET songs on the songs host, or on the overriding property URL, and
 * reports either a List<Song> or an error message through the shared list callback.
 */
package com.evnevan.evnevan.interactors.api

import android.content.Context
import com.evnevan.evnevan.interactors.api.APIInteractor.APIResponseDataCallback
import com.evnevan.evnevan.model.Song
import retrofit2.Call
import retrofit2.http.GET

class SongAPIInteractor(context: Context) : BaseAPIInteractor<Song>(context) {

    fun getSongs(callback: APIResponseDataCallback) {

        APIInteractor.getSongAPIInteractor(context)
            .getSongs()
            .enqueue(getEntityListDataCallback(callback))
    }

    interface Interface {

        @GET("songs")
        fun getSongs(): Call<List<Song>>
    }
}
