/*
 * Progress event kinds, each holding the string sent as the "event" field.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

enum class ProgressEvent(val rawValue: String) {
    INITIALIZED("initialized"),
    READY("ready"),
    PLAY("play"),
    PAUSE("pause"),
    UPDATE("update"),
    FETCHED("fetched"),
    BOOKMARK("bookmark"),
    TRACKCHANGE("trackchange")
}
