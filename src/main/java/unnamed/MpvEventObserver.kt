/*
 * Translates mpv callbacks into MpvPlayer calls. A change to the track-list property rebuilds the
 * player's tracks, and a pause change reports paused or playing. A loaded file reports playing and
 * passes mpv's width and height on. An ended file reports stopped.
 */
package unnamed

import com.telvovia.stbemu.core.player.mpv.impl.MpvPlayer
import `is`.xyz.mpv.MPVLib

/** MpvPlayer's mpv observer: track-list changes rebuild the track list; pause and file events set the state. */
class MpvEventObserver(private val player: MpvPlayer) : MPVLib.EventObserver {
    override fun eventProperty(property: String) {
        when (property) {
            "track-list" -> player.resetTracks()
            "pause" -> if (MPVLib.getPropertyString("path") != null) {
                player.updateState(if (MPVLib.getPropertyBoolean("pause") == true) PlayerEvent.EVENT_PAUSED else PlayerEvent.EVENT_PLAYING)
            }
        }
    }

    override fun event(eventId: Int) {
        when (eventId) {
            MPVLib.MPV_EVENT_FILE_LOADED -> {
                player.updateState(PlayerEvent.EVENT_PLAYING)
                // An unknown width or height is passed on as 0.
                player.applyVideoSize(MPVLib.getPropertyInt("width") ?: 0, MPVLib.getPropertyInt("height") ?: 0)
            }
            MPVLib.MPV_EVENT_END_FILE -> player.updateState(PlayerEvent.EVENT_STOPPED)
        }
    }
}
