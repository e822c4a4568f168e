package com.quasalio.mediaplayerplugin

import com.quasalio.mediaplayerplugin.common.EventData

/**
 * A part that the Registry holds: it gets the registry and the events that Registry.fire sends
 * by name. Every handler does nothing unless the part overrides it.
 */
interface RegistryReceiver {
    var registry: Registry

    fun onPluginInit() {}
    fun onPluginStart() {}
    fun onPluginResume() {}
    fun onPluginPause() {}
    fun onPluginStop() {}
    fun onPlayerConfigChanged(data: EventData) {}
    fun onMediaConfigChanged(data: EventData) {}
    fun onAlbumChanged(data: EventData) {}
    fun onTrackChanged(data: EventData) {}
    fun onIsPlayingChanged(data: EventData) {}
    fun onStopTrack(data: EventData) {}
    fun onPlaybackError(data: EventData) {}
    fun onRouteChanged(data: EventData) {}
}
