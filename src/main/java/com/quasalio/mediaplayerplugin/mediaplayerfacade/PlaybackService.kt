/*
 * Hosts the player for controllers in a media session service. onCreate wraps the default data
 * source factory in the RC4 one and builds the ExoPlayer on it. onGetSession hands that single
 * session to every controller that connects. onDestroy releases the player, then the session, and
 * clears the field.
 */
package com.quasalio.mediaplayerplugin.mediaplayerfacade

import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.quasalio.mediaplayerplugin.trackencryption.Rc4DataSource

/**
 * The plugin's playback service: a media session over an ExoPlayer, which Registry's
 * MediaController connects to. Track files are read through Rc4DataSource.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val dataSources = Rc4DataSource.Factory(DefaultDataSource.Factory(this))
        val player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(dataSources)).build()
        session = MediaSession.Builder(this, player).build()
    }

    /**
     * After onDestroy the field is null, so a controller that connects then is refused.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is reached through the session and released before the session itself.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
