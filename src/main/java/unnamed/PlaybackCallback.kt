package unnamed

import com.telvovia.stbemu.core.player.vlc.impl.VlcPlayer

/** Held by VlcPlayer; nothing in the code calls it. */
class PlaybackCallback(player: VlcPlayer, id: Int)
