package com.quasalio.mediaplayerplugin.bluetooth

/**
 * The output that audio goes to now.
 */
data class AudioRoute(val name: CharSequence, val isDefault: Boolean, val isSpeaker: Boolean, val isBluetooth: Boolean)
