/*
 * Rebuilds the player's track list from ExoPlayer track groups, as a suspending block that reports
 * success. Under a lock on trackMetadata it resets the tracks, then builds an entry for each track
 * of each group and adds it. Afterwards it ensures default audio and subtitle tracks and checks
 * video support. With no track selector it returns false after the reset and adds nothing.
 */
package unnamed

import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Load tracks information from ExoPlayer2
 */
class ExoTrackLoadCoroutine(
    private val player: ExoPlayer2,
    private val tracksInfo: TrackGroupsInfo
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // One reload at a time, and the track lists are read whole: a cancelled reload may still run on IO.
        synchronized(player.trackMetadata) {
        this.player.resetTracks()

        val defaultTrackSelector = this.player.trackSelector
        if (defaultTrackSelector == null) {
            Timber.e("[player:exo]")
            return false
        }

        for (group in tracksInfo.groups) {
            val trackGroup = group.mediaTrackGroup
            val length = trackGroup.length
            val trackType = player.mapTrackTypeFromExo(group.mediaTrackGroup.type)

            for (i in 0 until length) {
                val trackMetadata = player.trackMetadata
                // The per-type count comes from the tracks already stored, so with two audio
                // tracks stored the next audio track gets index 3; types outside these four always
                // get index 1.
                val count = when (trackType) {
                    TrackType.VIDEO -> trackMetadata.video.count()
                    TrackType.AUDIO -> trackMetadata.audio.count()
                    TrackType.SUBTITLES -> trackMetadata.subtitles.count()
                    TrackType.METADATA -> trackMetadata.metadata.count()
                    else -> 0
                }
                // Track indexes start at 1 within their type
                val track = player.mkTrackInfo(group, trackGroup, trackType, count + 1, i)
                // A null result is skipped, so it does not advance the index for its type.
                if (track != null) {
                    player.trackMetadata.add(track)
                }
            }
        }

        player.trackMetadata
        // Defaults are ensured only after every group has been added, so the choice sees the full
        // list.
        player.ensureDefaultTrack(TrackType.AUDIO)
        player.ensureDefaultTrack(TrackType.SUBTITLES)

        player.trackMetadata
        player.checkIfVideoSupported(player.trackMetadata)

        return true
        }
    }
}
