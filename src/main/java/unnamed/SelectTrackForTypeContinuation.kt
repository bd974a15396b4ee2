/*
 * Forwards a track choice for one track type to the player's selectTrack as a suspend extension.
 */
package unnamed

import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2

suspend fun ExoPlayer2.selectTrackForTypeContinuation(trackType: TrackType, track: Int) {
    // The track index is passed on unchanged and not range-checked here.
    selectTrack(trackType, track)
}
