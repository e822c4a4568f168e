package com.quasalio.mediaplayerplugin.playerconfig

import com.quasalio.mediaplayerplugin.trackencryption.Encryption
import org.json.JSONObject

/**
 * The player's settings. JSON keys are the field names; a missing key keeps its default. An empty
 * syncUrl means no sync server; headers go with every request to it. encryption is an
 * Encryption value: how the track files are stored.
 */
data class PlayerConfig(
    val dbFileName: String = "MediaPlayerStore.db",
    val dbTableName: String = "MediaPlayerStore",
    val lastPlayedKey: String = "LASTPLAYED",
    val syncUrl: String = "",
    val headers: JSONObject = JSONObject(),
    val encryption: Int = Encryption.NO_ENCRYPTION.value
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("dbFileName", dbFileName)
        json.put("dbTableName", dbTableName)
        json.put("lastPlayedKey", lastPlayedKey)
        json.put("syncUrl", syncUrl)
        json.put("headers", headers)
        json.put("encryption", encryption)
        return json
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): PlayerConfig {
            val defaults = PlayerConfig()
            return PlayerConfig(
                json.optString("dbFileName", defaults.dbFileName),
                json.optString("dbTableName", defaults.dbTableName),
                json.optString("lastPlayedKey", defaults.lastPlayedKey),
                json.optString("syncUrl", defaults.syncUrl),
                json.optJSONObject("headers") ?: defaults.headers,
                json.optInt("encryption", defaults.encryption)
            )
        }
    }
}
