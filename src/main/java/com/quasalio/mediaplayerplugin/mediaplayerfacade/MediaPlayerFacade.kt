/*
 * Carries out the player commands against the shared registry. The config setters store the new
 * config in the registry and then fire the matching event. Playback commands run on the registry's
 * MediaController on the main thread through withController. The sleep timer posts a pause on the
 * registry's main handler. initMediaPlayer sets up the store, and setActiveAlbum later reads each
 * album's last location from that store.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.RegistryReceiver
import com.quasalio.mediaplayerplugin.common.EventData
import com.quasalio.mediaplayerplugin.common.LOG
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig
import org.json.JSONObject

const val TAG = "MediaPlayerFacade"

/**
 * The player's actions. Controller calls run on the main thread and the caller waits for them, so
 * an error reaches the caller.
 */
class MediaPlayerFacade : RegistryReceiver {
    override lateinit var registry: Registry
    private var initialized = false

    /**
     * sleepAt is cleared before pausing, so 0 always means no countdown is pending. If the
     * controller is gone by then, only the pause is skipped.
     */
    private val sleep = Runnable {
        LOG.debug(TAG, "sleep timer ran out")
        registry.sleepAt = 0
        registry.controller?.pause()
    }

    fun isInitialized() = initialized

    fun initMediaPlayer(config: PlayerConfig) {
        registry.playerConfig = config
        // The store is set up before the flag is raised and before receivers hear of the new
        // config.
        registry.storeController.initStore(config)
        initialized = true
        registry.fire("onPlayerConfigChanged", EventData(playerConfig = config))
    }

    fun setPlayerConfig(config: PlayerConfig) {
        registry.playerConfig = config
        registry.fire("onPlayerConfigChanged", EventData(playerConfig = config))
    }

    fun setMediaConfig(config: MediaConfig) {
        registry.mediaConfig = config
        registry.fire("onMediaConfigChanged", EventData(mediaConfig = config))
    }

    /**
     * The null check runs inside the main-thread block, so it sees the controller as it is when
     * the block runs. A missing controller becomes a NO_CONTROLLER PlayerException for the caller.
     */
    private fun <T> withController(block: (MediaController) -> T): T = registry.onMain {
        block(registry.controller ?: throw PlayerException(PlayerError.NO_CONTROLLER))
    }

    /**
     * The album's tracks go to the player at the album's last location, prepared and not playing.
     */
    fun setActiveAlbum(albumId: String) {
        val album = registry.getAlbum(albumId) ?: throw PlayerException(PlayerError.ALBUM_NOT_FOUND)
        val location = registry.storeController.getLastLocation(albumId)!!
        val items = album.tracks.map {
            MediaItem.Builder()
                .setUri(it.getAudioUri())
                .setMediaId(it.id)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(it.title).build())
                .build()
        }
        withController {
            // the old album's position is saved before the album changes
            it.pause()
            registry.albumId = albumId
            it.setMediaItems(items, album.tracks.indexOfFirst { t -> t.id == location.trackId }, location.position)
            it.prepare()
        }
        // This fires after the controller block has returned, so receivers already see
        // registry.albumId set to the new album.
        registry.fire("onAlbumChanged", EventData(mediaConfig = registry.mediaConfig, albumId = albumId))
    }

    fun setActiveTrack(albumId: String, trackId: String, startPosition: Long) {
        val album = registry.getAlbum(albumId) ?: throw PlayerException(PlayerError.ALBUM_NOT_FOUND)
        val index = album.tracks.indexOfFirst { it.id == trackId }
        if (index < 0) throw PlayerException(PlayerError.TRACK_NOT_FOUND)
        // A different album is first loaded at its saved location. The seek below then moves to
        // the requested track. For example, startPosition 12 seeks to 12000 ms.
        if (registry.albumId != albumId) setActiveAlbum(albumId)
        withController { it.seekTo(index, startPosition * 1000) }
    }

    fun play() = withController {
        // An idle player, for example one that was never prepared or was stopped, has nothing
        // loaded, so it is prepared before play.
        if (it.playbackState == Player.STATE_IDLE) it.prepare()
        it.play()
    }

    fun pause() = withController { it.pause() }

    fun stop() {
        // The event goes out before stop, so it carries registry.trackProgress as it was while the
        // track was still loaded.
        registry.fire("onStopTrack", EventData(albumId = registry.albumId, progress = registry.trackProgress))
        withController { it.stop() }
    }

    fun skipBack() = withController { it.seekBack() }

    fun skipForward() = withController { it.seekForward() }

    // within the current item, by its index: that is allowed before the track is prepared too
    fun seekTo(seconds: Long) = withController { it.seekTo(it.currentMediaItemIndex, seconds * 1000) }

    fun prevTrack() = withController { it.seekToPreviousMediaItem() }

    fun nextTrack() = withController { it.seekToNextMediaItem() }

    fun getStoredMedia(): JSONObject = registry.storeController.getStoredMedia()

    fun deletePosition(albumId: String) = registry.storeController.deleteLastLocation(albumId)

    fun currentDevice(): String = registry.currentRoute.name.toString()

    /**
     * Starts, or starts again, the countdown after which the player pauses.
     */
    fun startSleepTimer(seconds: Int) = registry.onMain {
        // Removing the pending runnable first makes a second start replace the countdown instead
        // of adding another pause.
        registry.mainHandler.removeCallbacks(sleep)
        // sleepAt is an elapsedRealtime time in ms. For example, seconds 90 gives now + 90000. The
        // 1000L keeps the product a Long, because seconds * 1000 as an Int would overflow above
        // 2147483 seconds.
        registry.sleepAt = SystemClock.elapsedRealtime() + seconds * 1000L
        registry.mainHandler.postDelayed(sleep, seconds * 1000L)
    }

    fun cancelSleepTimer() = registry.onMain {
        registry.mainHandler.removeCallbacks(sleep)
        // Setting sleepAt to 0 marks that no timer is pending, the same value the sleep runnable
        // sets.
        registry.sleepAt = 0
    }
}
