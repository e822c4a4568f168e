/*
 * Relays media player state from the registry to the JavaScript side of a Cordova plugin as
 * PluginResult messages. Registry callbacks for route, track, play state and errors build maps of
 * values read from the registry, and every send funnels through the sendResult overload that takes
 * a PluginResult. initPluginRelay must run first to store the plugin and the default callback
 * context; until then, sends without an explicit context are logged and dropped. The lifecycle
 * hooks toggle sendEvents, which gates only results bound for that default context.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

import android.content.Intent
import android.provider.Settings
import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.RegistryReceiver
import com.quasalio.mediaplayerplugin.common.EventData
import com.quasalio.mediaplayerplugin.common.LOG
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.apache.cordova.PluginResult.Status
import org.json.JSONObject

class PluginRelay : RegistryReceiver {
    /**
     * Set from outside through RegistryReceiver; it must be assigned before any event handler or
     * sendProgress runs, because reading an unset lateinit property throws.
     */
    override lateinit var registry: Registry
    private var plugin: CordovaPlugin? = null
    /**
     * Default callback, used when a caller passes null or calls an overload without a context;
     * null until initPluginRelay.
     */
    private var callbackContext: CallbackContext? = null
    val TAG = "PluginRelay"
    /**
     * Gates only results going to the default context: false after onPluginStop until resume or
     * init, and results sent meanwhile are discarded, not queued.
     */
    var sendEvents = true

    // called initially
    override fun onPluginInit() {
        val funcName = LOG.enter(TAG, "onPluginInit")
        sendEvents = true
        LOG.leave(TAG, funcName)
    }

    override fun onPluginStop() {
        val funcName = LOG.enter(TAG, "onPluginStop")
        sendEvents = false
        LOG.leave(TAG, funcName)
    }

    override fun onPluginResume() {
        val funcName = LOG.enter(TAG, "onPluginResume")
        sendEvents = true
        LOG.leave(TAG, funcName)
    }

    fun initPluginRelay(plugin: CordovaPlugin, cbctx: CallbackContext) {
        val funcName = LOG.enter(TAG, "initPluginRelay")
        this.plugin = plugin
        sendEvents = true
        callbackContext = cbctx
        LOG.leave(TAG, funcName)
    }

    override fun onRouteChanged(data: EventData) {
        val funcName = LOG.enter(TAG, "onRouteChanged", "data = $data")
        val route = registry.currentRoute
        // The route is read from the registry, not from data, so the event reports the route
        // current when it is handled.
        val info = mapOf(
            "event" to "devicechanged",
            "name" to route.name.toString(),
            "isDefault" to route.isDefault,
            "isSpeaker" to route.isSpeaker,
            "isBluetooth" to route.isBluetooth
        )
        sendResult(callbackContext, info)

        LOG.leave(TAG, funcName)
    }

    override fun onTrackChanged(data: EventData) {
        // Sends an UPDATE event, which sendProgress suppresses if the registry has no track
        // progress at that moment.
        sendProgress()
    }

    override fun onIsPlayingChanged(data: EventData) {
        sendProgress(if (data.isPlaying) ProgressEvent.PLAY else ProgressEvent.PAUSE)
    }

    override fun onPlaybackError(data: EventData) {
        data.error?.let {
            // An event whose error is null sends nothing.
            sendError(it.errorCodeName, it.toString())
        }
    }

    fun sendProgress() {
        sendProgress(ProgressEvent.UPDATE)
    }

    fun sendProgress(event: ProgressEvent) {
        sendProgress(callbackContext, event)
    }

    fun sendProgress(cbctx: CallbackContext?, event: ProgressEvent) {
        if (cbctx == null) {
            LOG.error(TAG, "sendProgress", "no callback context available")
            return
        }
        val info = mutableMapOf(
            "event" to event.rawValue,
            "id" to registry.albumId,
            "isPlaying" to registry.trackIsPlaying,
            "timeUntilSleep" to registry.sleepTimeRemaining / 1000
        )

        val progress = registry.trackProgress
        if (progress == null) {
            // suppress no track available during track change event
            if (event == ProgressEvent.UPDATE) return
        } else {
            info["track"] = progress.trackId
            // Position is divided by 1000.0, so 12345 becomes 12.345; percent is passed through
            // unchanged.
            info["position"] = progress.position / 1000.0
            info["progress"] = progress.percent
        }
        sendResult(cbctx, info)
    }

    /**
     * Sent without keepCallback and without the sendEvents check, so Cordova treats it as the
     * final result for that context.
     */
    fun sendOK(cbctx: CallbackContext) {
        val result = PluginResult(Status.OK)
        cbctx.sendPluginResult(result)
    }

    fun sendPlayerError(e: PlayerError) {
        sendPlayerError(callbackContext, e)
    }

    fun sendPlayerError(e: PlayerException) {
        sendPlayerError(callbackContext, e.error)
    }

    fun sendPlayerError(cbctx: CallbackContext?, e: PlayerError) {
        sendError(cbctx, e.value, e.toString())
    }

    fun sendPlayerError(cbctx: CallbackContext?, e: PlayerException) {
        // The code comes from the wrapped error, but the message is the exception's own toString.
        sendError(cbctx, e.error.value, e.toString())
    }

    fun sendError(code: String, mesg: String) {
        sendError(callbackContext, code, mesg)
    }

    fun sendError(cbctx: CallbackContext?, code: String, mesg: String) {
        // Errors travel as OK-status results carrying the ErrorMsg JSON, so the JavaScript side
        // must inspect the payload to tell them apart.
        val msg = ErrorMsg(code, mesg)
        sendResult(cbctx, msg.toJson())
    }

    fun sendResult(e: ProgressEvent) {
        sendResult(callbackContext, mapOf("event" to e.rawValue))
    }

    fun sendResult(cbctx: CallbackContext?, json: Map<String, Any?>?) {
        sendResult(cbctx, JSONObject(json))
    }

    fun sendResult(cbctx: CallbackContext?, json: JSONObject) {
        sendResult(cbctx, PluginResult(Status.OK, json))
    }

    fun sendResult(cbctx: CallbackContext?, value: Boolean) {
        sendResult(cbctx, PluginResult(Status.OK, value))
    }

    fun sendResult(cbctx: CallbackContext?, value: Double) {
        // The Double is narrowed to Float before sending.
        sendResult(cbctx, PluginResult(Status.OK, value.toFloat()))
    }

    fun sendResult(cbctx: CallbackContext?, value: Float) {
        sendResult(cbctx, PluginResult(Status.OK, value))
    }

    fun sendResult(cbctx: CallbackContext?, value: String) {
        sendResult(cbctx, PluginResult(Status.OK, value))
    }

    fun sendResult(cbctx: CallbackContext?, result: PluginResult) {
        // A null context falls back to the default one.
        val cb = if (cbctx == null) callbackContext else cbctx
        if (cb == null) {
            LOG.error(TAG, "sendResult", "no callback context!")
            return
        }
        // keeps the message pumping on the default callback
        if (cb == callbackContext) {
            // check if we can send at the moment, if not just drop it
            if (!sendEvents) return
            // keepCallback lets Cordova hold the default callback open for later events; results
            // to any other context are sent without it and are one-shot.
            result.setKeepCallback(true)
        }
        cb.sendPluginResult(result)
    }

    fun openBluetoothDialog() {
        LOG.enter(TAG, "openBluetoothDialog")
        // Does nothing if the plugin, cordova or activity is null, e.g. before initPluginRelay.
        plugin?.cordova?.activity?.apply {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        LOG.leave(TAG, "openBluetoothDialog")
    }

    fun getProgress(track: Track, trackPosition: Double): Pair<Double, Double> {
        // Position 30 over duration 120 gives (0.25, 30.0); a zero duration gives Infinity, or NaN
        // when the position is also 0.
        val trackProgress = trackPosition / track.duration
        return Pair(trackProgress, trackPosition)
    }
}
