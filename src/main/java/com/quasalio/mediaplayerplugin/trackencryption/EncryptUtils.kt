package com.quasalio.mediaplayerplugin.trackencryption

// Truncates the filename to 16 characters, or pads it with 'x' up to 16.
fun generateKeyFromFilename(filename: String): String {
    val keyLength = 16
    return if (filename.length >= keyLength) {
        filename.substring(0, keyLength)
    } else {
        filename + "x".repeat(keyLength - filename.length)
    }
}
