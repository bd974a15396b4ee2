/*
 * The contract every player engine implements, with a companion helper interface and three aliases
 * for PlayerManager. Players announce status and errors through two StatePublishers. Lifecycle
 * calls are suspend functions. Surface calls come from the view's surface callbacks, and track
 * calls select or name audio, subtitle and video tracks. A player switch calls stop and release on
 * the old player and play on the new one with the old file's metadata.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.Surface

/**
 * A media player as the app drives it. BasePlayer implements it; the players override its values
 * in one form: properties for the track lists, flags and isPlaying, get/set functions for
 * duration, position, buffer, speed, volume, mute and subtitles encoding.
 */
interface Player {
    /**
     * Errors and status go out on separate publishers.
     */
    val errorPublisher: StatePublisher<Any?>
    val statusPublisher: StatePublisher<Any?>
    var streamSettings: StreamSettings?
    var fileMetadata: FileMetadata?
    var playerState: PlayerState
    var playlist: Playlist
    var aspectRatio: SurfaceMode
    val audioPID: AudioTrackInfo?
    val audioPIDs: List<AudioTrackInfo>
    val subtitlePID: SubtitleTrackInfo?
    val subtitlePIDs: List<SubtitleTrackInfo>
    val videoPID: VideoTrackInfo?
    val availableActions: Long
    val disabledTrackId: Int
    /**
     * These flags are settable, while the track and state values are only read from outside.
     */
    var isFullScreen: Boolean
    var isOnFront: Boolean
    val isPlaying: Boolean
    /** The portal's player state code. */
    val state: Int
    val supportsMute: Boolean
    val surfaceBackground: Drawable?
    val videoUrl: String

    fun getMuted(): Boolean
    fun setMuted(mute: Boolean)
    fun getDuration(): Long
    fun getCurrentPosition(): Long
    fun getBufferPercentage(): Int
    fun getSpeed(): Int
    fun setSpeed(speed: Int)
    fun getVolume(): Float
    fun setVolume(volume: Float)
    fun getSubtitlesEncoding(): String
    fun setSubtitlesEncoding(encoding: String)
    fun supportsNativeVolume(): Boolean

    suspend fun loadDependencies()
    suspend fun init()
    /**
     * Takes both the file and its settings; PlayerManagerExt replays them on a new player.
     */
    suspend fun play(fileMetadata: FileMetadata, streamSettings: StreamSettings)
    suspend fun start()
    suspend fun pause()
    suspend fun resume()
    suspend fun stop()
    /**
     * Called after stop when a player is replaced.
     */
    suspend fun release()
    fun seekTo(position: Long)
    fun onDestroy()

    /**
     * SurfaceCallback calls these when the view's surface is created and destroyed.
     */
    fun attachSurface(surface: Surface)
    fun detachSurface()
    fun changeSurfaceSize(): SurfaceSize
    fun setViewport(width: Int, height: Int, x: Int, y: Int)
    fun setWindowPosition(x: Int, y: Int)
    fun setPipMode(enterPipMode: Boolean)
    fun updateParentView()
    fun updatePosition()
    fun updateVideoSize()
    fun updateVideoSize(width: Int, height: Int, x: Int, y: Int)
    fun videoWidth(): Int
    fun videoHeight(): Int
    fun setEnableChromaKey(enable: Boolean)

    fun selectTrackForType(trackType: TrackType, trackId: Int, reason: TrackSelectReason): Track?
    fun setAudioLangOffset(offset: Int)
    fun setSubtitleOffset(offset: Int)
    fun setAudioLanguage(langId: String, langName: String?)
    fun setSubtitlesLanguage(langId: String, langName: String?)
    fun enableSubtitles(enable: Boolean)
    fun loadExternalSubtitles(url: String)

    /** Makes this the helper's default player. */
    fun setAsCurrent()
}

/** The media player helper as MainActivity and MediaPlayerStarter see it; PlayerManager is the one. */
interface MediaPlayerHelper {
    /** The current player's status events. */
    val statePublisher: StatePublisher<Any?>

    /** Makes the remembered (else the default) player in the video container. */
    suspend fun setMediaPlayer()
}

/**
 * Three names for the same PlayerManager class.
 */
typealias MediaPlayerHelperImpl = PlayerManager
typealias DefaultMediaPlayerHelper = PlayerManager
typealias IMediaPlayerHelper = PlayerManager
