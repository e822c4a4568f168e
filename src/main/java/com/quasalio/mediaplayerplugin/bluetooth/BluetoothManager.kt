/*
 * Works out which output device audio plays on and tells the other receivers when that changes.
 * onPluginInit stores a first route in the registry and then registers a device callback. From
 * then on, each device addition or removal recomputes the route from the full device list rather
 * than from the devices passed in. The new route is stored and onRouteChanged fired only when it
 * differs from the stored one. The registry must be set before onPluginInit, because that method
 * writes to it and the callback reads it.
 */
package com.quasalio.mediaplayerplugin.bluetooth

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.RegistryReceiver
import com.quasalio.mediaplayerplugin.common.LOG
import org.apache.cordova.CallbackContext

/**
 * Follows the audio output devices and keeps Registry.currentRoute: a connected Bluetooth or
 * wired headset before the built-in speaker. Fires onRouteChanged when the route changes.
 */
class BluetoothManager(context: Context) : RegistryReceiver {
    val TAG = "BluetoothManager"
    override lateinit var registry: Registry
    /**
     * The service is fetched once, at construction, so the context passed in must already be able
     * to give system services.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * currentRoute searches this set before the wired one, so a Bluetooth device wins when both a
     * Bluetooth and a wired headset are connected.
     */
    private val bluetoothTypes = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER)
    private val wiredTypes = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET)

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = updateRoute()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = updateRoute()
    }

    override fun onPluginInit() {
        LOG.enter(TAG, "onPluginInit")
        registry.currentRoute = currentRoute()
        // The main-looper handler makes every updateRoute call run on the main thread, so
        // registry.currentRoute is read and written there.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        LOG.leave(TAG, "onPluginInit")
    }

    private fun currentRoute(): AudioRoute {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // With two Bluetooth outputs, the one that comes first in getDevices order becomes the
        // route.
        val headset = devices.firstOrNull { it.type in bluetoothTypes } ?: devices.firstOrNull { it.type in wiredTypes }
        if (headset != null)
            return AudioRoute(headset.productName, false, false, headset.type in bluetoothTypes)
        val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        // A built-in speaker, or no usable output at all, gives a default speaker route. "Speaker"
        // is used when no built-in speaker is listed.
        return AudioRoute(speaker?.productName ?: "Speaker", true, true, false)
    }

    private fun updateRoute() {
        val route = currentRoute()
        // Equality is the data class's, so a change in the name or in any of the three flags
        // counts as a new route.
        if (route == registry.currentRoute) return
        registry.currentRoute = route
        registry.fire("onRouteChanged")
    }

    /**
     * Opens the system's Bluetooth settings through the relay, which starts them from the plugin's
     * activity.
     */
    fun openBluetoothDialog(activity: Activity, callbackContext: CallbackContext) {
        registry.relay.openBluetoothDialog()
    }
}
