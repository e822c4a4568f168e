package com.quasalio.mediaplayerplugin.trackencryption

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.quasalio.mediaplayerplugin.Registry
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Reads track files through upstream and, when the player config says RC4, decrypts them with the
 * key that generateKeyFromFilename makes of the file's name. A read from a position (a seek) first
 * runs the key stream on to that position.
 */
class Rc4DataSource(private val upstream: DataSource) : DataSource by upstream {
    private var cipher: Cipher? = null

    override fun open(dataSpec: DataSpec): Long {
        val length = upstream.open(dataSpec)
        cipher = null
        val encryption = Registry.getInstance()?.playerConfig?.encryption ?: Encryption.NO_ENCRYPTION.value
        if (Encryption.fromInt(encryption) == Encryption.RC4) {
            val key = generateKeyFromFilename(dataSpec.uri.lastPathSegment ?: "").toByteArray()
            val rc4 = Cipher.getInstance("RC4")
            rc4.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "RC4"))
            val scratch = ByteArray(8192)
            var skip = dataSpec.position
            while (skip > 0) {
                val count = minOf(skip, scratch.size.toLong()).toInt()
                rc4.update(scratch, 0, count, scratch)
                skip -= count
            }
            cipher = rc4
        }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = upstream.read(buffer, offset, length)
        if (count > 0) cipher?.update(buffer, offset, count, buffer, offset)
        return count
    }

    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = Rc4DataSource(upstream.createDataSource())
    }
}
