/*
 * Converts the album list to and from its JSON form and hands each album's tracks to Track's own
 * JSON helpers. toJson writes the same keys that fromJson reads.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

import org.json.JSONArray
import org.json.JSONObject

/**
 * The albums the player knows: {"albums": [{"id", "title", "tracks": [Track, ...]}, ...]}.
 */
class MediaConfig(val albums: List<Album> = listOf()) {

    fun toJson(): JSONObject {
        val array = JSONArray()
        for (album in albums) {
            val json = JSONObject()
            json.put("id", album.id)
            json.put("title", album.title)
            json.put("tracks", Track.tracksToJsonArray(album.tracks))
            array.put(json)
        }
        return JSONObject().put("albums", array)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): MediaConfig {
            // getJSONArray and getString throw a JSONException when "albums", "tracks" or an
            // album's "id" is missing. A missing title becomes an empty string through optString.
            val array = json.getJSONArray("albums")
            val albums = (0 until array.length()).map { i ->
                val album = array.getJSONObject(i)
                val tracks = album.getJSONArray("tracks")
                Album(album.getString("id"), album.optString("title"),
                    (0 until tracks.length()).map { Track.fromJson(tracks.getJSONObject(it)) })
            }
            return MediaConfig(albums)
        }
    }
}

data class Album(val id: String, val title: String, val tracks: List<Track>)
