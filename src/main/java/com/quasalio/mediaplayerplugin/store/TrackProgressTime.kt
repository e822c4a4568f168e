/*
 * Holds a resume point (track, position in milliseconds, percent, date) and maps it to and from
 * JSON using the key "chapter" for the track.
 */
package com.quasalio.mediaplayerplugin.store

import org.json.JSONObject

data class TrackProgressTime(val trackId: String = "", val position: Long = 0, val percent: Double = 0.0, var date: Int = 0) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("chapter", trackId)
        // Integer division turns milliseconds into whole seconds, so 42999 becomes 42, and
        // fromJson then reads back 42000.
        json.put("position", position / 1000)
        json.put("percent", Math.floor(percent))
        json.put("date", date)
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): TrackProgressTime {
            val trackId = json.optString("chapter", "")
            val position = (json.optDouble("position", 0.0) * 1000).toLong()
            val percent = json.optDouble("percent", 0.0)
            val date = json.optInt("date", 0)
            return TrackProgressTime(trackId, position, percent, date)
        }
    }
}
