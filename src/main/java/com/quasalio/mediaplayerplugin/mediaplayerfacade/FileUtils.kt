package com.quasalio.mediaplayerplugin.mediaplayerfacade

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * The app's files directory, where albums are downloaded and the configs are kept. The Registry
 * sets the context when it starts.
 */
object FileUtils {
    lateinit var context: Context

    @JvmStatic
    fun getBaseDir(): File = context.filesDir

    @JvmStatic
    fun fileNameToUri(name: String): Uri = Uri.fromFile(File(getBaseDir(), name))
}
