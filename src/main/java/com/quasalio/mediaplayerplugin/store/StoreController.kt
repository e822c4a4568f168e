/*
 * Persists player and media configs as JSON files in the base directory, and saves track progress
 * locally through a MediaPlayerStore while sending it to the server after a delay. Registry events
 * drive everything: config and album changes rewrite a config file, and play-state or track
 * changes save progress and schedule a push. initStore must run before any store work happens, and
 * registry must be assigned before the progress handlers run. getLastLocation merges local, server
 * and album data into a resume point.
 */
package com.quasalio.mediaplayerplugin.store

import android.content.Context
import android.os.CountDownTimer
import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.RegistryReceiver
import com.quasalio.mediaplayerplugin.common.EventData
import com.quasalio.mediaplayerplugin.common.LOG
import com.quasalio.mediaplayerplugin.common.postInBackground
import com.quasalio.mediaplayerplugin.mediaplayerfacade.FileUtils
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaConfig
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig
import com.quasalio.mediaplayerplugin.playerconfig.getCurrentTimeInSec
import java.io.File
import org.json.JSONObject

class StoreController(context: Context) : RegistryReceiver {
    private val TAG = "StoreController"

    private val PLAYER_CONFIG_FILE = "playerConfig.json"
    private val MEDIA_CONFIG_FILE = "mediaConfig.json"
    /**
     * Only one push is ever pending, because each new push cancels the previous timer, so events
     * within three seconds collapse into the last one.
     */
    private var pushTimer: CountDownTimer? = null

    /**
     * This stays null until initStore runs, and every store call is null-safe, so before then
     * nothing is saved or pushed.
     */
    var store: MediaPlayerStore? = null
    var context: Context = context
    override lateinit var registry: Registry

    fun initStore(config: PlayerConfig) {
        this.store = MediaPlayerStore(context, config) }

    override fun onPlayerConfigChanged(data: EventData) {
        val config = data.playerConfig ?: return
        LOG.debug(TAG, "onPlayerConfigChanged", "storing new config = ${config.toJson()}")
        saveFile(PLAYER_CONFIG_FILE, config.toJson())
    }

    override fun onMediaConfigChanged(data: EventData) {
        val config = data.mediaConfig ?: return
        LOG.debug(TAG, "onMediaConfigChanged", "storing new config = ${config.toJson()}")
        saveFile(MEDIA_CONFIG_FILE, config.toJson())
    }

    override fun onIsPlayingChanged(data: EventData) {
        val funcName = LOG.enter(TAG, "onIsPlayingChanged")
        val progress = registry.trackProgress ?: return
        // The database write runs in the background, while the push timer is started on the
        // calling thread.
        postInBackground {
            saveProgressToDB(registry.albumId, progress)
        }
        pushToServer(registry.albumId, progress)
        LOG.leave(TAG, funcName)
    }

    override fun onStopTrack(data: EventData) {
        // The pending delayed push is dropped because this handler saves and pushes the given
        // progress straight away.
        pushTimer?.cancel()
        val albumId = data.albumId
        val progress = data.progress
        if (albumId != null && progress != null) {
            saveProgressToDB(albumId, progress)
            store?.pushToServer(albumId, progress)
        }
    }

    override fun onAlbumChanged(data: EventData) {
        val config = data.mediaConfig ?: return
        LOG.debug(TAG, "onAlbumChanged", "storing new config = ${config.toJson()}")
        saveFile(MEDIA_CONFIG_FILE, config.toJson())
        data.albumId?.let { store?.saveLastPlayed(it) }
    }

    override fun onTrackChanged(data: EventData) {
        val funcName = LOG.enter(TAG, "onTrackChanged")
        val progress = registry.trackProgress ?: return
        postInBackground {
            saveProgressToDB(registry.albumId, progress)
        }
        pushToServer(registry.albumId, progress)
        LOG.leave(TAG, funcName)
    }

    fun getStoredMedia(): JSONObject {
        return store?.getStoredMedia() ?: JSONObject()
    }

    /**
     * The local store gives the first guess and a non-null server result overrides it. Both are
     * then checked against the album, so a track the album no longer has (stored "t3" at 42000)
     * becomes the first track at 0. This returns null only when the registry has no such album.
     */
    fun getLastLocation(albumId: String): TrackProgressTime? {
        val album = registry.getAlbum(albumId) ?: return null

        // check local store
        val stored = store?.loadProgress(albumId)
        var trackId = stored?.trackId ?: ""
        var position = stored?.position ?: 0L

        // check api
        val last = store?.fetchLastLocation(albumId, trackId, position)
        if (last != null) {
            trackId = last.trackId
            position = last.position
        }

        // track id no longer valid in the album: start from the first track
        val track = album.tracks.firstOrNull { it.id == trackId }
        if (track == null) {
            trackId = album.tracks.first().id
            position = 0L
        }

        // The resume point only carries track and position, so percent and date are zero.
        return TrackProgressTime(trackId, position, 0.0, 0)
    }

    fun deleteLastLocation(albumId: String) {
        store?.delete(albumId)
    }

    fun saveProgressToDB(albumId: String, progress: TrackProgressTime) {
        // This stamps the passed object itself, so a later push of the same object carries this
        // date.
        progress.date = getCurrentTimeInSec()
        store?.saveProgress(albumId, progress)
    }

    fun pushToServer(albumId: String, progress: TrackProgressTime) {
        pushTimer?.cancel()
        // The timer runs 3000 ms, and onTick does nothing, so only onFinish acts.
        pushTimer = object: CountDownTimer(3000, 1000) {
            override fun onFinish() {
                // skip when the same album has moved on to another track
                if (albumId != registry.albumId || registry.trackId == progress.trackId) {
                    store?.pushToServer(albumId, progress)
                }
            }
            override fun onTick(tick: Long) { }
        }.start()
    }

    fun loadPlayerConfig(): PlayerConfig {
        // A missing or unparsable file gives default settings.
        val json = loadFile(PLAYER_CONFIG_FILE) ?: return PlayerConfig()
        return PlayerConfig.fromJson(json)
    }

    fun loadMediaConfig(): MediaConfig {
        val json = loadFile(MEDIA_CONFIG_FILE) ?: return MediaConfig()
        return MediaConfig.fromJson(json)
    }

    fun loadFile(file: String): JSONObject? {
        val dir = FileUtils.getBaseDir()
        val configFile = File(dir, file)

        try {
            // A missing file or invalid JSON is logged and gives null.
            val text = configFile.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } catch (e: Exception) {
            LOG.error(TAG, "loadPlayerConfig", e)
            return null
        }
    }

    fun saveFile(file: String, json: JSONObject) {
        val dir = FileUtils.getBaseDir()
        val configFile = File(dir, file)

        try {
            // The whole file is overwritten, and write errors are only logged.
            configFile.bufferedWriter().use { it.write(json.toString()) }
        } catch (e: Exception) {
            LOG.error(TAG, "saveFile", e)
        }
    }
}
