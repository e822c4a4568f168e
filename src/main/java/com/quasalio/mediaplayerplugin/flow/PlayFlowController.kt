/*
 * Holds a lateinit `Registry`, which must be set before use, or reading it throws.
 */
package com.quasalio.mediaplayerplugin.flow

import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.RegistryReceiver

class PlayFlowController: RegistryReceiver {

    val TAG = "PlayFlowController"

    override lateinit var registry:Registry

}
