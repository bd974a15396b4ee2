package unnamed

import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ExoPlayer2.selectTrackContinuation(
  trackType: TrackType,
  index: Int,
) {
  debug(
    arrayOf(
      trackType,
      index,
    ),
  )
  
  debug(
    "[player:exo]",
    "selectTrack(%s, %d)",
    trackType,
    index,
  )
  
  val exoTrackType = mapTrackType(trackType)
  
  val mappedTrackInfo = trackSelector.mappedInfo
  // Without mapped track info no selection is attempted.
  if (mappedTrackInfo == null) {
    debug(
      "[player:exo]",
      "mapped track info not found",
    )
    
    return
  }
  
  val trackIndex = invokeSuspend(
    trackType = trackType,
    trackTypeMapped = exoTrackType,
    trackIndex = index,
  )
  
  // Not finding a track is only logged.
  if (trackIndex == -1) {
    debug(
      "[player:exo]",
      "required track not found",
    )
  }
}

/**
 * Selects the track with the given overall index among the groups of the mapped type.
 * Returns the running counter of the selected group, or -1 when no group matched.
 */
internal suspend fun ExoPlayer2.invokeSuspend(
  trackType: TrackType,
  trackTypeMapped: Int,
  trackIndex: Int,
): Int {
  // the player's tracks are only accessible on the main thread
  val trackList = withContext(
    context = Dispatchers.Main,
  ) {
    exoPlayer.currentTracks.groups
  }
  
  // Indices count from 1 across all groups of the mapped type. Example: lengths 2 and 3, index 4:
  // the first group moves the counter to 3, and the second selects offset 4 - 3 = 1.
  var trackCounter = 1
  trackList.forEach forEach@ { trackGroup ->
    val mediaTrackGroup = trackGroup.mediaTrackGroup
    if (mediaTrackGroup.type != trackTypeMapped) {
      return@forEach
    }
    
    val nextCounter = trackCounter + trackGroup.length
    
    if (nextCounter < trackIndex) {
      trackCounter = nextCounter
      return@forEach
    }
    
    // The flag passed on is true only when metadata holds a track whose id equals trackIndex.
    val track = trackMetadata.getTracks(trackType).find { track ->
      track.id == trackIndex
    }
    
    selectTrack(
      mediaTrackGroup,
      trackIndex - trackCounter,
      track != null,
    )
    
    debug(
      "[player:exo]",
      "selected track: %s",
      track,
    )
    
    // Returns at the first group reaching trackIndex; later groups are not examined.
    return trackCounter
  }
  
  return -1
}
