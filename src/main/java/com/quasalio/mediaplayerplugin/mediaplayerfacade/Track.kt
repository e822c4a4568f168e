/*
 * Holds one audio track and converts it to and from JSON. Only id, title and duration are
 * serialized, so the mutable progress is dropped by toJson and always restarts at 0.0 in fromJson.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

data class Track(val id: String, val title: String, val duration: Long, var progress: Double) {
    /**
     * The stored duration times 1000, e.g. 180 gives 180000.
     */
    val durationInMs get() = duration * 1000
    fun getAudioUri(): Uri? {
        // An empty id yields null without calling FileUtils.
        if (id.length == 0) return null
        return FileUtils.fileNameToUri(id)
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("title", title)
        json.put("duration", duration)
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): Track {
            // The getString and getLong calls throw JSONException if a key is missing.
            val id = json.getString("id")
            val title = json.getString("title")
            val duration = json.getLong("duration")
            return Track(id, title, duration, 0.0)
        }

        fun tracksToJsonArray(tracks: List<Track>): JSONArray {
            val array = JSONArray()
            for (track in tracks) {
                array.put(track.toJson())
            }
            return array
        }
    }
}
