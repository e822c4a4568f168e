package com.quasalio.mediaplayerplugin.common

import androidx.media3.common.PlaybackException
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaConfig
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig
import com.quasalio.mediaplayerplugin.store.TrackProgressTime
import java.util.concurrent.Executors

/**
 * What an event carries to the receivers; each event sets only the fields it is about.
 */
data class EventData(
    val isPlaying: Boolean = false,
    val error: PlaybackException? = null,
    val playerConfig: PlayerConfig? = null,
    val mediaConfig: MediaConfig? = null,
    val albumId: String? = null,
    val progress: TrackProgressTime? = null
)

// one daemon thread, so background work runs in the order it was posted
private val background = Executors.newSingleThreadExecutor { r -> Thread(r, "MPP-background").apply { isDaemon = true } }

/**
 * Runs block off the calling thread.
 */
fun postInBackground(block: () -> Unit) {
    background.execute(block)
}
