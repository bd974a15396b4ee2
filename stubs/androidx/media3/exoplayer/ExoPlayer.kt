// Stand-in for media3's androidx.media3.exoplayer.ExoPlayer: the calls the app makes on the player
// (unnamed.PlayerEngine implements it).
package androidx.media3.exoplayer

import unnamed.PlayableSource

interface ExoPlayer {
    var playWhenReady: Boolean
    fun prepare()
    fun setMediaSource(source: PlayableSource, resetPosition: Boolean)
}
