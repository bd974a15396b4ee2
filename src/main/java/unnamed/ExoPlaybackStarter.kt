/*
 * Starts playback on the wrapped player's ExoPlayer instance, passing fixed true and false flags.
 */
package unnamed

import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2

class ExoPlaybackStarter(
    private val player: ExoPlayer2
) {

    suspend fun run() {
        player.startPlayback(player.exoPlayer, true, false)
    }
}
