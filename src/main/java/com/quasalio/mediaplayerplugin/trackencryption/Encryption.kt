/*
 * Converts integer codes into encryption modes.
 */
package com.quasalio.mediaplayerplugin.trackencryption

enum class Encryption(val value: Int) {
    NO_ENCRYPTION(1),
    RC4(2);

    companion object {
        private val map = values().associateBy(Encryption::value)
        /**
         * Unknown codes, such as 3, give null.
         */
        fun fromInt(value: Int) = map[value]
    }
}
