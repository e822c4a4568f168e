package com.quasalio.mediaplayerplugin.mediaplayerfacade

import org.json.JSONObject

/**
 * value is the error code the JavaScript side receives.
 */
enum class PlayerError(val value: String) {
    DB_ERROR("DB_ERROR"),
    NO_CONTROLLER("NO_CONTROLLER"),
    ALBUM_NOT_FOUND("ALBUM_NOT_FOUND"),
    TRACK_NOT_FOUND("TRACK_NOT_FOUND")
}

class PlayerException(val error: PlayerError) : Exception(error.value)

/**
 * An error as an event on the player's callback.
 */
class ErrorMsg(val code: String, val message: String) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("event", "error")
        json.put("code", code)
        json.put("message", message)
        return json
    }
}
