/*
 * Top-level helpers that turn Media3 player event and command codes into readable names for debug
 * logging, and store or restore a PlayerConfig as JSON. Event names are found by position: the
 * index of each entry in playerEvents is used both as the bit position in an Int mask and as the
 * code passed to Player.Events.contains. Command logging probes codes 0 to 31 and names each one
 * through getCommandName. savePlayerConfig and loadPlayerConfig share one file named
 * "playerConfig" under FileUtils.getBaseDir(), read and written as UTF-8 text.
 */
package com.quasalio.mediaplayerplugin.playerconfig

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.quasalio.mediaplayerplugin.mediaplayerfacade.FileUtils
import com.quasalio.mediaplayerplugin.mediaplayerfacade.TAG
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.text.Charsets

/**
 * The position of each name is its event code, so the order matters; inserting or removing an
 * entry shifts the name of every later code. The 31 entries cover indices 0 to 30.
 */
val playerEvents = arrayOf(
    "EVENT_TIMELINE_CHANGED",
    "EVENT_MEDIA_ITEM_TRANSITION",
    "EVENT_TRACKS_CHANGED",
    "EVENT_IS_LOADING_CHANGED",
    "EVENT_PLAYBACK_STATE_CHANGED",
    "EVENT_PLAY_WHEN_READY_CHANGED",
    "EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED",
    "EVENT_IS_PLAYING_CHANGED",
    "EVENT_REPEAT_MODE_CHANGED",
    "EVENT_SHUFFLE_MODE_ENABLED_CHANGED",
    "EVENT_PLAYER_ERROR",
    "EVENT_POSITION_DISCONTINUITY",
    "EVENT_PLAYBACK_PARAMETERS_CHANGED",
    "EVENT_AVAILABLE_COMMANDS_CHANGED",
    "EVENT_MEDIA_METADATA_CHANGED",
    "EVENT_PLAYLIST_METADATA_CHANGED",
    "EVENT_SEEK_BACK_INCREMENT_CHANGED",
    "EVENT_SEEK_FORWARD_INCREMENT_CHANGED",
    "EVENT_MAX_SEEK_TO_PREVIOUS_POSITION_CHANGED",
    "EVENT_TRACK_SELECTION_PARAMETERS_CHANGED",
    "EVENT_AUDIO_ATTRIBUTES_CHANGED",
    "EVENT_AUDIO_SESSION_ID",
    "EVENT_VOLUME_CHANGED",
    "EVENT_SKIP_SILENCE_ENABLED_CHANGED",
    "EVENT_SURFACE_SIZE_CHANGED",
    "EVENT_VIDEO_SIZE_CHANGED",
    "EVENT_RENDERED_FIRST_FRAME",
    "EVENT_CUES",
    "EVENT_METADATA",
    "EVENT_DEVICE_INFO_CHANGED",
    "EVENT_DEVICE_VOLUME_CHANGED",

    )

/**
 * Returns the names of all set bits, lowest bit first; a mask of 0 gives an empty list.
 */
fun getEventsFromMask(mask: Int): List<String> {
    val list = mutableListOf<String>()
    for (event in playerEvents.withIndex()) {
        // Example: mask 18 (binary 10010) has bits 1 and 4 set, giving EVENT_MEDIA_ITEM_TRANSITION
        // and EVENT_PLAYBACK_STATE_CHANGED; bit 31 has no entry and is ignored.
        val b = (mask shr event.index) and 0x00000001
        if (b == 1) {
            list.add(event.value)
        }
    }
    return list
}

fun logEvents(events: Player.Events) {
    for (event in playerEvents.withIndex()) {
        // Events whose code is 31 or higher have no entry here, so they are never logged.
        if (events.contains(event.index)) {
            Log.d(TAG, "logEvents: ${playerEvents[event.index]}")
        }
    }
}

fun logCommand(commands: Player.Commands) {
    Log.d(TAG, "logCommand(Commands)...")
    // Only codes 0 to 31 are checked; available commands outside that range are not logged.
    for (idx in 0..31) {
        if (commands.contains(idx)) {
            Log.d(TAG, "onPlaybackStateChanged: availableSessionCommands=${getCommandName(idx)}, code=${idx}")
        }
    }
}

fun logCommand(controller: MediaController) {
    Log.d(TAG, "logCommand...")
    for (idx in 0..31) {
        // Same probe as the Commands overload, but it asks the controller for each code instead of
        // reading a snapshot.
        if (controller.isCommandAvailable(idx)) {
            Log.d(TAG, "onPlaybackStateChanged: availableSessionCommands=${getCommandName(idx)}, code=${idx}")
        }
    }
}

fun getCommandName(i: Int): String {
    // Codes that match none of the listed constants map to "UNKNOWN".
    return when (i) {
        Player.COMMAND_PLAY_PAUSE -> "COMMAND_PLAY_PAUSE"
        Player.COMMAND_PREPARE -> "COMMAND_PREPARE"
        Player.COMMAND_STOP -> "COMMAND_STOP"
        Player.COMMAND_SEEK_TO_DEFAULT_POSITION -> "COMMAND_SEEK_TO_DEFAULT_POSITION"
        Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> "COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM"
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> "COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM"
        Player.COMMAND_SEEK_TO_PREVIOUS -> "COMMAND_SEEK_TO_PREVIOUS"
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> "COMMAND_SEEK_TO_NEXT_MEDIA_ITEM"
        Player.COMMAND_SEEK_TO_NEXT -> "COMMAND_SEEK_TO_NEXT"
        Player.COMMAND_SEEK_TO_MEDIA_ITEM -> "COMMAND_SEEK_TO_MEDIA_ITEM"
        Player.COMMAND_SEEK_BACK -> "COMMAND_SEEK_BACK"
        Player.COMMAND_SEEK_FORWARD -> "COMMAND_SEEK_FORWARD"
        Player.COMMAND_SET_SPEED_AND_PITCH -> "COMMAND_SET_SPEED_AND_PITCH"
        Player.COMMAND_SET_SHUFFLE_MODE -> "COMMAND_SET_SHUFFLE_MODE"
        Player.COMMAND_SET_REPEAT_MODE -> "COMMAND_SET_REPEAT_MODE"
        Player.COMMAND_GET_CURRENT_MEDIA_ITEM -> "COMMAND_GET_CURRENT_MEDIA_ITEM"
        Player.COMMAND_GET_TIMELINE -> "COMMAND_GET_TIMELINE"
        Player.COMMAND_CHANGE_MEDIA_ITEMS -> "COMMAND_CHANGE_MEDIA_ITEMS"
        Player.COMMAND_GET_AUDIO_ATTRIBUTES -> "COMMAND_GET_AUDIO_ATTRIBUTES"
        Player.COMMAND_GET_VOLUME -> "COMMAND_GET_VOLUME"
        Player.COMMAND_GET_DEVICE_VOLUME -> "COMMAND_GET_DEVICE_VOLUME"
        Player.COMMAND_SET_VOLUME -> "COMMAND_SET_VOLUME"
        Player.COMMAND_SET_VIDEO_SURFACE -> "COMMAND_SET_VIDEO_SURFACE"
        Player.COMMAND_GET_TEXT -> "COMMAND_GET_TEXT"
        Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS -> "COMMAND_SET_TRACK_SELECTION_PARAMETERS"
        Player.COMMAND_GET_TRACKS -> "COMMAND_GET_TRACKS"
        Player.COMMAND_SET_MEDIA_ITEM -> "COMMAND_SET_MEDIA_ITEM"
        Player.COMMAND_INVALID -> "COMMAND_INVALID"
        else -> "UNKNOWN"
    }
}

fun getCurrentTimeInMs(): Int {
    // toInt keeps only the low 32 bits of the millisecond clock, so the value wraps and can be
    // negative.
    return System.currentTimeMillis().toInt()
}

fun getCurrentTimeInSec(): Int {
    // Whole seconds since the epoch; the remainder in milliseconds is dropped by integer division.
    return (System.currentTimeMillis() / 1000).toInt()
}

// Save PlayerConfig as JSON to a file in the base directory
fun savePlayerConfig(playerConfig: PlayerConfig) {
    val baseDir = FileUtils.getBaseDir()
    val file = File(baseDir, "playerConfig")
    try {
        val json = playerConfig.toJson()
        // use closes the writer and the stream below it even if write throws; an existing file is
        // overwritten.
        OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8).buffered(8192).use { it.write(json.toString()) }
    } catch (e: Exception) {
        // Errors are only logged, so the caller cannot tell whether the save worked.
        Log.d(TAG, "Error saving PlayerConfig to file: $e")
    }
}

fun loadPlayerConfig(): PlayerConfig? {
    val baseDir = FileUtils.getBaseDir()
    val file = File(baseDir, "playerConfig")
    try {
        // A missing file makes FileInputStream throw, which the catch below turns into a null
        // result.
        InputStreamReader(FileInputStream(file), Charsets.UTF_8).buffered(8192).use {
            val json = it.readText()
            // Returning from inside use still closes the reader before the value leaves the
            // function; malformed JSON throws and also ends in null.
            return PlayerConfig.fromJson(JSONObject(json))
        }
    } catch (e: Exception) {
        Log.d(TAG, "Error loading PlayerConfig from file: $e")
    }
    return null
}
