/*
 * Mixes a chosen music track into a recorded video's own audio with FFmpeg, then muxes that mixed
 * audio with the video's original track into a new MP4. The presenter also loads the song
 * catalogue behind the track picker. initData reads the video path and flags from the Bundle and
 * starts the song load. mixAudios writes mixed_audio.m4a, and FFmpeg's success callback hands off
 * to muxAudioVideo, which copies samples through writeTrack and then removes temporary files.
 * requestSongs fills the shared songs and categories lists, and musicTracks is rebuilt either as
 * category rows or as one category's songs behind a back row. currentMusicTrackUri must be set
 * before mixAudios runs.
 */
package com.evnevan.evnevan.modules.muxer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnevan.evnevan.R
import com.evnevan.evnevan.common.BasePresenter
import com.evnevan.evnevan.interactors.api.APIInteractor
import com.evnevan.evnevan.interactors.api.SongAPIInteractor
import com.evnevan.evnevan.model.Category
import com.evnevan.evnevan.model.MusicTrack
import com.evnevan.evnevan.model.Song
import com.evnevan.evnevan.modules.main.CameraHelper

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MuxerPresenter : BasePresenter<MuxerActivity>() {

    companion object {
        /**
         * Preference key holding the last successful song response as JSON; it is read back when a
         * later request fails.
         */
        private const val SONGS_IN_CACHE_KEY = "songsInCache"

        val TAG: String = "MuxerPresenter"

        /**
         * initData casts this Bundle entry to a non-null Runnable and runs it once categories
         * load, so the entry must be present or the cast throws.
         */
        const val ON_CATEGORIES_LOADED_KEY: String = "onCategoriesLoaded"
    }

    lateinit var videoFilePath: String
    /**
     * When true, cleanFiles deletes the source video once the muxed file is ready.
     */
    var videoWasCreated: Boolean = false
    /**
     * Passed as FFmpeg's first input, so it must be assigned before mixAudios or the lateinit
     * access throws.
     */
    lateinit var currentMusicTrackUri: String
    var selectedMusicTrackPosition: Int? = null

    /**
     * Handed to MediaMuxer.setOrientationHint so the output plays with the same rotation as the
     * recording.
     */
    private var videoOrientationDegrees: Int = 0

    /**
     * Set after the first requestSongs response, whether it succeeded or fell back to cache; while
     * false, every retrieve call fetches again.
     */
    private var songsAndCategoriesLoaded = false

    private var categoryItemCount = 0
    private var songItemCount = 0

    /**
     * One fixed path for every run: mixAudios deletes and rewrites it, muxAudioVideo reads it and
     * cleanFiles removes it.
     */
    private val mixedAudioFileName = getOutputDirectory() + "mixed_audio.m4a"

    /**
     * Cleared and refilled in place by the update methods, so any holder of this reference always
     * sees the current rows.
     */
    val musicTracks: ArrayList<MusicTrack> = ArrayList()
    private var categories: ArrayList<Category> = ArrayList()
    private var songs: ArrayList<Song> = ArrayList()

    /**
     * An empty path only notifies the view; the song load below still starts.
     */
    override fun initData(context: Context, data: Bundle?) {
        super.initData(context, data)

        videoFilePath = data?.getString(MuxerActivity.KEY_VIDEO_FILE_PATH) ?: ""
        if (videoFilePath.isEmpty()) {
            postToFront(object : FrontAction<MuxerActivity> {
                override fun execute(view: MuxerActivity) {
                    view.invalidVideoFile()
                }
            })
        }

        videoWasCreated = data?.getBoolean(MuxerActivity.KEY_VIDEO_WAS_CREATED) ?: false
        videoOrientationDegrees = data?.getInt(MuxerActivity.KEY_VIDEO_ORIENTATION_DEGREES) ?: 0

        // Runs after songs arrive or are read from cache, turning categories into rows before the
        // caller's Runnable runs.
        retrieveSongsAndCategories(Runnable {
            val runnable = data?.get(ON_CATEGORIES_LOADED_KEY) as Runnable
            updateMusicTracksWithCategories(categories)
            runnable.run()
        })
    }

    fun mixAudios(context: Context, audioVolume: Float, videoVolume: Float) {

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoFilePath)
        // Video length in milliseconds; it drives both the fade-out start and the progress
        // percentage.
        val duration =
            java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))

        val mixedAudio = File(mixedAudioFileName)
        mixedAudio.delete()

        try {
            // Music (input 0, stream 0) is scaled by audioVolume and the video's stream 1 by
            // videoVolume. The music fades in over 2 s and fades out over the last 2 s, then both
            // are merged into mono 48 kHz AAC at 64k, with -vn dropping video. Example: a 15,400
            // ms video gives 15400/1000 - 2 = 13, so the fade-out starts at 13 s.
            val query = arrayOf(
                "-i",
                currentMusicTrackUri,
                "-i",
                videoFilePath,
                "-vn",
                "-c:a",
                "aac",
                "-filter_complex",
                "[0:0]volume=$audioVolume[a0]; [1:1]volume=$videoVolume[a1]; " +
                        "[a0]afade=t=in:ss=0:d=2, afade=t=out:st=${duration/1000 - 2}:d=2[a0]; [a0][a1]amerge=inputs=2[a]",
                "-map",
                "[a]",
                "-ab",
                "64k",
                "-ar",
                "48000",
                "-ac",
                "1",
                mixedAudio.path
            )

            FFmpeg.getInstance(context).execute(query, object : FFmpegExecuteResponseHandler {
                override fun onStart() {
                    postToFront(object : FrontAction<MuxerActivity> {
                        override fun execute(view: MuxerActivity) {
                            view.startProgressAnimation()
                        }
                    })
                }

                // FFmpeg progress lines carry "time=HH:MM:SS.cc". Example: "time=00:00:07.50
                // bitrate=…" yields 7,500 ms, and against a 15,000 ms duration the view gets 50.
                override fun onProgress(message: String?) {
                    if (message != null && message.contains("time=")) {
                        val timestampString = message.split("time=")[1].split(" ")[0]
                        val percent: Int = Math.round(durationToMillis(timestampString) * 100f / duration)
                        postToFront(object : FrontAction<MuxerActivity> {
                            override fun execute(view: MuxerActivity) {
                                view.updateMixProgress(percent)
                            }
                        })
                    }
                }

                // Removes any partial output so a failed mix is never muxed later.
                override fun onFailure(message: String?) {
                    mixedAudio.delete()
                    postToFront(object : FrontAction<MuxerActivity> {
                        override fun execute(view: MuxerActivity) {
                            view.showError(context.getString(R.string.muxer_operation_error))
                            view.hideMuxerProgress(false)
                            Log.e(TAG, message)
                        }
                    })
                }

                // Muxing starts only after FFmpeg reports success, since muxAudioVideo reads the
                // finished mixed file.
                override fun onSuccess(message: String?) {
                    muxAudioVideo()
                }

                override fun onFinish() {
                }

            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // Only the already-running case is caught; a second mix request while one runs just
            // shows the exception message.
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the final MP4 by taking the video file's track 0 and the mixed file's track 0. Both
     * tracks must be added before muxer.start(), and all samples are written before stop().
     */
    internal fun muxAudioVideo() {
        try {

            // Names the output after the current time to the second, so each run writes a new file
            // in the output directory.
            val formatter =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val now = Date()
            val timeStamp = formatter.format(now)

            val muxedVideo =
                File(getOutputDirectory() + timeStamp + ".mp4")
            muxedVideo.createNewFile()

            val videoExtractor = MediaExtractor()
            videoExtractor.setDataSource(videoFilePath)

            val audioExtractor = MediaExtractor()
            audioExtractor.setDataSource(mixedAudioFileName)

            val muxer = MediaMuxer(
                muxedVideo.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )
            muxer.setOrientationHint(videoOrientationDegrees)

            // Track 0 of the recording is taken as video; the mixed file produced by FFmpeg holds
            // only the audio track.
            videoExtractor.selectTrack(0)
            val videoFormat = videoExtractor.getTrackFormat(0)
            val videoTrack = muxer.addTrack(videoFormat)

            audioExtractor.selectTrack(0)
            val audioFormat = audioExtractor.getTrackFormat(0)
            val audioTrack = muxer.addTrack(audioFormat)

            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            muxer.start()

            // Tracks are written one after the other, all video first and then all audio; the
            // muxer interleaves them by timestamp.
            writeTrack(videoExtractor, muxer, videoTrack)
            writeTrack(audioExtractor, muxer, audioTrack)

            // Cleanup and the view notification are posted before stop and release run below.
            postToFront(object : FrontAction<MuxerActivity> {
                override fun execute(view: MuxerActivity) {
                    cleanFiles()
                    view.finalVideoReady(muxedVideo.path)
                }
            })

            muxer.stop()
            muxer.release()
            videoExtractor.release()
            audioExtractor.release()

        } catch (e: IOException) {
            val message = "Mixer Error 1 ${e.message}"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            Log.e("Music Cam", message)
        } catch (e: Exception) {
            val message = "Mixer Error 2 ${e.message}"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            Log.e("Music Cam", message)
        }
    }

    /**
     * Copies every sample of the selected track into the muxer, reading into a 1 MiB buffer at
     * byte offset 100. Passing that same offset in bufferInfo makes the muxer read from the right
     * place. A negative size from readSampleData ends the loop, and any exception is rethrown to
     * muxAudioVideo's handlers.
     */
    private fun writeTrack(mediaExtractor: MediaExtractor, mediaMuxer: MediaMuxer, track: Int) {
        val offset = 100
        val sampleSize = 1024 * 1024

        val buffer = ByteBuffer.allocate(sampleSize)
        val bufferInfo = MediaCodec.BufferInfo()

        var lastPresentationTimeUs: Long = 0
        var isEndOfStream = false
        while (!isEndOfStream) {
            try {
                bufferInfo.offset = offset
                bufferInfo.size = mediaExtractor.readSampleData(buffer, offset)

                if (bufferInfo.size < 0) {
                    isEndOfStream = true
                    bufferInfo.size = 0
                } else {
                    bufferInfo.presentationTimeUs = mediaExtractor.sampleTime
                    // Keep presentation timestamps strictly increasing
                    if (lastPresentationTimeUs != 0L && lastPresentationTimeUs > bufferInfo.presentationTimeUs) {
                        bufferInfo.presentationTimeUs = lastPresentationTimeUs + 1
                    }
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs
                    // Keeps the extractor's sync and other sample flags so keyframes stay marked
                    // in the output.
                    bufferInfo.flags = mediaExtractor.sampleFlags
                    mediaMuxer.writeSampleData(track, buffer, bufferInfo)
                    mediaExtractor.advance()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
    }

    /**
     * Parses FFmpeg's "HH:MM:SS.cc", treating the fractional part as hundredths. Example:
     * "01:02:03.45" gives 3,600,000 + 120,000 + 3,000 + 450 = 3,723,450 ms. Empty input returns 0,
     * while any other string needs three colon parts and a dot.
     */
    internal fun durationToMillis(duration: String): Long {
        if (duration.isEmpty()) {
            return 0
        }
        val timeParts = duration.split(":")
        val seconds = timeParts[2].split(".")

        return (TimeUnit.SECONDS.toMillis(java.lang.Long.parseLong(seconds[0]))
                + TimeUnit.MINUTES.toMillis(java.lang.Long.parseLong(timeParts[1]))
                + TimeUnit.HOURS.toMillis(java.lang.Long.parseLong(timeParts[0]))
                + java.lang.Long.parseLong(seconds[1]) * 10)
    }

    /**
     * The mixed audio is always removed, but the source video only when this screen's caller
     * created it.
     */
    private fun cleanFiles() {
        if (videoWasCreated) {
            File(videoFilePath).delete()
        }

        File(mixedAudioFileName).delete()
    }

    /**
     * Fetches only when nothing is loaded yet or a refresh is forced; otherwise the callback is
     * just posted with the data already held.
     */
    private fun retrieveSongsAndCategories(callback: Runnable, forceRefresh: Boolean = false) {
        if (!songsAndCategoriesLoaded || forceRefresh) {
            requestSongs(callback)
        } else {
            onRequestDone(callback)
        }
    }

    /**
     * On either path, musicTracks is rebuilt for categoryId before the callback runs; the callback
     * may be null.
     */
    fun retrieveSongs(categoryId: String, callback: Runnable?, forceRefresh: Boolean = false) {
        if (!songsAndCategoriesLoaded || forceRefresh) {
            requestSongs(Runnable {
                updateMusicTracksWithSongs(songs, categoryId)
                if (callback != null) {
                    callback.run()
                }
            })
        } else {
            updateMusicTracksWithSongs(songs, categoryId)
            onRequestDone(callback)
        }
    }

    /**
     * On success the response is cached and used; on failure the cached JSON is parsed instead.
     * Either way songs and categories are replaced and the callback is posted.
     */
    private fun requestSongs(callback: Runnable?) {
        val songInteractor = SongAPIInteractor(context)
        songInteractor.getSongs(object : APIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, responseData: Any?, errorMessage: String?) {
                val remoteSongs = if (success) {
                    setDataInCache(SONGS_IN_CACHE_KEY, responseData)
                    getSongsAsArrayList(responseData)
                } else {
                    val type = object : TypeToken<ArrayList<Song?>?>() {}.type
                    getSongsAsArrayList(Gson().fromJson(getDataInCache(SONGS_IN_CACHE_KEY), type))
                }

                songsAndCategoriesLoaded = true
                // Copied into a new list, so later in-place sorting does not touch the response
                // object.
                songs = ArrayList(remoteSongs)

                updateCategoriesFromSongs()

                onRequestDone(callback)
            }
        })
    }

    /**
     * Collects each distinct category, by Category equality, in first-seen song order; songs with
     * null categories add nothing.
     */
    private fun updateCategoriesFromSongs() {
        val remoteCategories = ArrayList<Category>()
        for (song in songs) {
            val songCategories = song.categories ?: continue
            for (category in songCategories) {
                if (!remoteCategories.contains(category)) {
                    remoteCategories.add(category)
                }
            }
        }
        categories = remoteCategories
    }

    /**
     * Because generic types are erased, the cast checks only that the value is an ArrayList. Null
     * or non-list input is logged and yields an empty list.
     */
    private fun getSongsAsArrayList(jsonList: Any?): ArrayList<Song> {
        var songs = ArrayList<Song>()
        try {
            songs = jsonList as ArrayList<Song>
        } catch (e: Exception) {
            Log.e(TAG, String.format("Cannot cast '%s' to ArrayList<Song>", jsonList))
        }
        return songs
    }

    /**
     * Mirrors retrieveSongs, but rebuilds musicTracks as category rows.
     */
    fun retrieveCategories(callback: Runnable?, forceRefresh: Boolean = false) {
        if (!songsAndCategoriesLoaded || forceRefresh) {
            requestSongs(Runnable {
                updateMusicTracksWithCategories(categories)
                callback?.run()
            })
        } else {
            updateMusicTracksWithCategories(categories)
            onRequestDone(callback)
        }
    }

    /**
     * The callback runs through postToFront, which hands it the MuxerActivity view.
     */
    private fun onRequestDone(callback: Runnable?) {
        postToFront(object : FrontAction<MuxerActivity> {
            override fun execute(view: MuxerActivity) {
                callback?.run()
            }
        })
    }

    /**
     * Sorts the shared categories list in place by order. Each row has a null file and uses
     * nameDefault both as title and as category name.
     */
    private fun updateMusicTracksWithCategories(categories: ArrayList<Category>) {
        musicTracks.clear()
        if (categories.size > 1) {
            categories.sortWith(Comparator { category1, category2 -> category1.order.compareTo(category2.order) })
        }
        for (category in categories) {
            musicTracks.add(MusicTrack(category.objectId, null, category.nameDefault, category.icon, category.nameDefault))
        }
        categoryItemCount = categories.size
    }

    /**
     * The back row always comes first, followed by songs listing categoryId, sorted by order.
     * songItemCount includes the back row, so 3 matching songs give 4.
     */
    private fun updateMusicTracksWithSongs(songs: ArrayList<Song>, categoryId: String) {
        musicTracks.clear()
        if (songs.size > 1) {
            songs.sortWith(Comparator { s1, s2 -> s1.order.compareTo(s2.order) })
        }
        addBackToCategoryMusicTrack()
        for (song in songs) {
            // A song with null categories yields null here, which counts as empty, so it is
            // skipped.
            if (song.categories?.filter { it.objectId == categoryId }.isNullOrEmpty()) {
                continue
            }
            musicTracks.add(MusicTrack(song.objectId, song.file, song.nameDefault, song.icon, getCategoryByObjectId(categoryId)?.nameDefault))
        }
        songItemCount = musicTracks.size
    }

    private fun getCategoryByObjectId(categoryId: String): Category? {
        return categories.firstOrNull { it.objectId == categoryId }
    }

    /**
     * Row with id "0", no file and empty name and icon, placed ahead of a category's songs.
     */
    private fun addBackToCategoryMusicTrack() {
        val musicTrack = MusicTrack("0", null, "", "", null)
        musicTracks.add(musicTrack)
    }

    /**
     * Gets String data on Shared Preferences
     *
     * @param key Key of String data to be retrieved
     *
     * @return a String that has been saved as preference
     */
    fun getDataInCache(key: String): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "")
    }

    /**
     * Stores a value as JSON on Shared Preferences
     *
     * @param key  Key of the value to be saved as a preference
     * @param data Value that will be saved as a JSON preference
     */
    fun setDataInCache(key: String, data: Any?) {
        // apply() queues the write asynchronously instead of blocking the caller.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        val type = object : TypeToken<ArrayList<Category?>?>() {}.type
        editor.putString(key, Gson().toJson(data, type))
        editor.apply()
    }

    /**
     * Songs folder under the app's private files directory, ending with a separator; it is not
     * created here.
     */
    fun getSongsDirectory(context: Context): String {
        return context.filesDir.toString() + File.separator + "EvneVan" + File.separator
    }

    private fun getOutputDirectory(): String {
        // The camera's output directory, created if missing; it ends with a separator so callers
        // append file names directly.
        return CameraHelper.getOutputDirectory().path + File.separator
    }

    /**
     * Row count from the last category rebuild; a later song rebuild does not reset it.
     */
    fun getCategoryCount(): Int {
        return categoryItemCount
    }

    /**
     * Includes the back row added ahead of the songs.
     */
    fun getSongCount(): Int {
        return songItemCount
    }
}
