/*
 * Turns libVLC player events into player updates. Each added or selected stream rebuilds the track
 * list. Playback start does the same before reporting EVENT_PLAYING. A new video output applies
 * the size of the current video stream.
 */
package unnamed

import org.videolan.libvlc.MediaPlayer

/** VlcPlayer's libVLC event listener: playing (track list built), tracks added or selected, end, error and video size. */
class EventHandler(private val player: BasePlayer, id: Int) : MediaPlayer.EventListener {
    /**
     * Event types not listed fall through the when and are ignored.
     */
    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                player.resetTracks()
                player.updateState(PlayerEvent.EVENT_PLAYING)
            }
            MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected -> player.resetTracks()
            MediaPlayer.Event.EndReached -> player.updateState(PlayerEvent.EVENT_EOF)
            MediaPlayer.Event.EncounteredError -> player.updateState(PlayerEvent.EVENT_ERROR)
            // No size is applied while videoPID or its size is null.
            MediaPlayer.Event.Vout -> player.videoPID?.size?.let { player.applyVideoSize(it.width, it.height) }
        }
    }
}
