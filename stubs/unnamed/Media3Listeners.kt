// Stand-in for media3's listener interfaces (Player.Listener, AnalyticsListener, MediaSourceEventListener,
// AudioRendererEventListener, VideoRendererEventListener, AudioCapabilitiesReceiver.Listener), with the callbacks
// ExoPlayer2 overrides, and the small values those callbacks carry.
package unnamed

import androidx.media3.common.Format
import java.io.IOException
import java.util.BitSet

/**
 * Every callback here is abstract, so an implementer must override all of them; in media3 every
 * Player.Listener callback has an empty default body, so a listener overrides only the ones it
 * needs.
 */
interface PlayerListener {
    fun onAudioAttributesChanged(audioAttributes: AudioAttributesInfo?)
    fun onAudioSessionIdChanged(audioSessionId: Int)
    fun onAvailableCommandsChanged(availableCommands: PlayerCommands?)
    fun onCreate()
    fun onCues(cues: List<*>?)
    fun onCues(cueGroup: CueBatch)
    fun onDestroy()
    fun onDeviceInfoChanged(deviceInfo: DeviceDetails?)
    fun onDeviceVolumeChanged(volume: Int, muted: Boolean)
    fun onEvents(player: PlayerApi, events: PlayerEvents)
    fun onIsLoadingChanged(isLoading: Boolean)
    fun onIsPlayingChanged(isPlaying: Boolean)
    fun onLoadingChanged(isLoading: Boolean)
    fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long)
    fun onMediaItemTransition(mediaItem: MediaEntry?, reason: Int)
    fun onMediaMetadataChanged(mediaMetadata: MediaInfo?)
    fun onMetadata(metadata: MetadataBundle)
    fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int)
    fun onPlaybackParametersChanged(playbackParameters: PlaybackParams)
    fun onPlaybackStateChanged(state: Int)
    fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int)
    fun onPlayerError(exception: PlaybackError)
    fun onPlayerErrorChanged(error: PlaybackError?)
    fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
    fun onPlaylistMetadataChanged(mediaMetadata: MediaInfo?)
    fun onPositionDiscontinuity(reason: Int)
    fun onPositionDiscontinuity(oldPosition: PositionDetails, newPosition: PositionDetails, reason: Int)
    fun onRenderedFirstFrame()
    fun onRepeatModeChanged(repeatMode: Int)
    fun onSeekBackIncrementChanged(seekBackIncrementMs: Long)
    fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long)
    fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)
    fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean)
    fun onStart()
    fun onSurfaceSizeChanged(width: Int, height: Int)
    fun onTimelineChanged(timeline: MediaTimeline, reason: Int)
    fun onTrackSelectionParametersChanged(parameters: TrackSelectionParams?)
    fun onTracksChanged(tracks: TrackList?)
    fun onVideoSizeChanged(videoSize: VideoDimensions)
    fun onVolumeChanged(volume: Float)
}

/**
 * As with PlayerListener, nothing has a default body here, whereas media3's AnalyticsListener
 * gives every callback an empty default, so an implementer must declare each overload.
 */
interface AnalyticsEventListener {
    fun onAudioAttributesChanged(eventTime: AnalyticsEventTime?, audioAttributes: AudioAttributesInfo?)
    fun onAudioCodecError(eventTime: AnalyticsEventTime?, audioCodecError: Exception?)
    fun onAudioDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializationDurationMs: Long)
    fun onAudioDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long)
    fun onAudioDecoderReleased(eventTime: AnalyticsEventTime?, decoderName: String?)
    fun onAudioDisabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?)
    fun onAudioEnabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?)
    fun onAudioInputFormatChanged(eventTime: AnalyticsEventTime?, format: Format?, decoderReuse: DecoderReuse?)
    fun onAudioPositionAdvancing(eventTime: AnalyticsEventTime?, playoutStartSystemTimeMs: Long)
    fun onAudioSessionIdChanged(eventTime: AnalyticsEventTime?, audioSessionId: Int)
    fun onAudioSinkError(eventTime: AnalyticsEventTime?, audioSinkError: Exception?)
    fun onAudioTrackInitialized(eventTime: AnalyticsEventTime?, audioTrackConfig: AudioTrackSetup?)
    fun onAudioTrackReleased(eventTime: AnalyticsEventTime?, audioTrackConfig: AudioTrackSetup?)
    fun onAudioUnderrun(eventTime: AnalyticsEventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long)
    fun onAvailableCommandsChanged(eventTime: AnalyticsEventTime?, availableCommands: PlayerCommands?)
    fun onBandwidthEstimate(eventTime: AnalyticsEventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long)
    fun onCues(eventTime: AnalyticsEventTime?, cues: List<*>?)
    fun onCues(eventTime: AnalyticsEventTime?, cueGroup: CueBatch?)
    fun onDeviceInfoChanged(eventTime: AnalyticsEventTime?, deviceInfo: DeviceDetails?)
    fun onDeviceVolumeChanged(eventTime: AnalyticsEventTime?, volume: Int, muted: Boolean)
    fun onDownstreamFormatChanged(eventTime: AnalyticsEventTime, mediaLoadData: LoadData)
    fun onDrmKeysLoaded(eventTime: AnalyticsEventTime)
    fun onDrmKeysRemoved(eventTime: AnalyticsEventTime)
    fun onDrmKeysRestored(eventTime: AnalyticsEventTime)
    fun onDrmSessionAcquired(eventTime: AnalyticsEventTime?)
    fun onDrmSessionAcquired(eventTime: AnalyticsEventTime?, state: Int)
    fun onDrmSessionManagerError(eventTime: AnalyticsEventTime, error: Exception)
    fun onDrmSessionReleased(eventTime: AnalyticsEventTime?)
    fun onDroppedVideoFrames(eventTime: AnalyticsEventTime, droppedFrames: Int, elapsedMs: Long)
    fun onEvents(player: PlayerApi?, events: AnalyticsEvents?)
    fun onIsLoadingChanged(eventTime: AnalyticsEventTime?, isLoading: Boolean)
    fun onIsPlayingChanged(eventTime: AnalyticsEventTime?, isPlaying: Boolean)
    fun onLoadCanceled(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData)
    fun onLoadCompleted(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData)
    fun onLoadError(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData, error: IOException, wasCanceled: Boolean)
    fun onLoadStarted(eventTime: AnalyticsEventTime?, loadEventInfo: LoadInfo?, mediaLoadData: LoadData?)
    fun onLoadStarted(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData, retryCount: Int)
    fun onLoadingChanged(eventTime: AnalyticsEventTime?, isLoading: Boolean)
    fun onMaxSeekToPreviousPositionChanged(eventTime: AnalyticsEventTime?, maxSeekToPreviousPositionMs: Long)
    fun onMediaItemTransition(eventTime: AnalyticsEventTime?, mediaItem: MediaEntry?, reason: Int)
    fun onMediaMetadataChanged(eventTime: AnalyticsEventTime?, mediaMetadata: MediaInfo?)
    fun onMetadata(eventTime: AnalyticsEventTime, metadata: MetadataBundle)
    fun onPlayWhenReadyChanged(eventTime: AnalyticsEventTime, playWhenReady: Boolean, reason: Int)
    fun onPlaybackParametersChanged(eventTime: AnalyticsEventTime, playbackParameters: PlaybackParams)
    fun onPlaybackStateChanged(eventTime: AnalyticsEventTime, state: Int)
    fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsEventTime?, playbackSuppressionReason: Int)
    fun onPlayerError(eventTime: AnalyticsEventTime, error: PlaybackError)
    fun onPlayerErrorChanged(eventTime: AnalyticsEventTime?, error: PlaybackError?)
    fun onPlayerReleased(eventTime: AnalyticsEventTime?)
    fun onPlayerStateChanged(eventTime: AnalyticsEventTime?, playWhenReady: Boolean, playbackState: Int)
    fun onPlaylistMetadataChanged(eventTime: AnalyticsEventTime?, playlistMetadata: MediaInfo?)
    fun onPositionDiscontinuity(eventTime: AnalyticsEventTime?, reason: Int)
    fun onPositionDiscontinuity(eventTime: AnalyticsEventTime, oldPosition: PositionDetails, newPosition: PositionDetails, reason: Int)
    fun onRenderedFirstFrame(eventTime: AnalyticsEventTime?, output: Any?, renderTimeMs: Long)
    fun onRendererReadyChanged(eventTime: AnalyticsEventTime?, rendererIndex: Int, rendererTrackType: Int, isRendererReady: Boolean)
    fun onRepeatModeChanged(eventTime: AnalyticsEventTime, repeatMode: Int)
    fun onSeekBackIncrementChanged(eventTime: AnalyticsEventTime?, seekBackIncrementMs: Long)
    fun onSeekForwardIncrementChanged(eventTime: AnalyticsEventTime?, seekForwardIncrementMs: Long)
    fun onSeekStarted(eventTime: AnalyticsEventTime?)
    fun onShuffleModeChanged(eventTime: AnalyticsEventTime, shuffleModeEnabled: Boolean)
    fun onSkipSilenceEnabledChanged(eventTime: AnalyticsEventTime?, skipSilenceEnabled: Boolean)
    fun onSurfaceSizeChanged(eventTime: AnalyticsEventTime?, width: Int, height: Int)
    fun onTimelineChanged(eventTime: AnalyticsEventTime, reason: Int)
    fun onTrackSelectionParametersChanged(eventTime: AnalyticsEventTime?, trackSelectionParameters: TrackSelectionParams?)
    fun onTracksChanged(eventTime: AnalyticsEventTime, tracksInfo: TrackList)
    fun onUpstreamDiscarded(eventTime: AnalyticsEventTime, mediaLoadData: LoadData)
    fun onVideoCodecError(eventTime: AnalyticsEventTime?, videoCodecError: Exception?)
    fun onVideoDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializationDurationMs: Long)
    fun onVideoDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long)
    fun onVideoDecoderReleased(eventTime: AnalyticsEventTime?, decoderName: String?)
    fun onVideoDisabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?)
    fun onVideoEnabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?)
    fun onVideoFrameProcessingOffset(eventTime: AnalyticsEventTime?, totalProcessingOffsetUs: Long, frameCount: Int)
    fun onVideoInputFormatChanged(eventTime: AnalyticsEventTime?, format: Format?, decoderReuse: DecoderReuse?)
    fun onVideoSizeChanged(eventTime: AnalyticsEventTime?, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
    fun onVideoSizeChanged(eventTime: AnalyticsEventTime?, videoSize: VideoDimensions?)
    fun onVolumeChanged(eventTime: AnalyticsEventTime?, volume: Float)
}

/**
 * All six callbacks are abstract in this stub; media3's MediaSourceEventListener gives each one an
 * empty default body.
 */
interface MediaSourceListener {
    fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: PeriodId?, mediaLoadData: LoadData)
    fun onLoadCanceled(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo, mediaLoadData: LoadData)
    fun onLoadCompleted(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo, mediaLoadData: LoadData)
    fun onLoadError(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo, mediaLoadData: LoadData, error: IOException, wasCanceled: Boolean)
    fun onLoadStarted(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo?, mediaLoadData: LoadData?, retryCount: Int)
    fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: PeriodId, mediaLoadData: LoadData)
}

interface AudioEventListener {
    fun onAudioCodecError(audioCodecError: Exception?)
    fun onAudioDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long)
    fun onAudioDecoderReleased(decoderName: String?)
    fun onAudioDisabled(counters: DecoderStats)
    fun onAudioEnabled(counters: DecoderStats)
    fun onAudioInputFormatChanged(format: Format, decoderReuse: DecoderReuse?)
    fun onAudioPositionAdvancing(playoutStartSystemTimeMs: Long)
    fun onAudioSinkError(audioSinkError: Exception?)
    fun onAudioTrackInitialized(audioTrackConfig: AudioTrackSetup?)
    fun onAudioTrackReleased(audioTrackConfig: AudioTrackSetup?)
    fun onAudioUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long)
}

interface VideoEventListener {
    fun onDroppedFrames(count: Int, elapsedMs: Long)
    fun onRenderedFirstFrame(output: Any, renderTimeMs: Long)
    fun onVideoCodecError(videoCodecError: Exception?)
    fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long)
    fun onVideoDecoderReleased(decoderName: String?)
    fun onVideoDisabled(counters: DecoderStats)
    fun onVideoEnabled(counters: DecoderStats)
    fun onVideoFrameProcessingOffset(totalProcessingOffsetUs: Long, frameCount: Int)
    fun onVideoInputFormatChanged(format: Format, decoderReuse: DecoderReuse?)
}

interface AudioCapabilitiesListener {
    fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilitiesInfo)
}
class AnalyticsEventTime
/**
 * The class is empty, so it cannot be asked which events occurred or for their event times, as
 * media3's AnalyticsListener.Events can.
 */
class AnalyticsEvents
class AudioAttributesInfo { companion object { val DEFAULT = AudioAttributesInfo() } }
class AudioCapabilitiesInfo
class AudioTrackSetup
class DecoderReuse
class DecoderStats
class DeviceDetails
class LoadData
class LoadInfo
class PlaybackParams
class PlayerCommands
class PositionDetails
class TrackSelectionParams
interface PlayerApi
/**
 * Only width and height are kept; media3's VideoSize also carries the unapplied rotation and the
 * pixel aspect ratio.
 */
data class VideoDimensions(val width: Int, val height: Int)
class CueBatch(val cues: List<*>)
/**
 * Only a message and an error code are taken, so no cause can be attached, while media3's
 * PlaybackException can also carry a cause.
 */
class PlaybackError(message: String?, val errorCode: Int) : Exception(message)

/** The event ids one round of callbacks carried (4: playback state, 11: position discontinuity). */
class PlayerEvents(vararg ids: Int) {
    val flags get() = this
    val values = BitSet().apply { ids.forEach { set(it) } }
}

data class PeriodId(val windowSequence: Long = 0, val periodUid: Any? = 0, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}

class MetadataBundle(val entries: List<Any>)
/**
 * Unlike media3's TextInformationFrame, this frame has no description field.
 */
class TextFrame(val id: String, val values: List<String>)
/**
 * Unlike media3's UrlLinkFrame, this frame has no description field.
 */
class UrlFrame(val id: String, val url: String?)
class PrivateFrame(val owner: String, val privateData: ByteArray)
class ObjectFrame(val mimeType: String?, val filename: String?, val description: String?, val data: ByteArray)
/**
 * The picture bytes are not kept here, while media3's ApicFrame also holds pictureData.
 */
class PictureFrame(val mimeType: String?, val description: String?, val pictureType: Int)
class CommentEntry(val language: String?, val description: String?, val text: String?)
class StreamInfoEntry(val rawMetadata: ByteArray)
/**
 * Only the scheme, id and value are kept; media3's EventMessage also carries a duration and the
 * message bytes.
 */
class EventEntry(val schemeIdUri: String?, val id: Long, val value: String?)
