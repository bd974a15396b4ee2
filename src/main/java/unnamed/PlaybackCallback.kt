package unnamed

import com.telvovia.stbemu.core.player.vlc.impl.VlcPlayer

/** Held by VlcPlayer; nothing in the code calls it. */
class PlaybackCallback(private val player: VlcPlayer, private val id: Int)
