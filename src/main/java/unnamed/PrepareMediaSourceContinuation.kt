/*
 * Builds a media source from the stream settings and loads it into the ExoPlayer. If no source is
 * built, it logs the problem and reports an error event instead.
 */
package unnamed

import androidx.media3.exoplayer.ExoPlayer
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import timber.log.Timber

suspend fun ExoPlayer2.prepareMediaSourceContinuation(
    player: ExoPlayer,
    reset: Boolean,
    playWhenReady: Boolean,
) {
    // The !! throws if streamSettings has not been set.
    val source = prepareMediaSource(streamSettings!!)
    if (source != null) {
        player.setMediaSource(source, reset)
        player.prepare()
        player.playWhenReady = playWhenReady
    } else {
        Timber.e("media source not found")
        updateState(PlayerEvent.EVENT_ERROR)
    }
}
