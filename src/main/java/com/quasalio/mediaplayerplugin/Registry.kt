/*
 * Wires the plugin's parts together around one shared Registry per process. The private
 * constructor gives each receiver a back-reference to this registry and then loads both configs
 * from the store. fire sends a named event to every receiver in the list's order.
 * configureController connects the MediaController and forwards its player callbacks as events
 * through fire. The player-state getters read that controller on the main thread through onMain.
 * Until a controller is connected, they return empty or default values.
 */
package com.quasalio.mediaplayerplugin

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.quasalio.mediaplayerplugin.bluetooth.AudioRoute
import com.quasalio.mediaplayerplugin.bluetooth.BluetoothManager
import com.quasalio.mediaplayerplugin.common.EventData
import com.quasalio.mediaplayerplugin.common.LOG
import com.quasalio.mediaplayerplugin.flow.PlayFlowController
import com.quasalio.mediaplayerplugin.mediaplayerfacade.Album
import com.quasalio.mediaplayerplugin.mediaplayerfacade.FileUtils
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaConfig
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaPlayerFacade
import com.quasalio.mediaplayerplugin.mediaplayerfacade.PlaybackService
import com.quasalio.mediaplayerplugin.mediaplayerfacade.PluginRelay
import com.quasalio.mediaplayerplugin.mediaplayerfacade.Track
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig
import com.quasalio.mediaplayerplugin.playerconfig.logCommand
import com.quasalio.mediaplayerplugin.playerconfig.logEvents
import com.quasalio.mediaplayerplugin.store.StoreController
import com.quasalio.mediaplayerplugin.store.TrackProgressTime
import java.util.concurrent.FutureTask

/**
 * The hub: holds the parts, the configs and the player state, and fires named events to the parts.
 * The player state is read from the media controller on the main thread.
 */
class Registry private constructor(val context: Context) {
    val TAG = "Registry"

    val relay = PluginRelay()
    val storeController = StoreController(context)
    val mediaPlayerService = MediaPlayerFacade()
    val bluetoothManager = BluetoothManager(context)
    val playFlowController = PlayFlowController()
    /**
     * This order is the order in which every event reaches the parts: relay, store, player facade,
     * bluetooth, then play flow.
     */
    private val receivers: List<RegistryReceiver> =
        listOf(relay, storeController, mediaPlayerService, bluetoothManager, playFlowController)

    var playerConfig: PlayerConfig
    var mediaConfig: MediaConfig

    var controller: MediaController? = null
    var albumId = ""
    /**
     * The route assumed before any route change is reported.
     */
    var currentRoute = AudioRoute("Speaker", true, true, false)

    // SystemClock.elapsedRealtime() at which the sleep timer runs out; 0 when none runs
    var sleepAt = 0L

    val mainHandler = Handler(Looper.getMainLooper())

    init {
        // FileUtils gets its context before the configs are loaded.
        FileUtils.context = context
        // Every receiver gets this registry before the configs are loaded, so a receiver can reach
        // the registry as soon as it is called.
        receivers.forEach { it.registry = this }
        playerConfig = storeController.loadPlayerConfig()
        mediaConfig = storeController.loadMediaConfig()
    }

    fun getAlbum(albumId: String): Album? = mediaConfig.albums.firstOrNull { it.id == albumId }

    /**
     * Returns "" when there is no controller or no current item.
     */
    val trackId: String get() = onMain { controller?.currentMediaItem?.mediaId } ?: ""
    /**
     * Looks the current media id up in the current album only; returns null when the album is
     * unknown or does not hold that id.
     */
    val track: Track? get() = getAlbum(albumId)?.tracks?.firstOrNull { it.id == trackId }
    val trackIsPlaying: Boolean get() = onMain { controller?.isPlaying } ?: false
    /** seconds */
    val trackPosition: Double get() = (onMain { controller?.currentPosition } ?: 0L) / 1000.0

    /** The current track's id, position (ms) and percent (0-100); null with no track. */
    val trackProgress: TrackProgressTime?
        get() = onMain {
            val player = controller ?: return@onMain null
            val item = player.currentMediaItem ?: return@onMain null
            val position = player.currentPosition
            var duration = player.duration
            // While the player does not yet know the duration, the track's own durationInMs is
            // used. With position 30000 and duration 120000, the percent is 25.0; a duration of 0
            // gives 0.0 instead of a division by zero.
            if (duration == C.TIME_UNSET) duration = track?.durationInMs ?: 0
            TrackProgressTime(item.mediaId, position, if (duration > 0) 100.0 * position / duration else 0.0)
        }

    /** ms left until the sleep timer pauses the player, 0 when none runs */
    val sleepTimeRemaining: Long
        get() = if (sleepAt == 0L) 0 else maxOf(0, sleepAt - SystemClock.elapsedRealtime())

    /** seconds left until the sleep timer pauses the player */
    val sleepTimer: Double get() = sleepTimeRemaining / 1000.0

    /**
     * Runs block on the main thread, where the media controller lives, and returns its result;
     * an exception that it throws reaches the caller.
     */
    fun <T> onMain(block: () -> T): T {
        // On the main thread the block runs at once, because posting it and then waiting would
        // block the very looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        mainHandler.post(task)
        try {
            // The caller blocks until the main looper runs the task. In the host, the bridge
            // thread waits here while pass() runs the looper on the main thread.
            return task.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            // The block's own exception is rethrown in place of the ExecutionException that wraps
            // it.
            throw e.cause ?: e
        }
    }

    @JvmOverloads
    fun fire(name: String, data: EventData = EventData()) {
        LOG.event(TAG, name)
        // An unknown name throws at the first receiver, so no receiver gets that event.
        for (receiver in receivers) {
            when (name) {
                "onPluginInit" -> receiver.onPluginInit()
                "onPluginStart" -> receiver.onPluginStart()
                "onPluginResume" -> receiver.onPluginResume()
                "onPluginPause" -> receiver.onPluginPause()
                "onPluginStop" -> receiver.onPluginStop()
                "onPlayerConfigChanged" -> receiver.onPlayerConfigChanged(data)
                "onMediaConfigChanged" -> receiver.onMediaConfigChanged(data)
                "onAlbumChanged" -> receiver.onAlbumChanged(data)
                "onTrackChanged" -> receiver.onTrackChanged(data)
                "onIsPlayingChanged" -> receiver.onIsPlayingChanged(data)
                "onStopTrack" -> receiver.onStopTrack(data)
                "onPlaybackError" -> receiver.onPlaybackError(data)
                "onRouteChanged" -> receiver.onRouteChanged(data)
                else -> throw IllegalArgumentException("unknown event $name")
            }
        }
    }

    /**
     * Player callbacks become registry events. A media item transition carries no data, so
     * receivers read the new track through trackId.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = logEvents(events)
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) = logCommand(availableCommands)
        override fun onIsPlayingChanged(isPlaying: Boolean) = fire("onIsPlayingChanged", EventData(isPlaying = isPlaying))
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = fire("onTrackChanged")
        override fun onPlayerError(error: PlaybackException) = fire("onPlaybackError", EventData(error = error))
    }

    /**
     * Connects a MediaController to the session of PlaybackService, then runs callback; controller
     * stays null when the connection fails.
     */
    fun configureController(callback: () -> Unit) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        // The controller is built on the main thread because media3 ties a controller to the
        // looper of the thread that builds it. That is the looper onMain runs on.
        val future = onMain { MediaController.Builder(context, token).buildAsync() }
        // The listener runs on the main executor, so controller is set on the thread that the
        // getters read it from.
        future.addListener({
            controller = try {
                future.get()
            } catch (e: Exception) {
                LOG.error(TAG, "configureController", e)
                // The callback still runs after a failure, so it must cope with a null controller.
                null
            }
            controller?.let {
                it.addListener(playerListener)
                logCommand(it)
            }
            callback()
        }, ContextCompat.getMainExecutor(context))
    }

    companion object {
        private var instance: Registry? = null

        @Synchronized
        fun configureInstance(context: Context) {
            // The application context is kept when there is one, so the registry outlives any
            // activity. Calls after the first are ignored, whatever context they give.
            if (instance == null) instance = Registry(context.applicationContext ?: context)
        }

        /**
         * Returns null until configureInstance has run.
         */
        fun getInstance(): Registry? = instance
    }
}
