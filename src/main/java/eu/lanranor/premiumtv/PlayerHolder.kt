/*
 * Wraps one lazily built ExoPlayer and mirrors its state into Compose observable properties that
 * screens read. The exo getter builds the player on first use, with an HTTP source using a fixed
 * user agent, cross-protocol redirects and timeouts. A listener keeps isPlaying, isBuffering and
 * error current. play loads a URL and stop unloads it. release drops the instance, so a later exo
 * access builds a new one.
 */
package eu.lanranor.premiumtv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Un seul ExoPlayer, créé à la demande et réutilisé. Les erreurs de lecture
 * sont exposées dans [error].
 */
class PlayerHolder(private val context: Context) {

    private var instance: ExoPlayer? = null

    var currentUrl: String? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var isPlaying: Boolean by mutableStateOf(false)
        private set
    var isBuffering: Boolean by mutableStateOf(false)
        private set

    /**
     * Methods that must not create a player read instance directly and return early or give 0 when
     * it is null.
     */
    val exo: ExoPlayer
        get() = instance ?: create().also { instance = it }

    private fun create(): ExoPlayer {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        val dataSource = DefaultDataSource.Factory(context, http)

        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(dataSource))
            .build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Any state other than BUFFERING clears the flag. Only READY clears error here, so
                // an error stays set through IDLE or ENDED until play or stop runs.
                isBuffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) error = null
            }

            override fun onPlayerError(e: PlaybackException) {
                // Retombé derrière la fenêtre live : on reprend au direct
                // au lieu d'afficher l'erreur.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Jumping to the live edge and preparing again restarts the same item, and
                    // error is left unchanged.
                    player.seekToDefaultPosition()
                    player.prepare()
                } else {
                    error = "Lecture impossible (${e.errorCodeName})"
                }
            }
        })
        return player
    }

    fun play(url: String, startMs: Long = 0L) {
        error = null
        currentUrl = url
        // startMs resumes at that offset. playWhenReady then starts playback once the item is
        // ready.
        exo.setMediaItem(MediaItem.fromUri(url), startMs)
        exo.prepare()
        exo.playWhenReady = true
    }

    fun togglePause() {
        val p = instance ?: return
        p.playWhenReady = !p.playWhenReady
    }

    fun stop() {
        val p = instance ?: return
        // Does nothing when no URL is loaded, so calls after the first have no effect.
        if (currentUrl != null) {
            p.stop()
            p.clearMediaItems()
            currentUrl = null
            error = null
        }
    }

    /** Met en pause (onStop) sans détruire l'instance. */
    fun pause() {
        instance?.playWhenReady = false
    }

    fun positionMs(): Long = instance?.currentPosition ?: 0L

    /**
     * ExoPlayer reports an unknown duration as a negative value, so this returns 0 in that case.
     */
    fun durationMs(): Long = (instance?.duration ?: 0L).coerceAtLeast(0L)

    /** +déplace avance, -déplace recule. Borné pour éviter de dépasser la durée d'un VOD. */
    fun seekBy(deltaMs: Long) {
        val p = instance ?: return
        val target = (p.currentPosition + deltaMs).coerceAtLeast(0L)
        val dur = p.duration
        // For example, at 50000 ms in a 60000 ms item, +20000 gives 70000, which is capped at
        // 59000. When the duration is unknown and not positive, only the lower bound of 0 applies.
        p.seekTo(if (dur > 0) target.coerceAtMost(dur - 1000) else target)
    }

    /** Appelé depuis onDestroy : libère l'ExoPlayer. */
    fun release() {
        instance?.release()
        instance = null
        currentUrl = null
    }
}
