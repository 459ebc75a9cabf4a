/*
 * Sends analytics events to Mixpanel through static helpers, each fetching the shared MixpanelAPI
 * instance for one fixed project key. initMixPanel ties later events to the app's unique id, and
 * the track helpers attach song and category properties to named events. The two export helpers
 * form a pair: starting the timer for the export event must come before the matching track call.
 */
package com.evnevan.evnevan.common

import android.content.Context
import android.util.Log
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.evnevan.evnevan.model.MusicTrack
import org.json.JSONException
import org.json.JSONObject

class MixPanelTracking {

    companion object {

        private val TAG = javaClass.simpleName
        private val MIXPANEL_API_KEY = "YOUR_MIXPANEL_TOKEN"
        private val TIME_EVENT_EXPORT_VIDEO = "Crear video"

        /**
         * Called from App with either a freshly registered id or the stored one.
         */
        fun initMixPanel(context: Context, uniqueId: String) {
            MixpanelAPI.getInstance(context, MIXPANEL_API_KEY).identify(uniqueId)
            Log.d(TAG, "MixPanel initialized with uniqueId: $uniqueId")
        }

        fun trackSongSelected(context: Context, musicTrack: MusicTrack) {
            try {
                val props = JSONObject()
                props.put("Cancion", musicTrack.title)
                props.put("Categoria", musicTrack.category)
                MixpanelAPI.getInstance(context, MIXPANEL_API_KEY).track("Play cancion", props)
            } catch (e: JSONException) {
                Log.e(TAG, "Unable to add properties to JSONObject")
            }
        }

        fun trackShareAction(context: Context, rrss: String, song: String, category: String) {
            try {
                val props = JSONObject()
                props.put("Cancion", song)
                props.put("Categoria", category)
                props.put("RRSS", rrss)
                MixpanelAPI.getInstance(context, MIXPANEL_API_KEY).track("Compartir video", props)
            } catch (e: JSONException) {
                Log.e(TAG, "Unable to add properties to JSONObject", e)
            }
        }

        fun trackStartVideoExportAction(context: Context) {
            // timeEvent starts Mixpanel's timer for this event name; the next track with the same
            // name gets the elapsed time added as a duration property.
            MixpanelAPI.getInstance(context, MIXPANEL_API_KEY).timeEvent(TIME_EVENT_EXPORT_VIDEO)
        }

        fun trackFinishVideoExportAction(context: Context, song: String, category: String, durationSeconds: Long, processTimeSeconds: Long) {
            try {
                val props = JSONObject()
                props.put("Cancion", song)
                props.put("Categoria", category)
                props.put("duracion", durationSeconds)
                props.put("procesado", processTimeSeconds)
                // Uses the same event name as the timer, so Mixpanel records the elapsed time
                // alongside the explicit duration and processing fields.
                MixpanelAPI.getInstance(context, MIXPANEL_API_KEY).track(TIME_EVENT_EXPORT_VIDEO, props)
            } catch (e: JSONException) {
                Log.e(TAG, "Unable to add properties to JSONObject", e)
            }
        }

    }
}
