/*
 * Adapts LibVLC to the BasePlayer contract so an Android view can play the URL from the current
 * metadata. start builds LibVLC options from the device's machine specs, creates a LibVLC instance
 * and a MediaPlayer, binds the player's video output to the surface view, then attaches the media
 * and plays it. libVlc and mediaPlayer stay null until start runs, so getters fall back to
 * defaults and most commands do nothing before then. resetTracks fills trackHolder by pairing
 * media track details with the player's track descriptions, and selectTrackForType reads that list
 * back. release frees the player and then the LibVLC instance it came from.
 */
package com.telvovia.stbemu.core.player.vlc.impl

import android.net.Uri
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.VLCUtil
import timber.log.Timber
import unnamed.AudioTrackInfo
import unnamed.BasePlayer
import unnamed.EventHandler
import unnamed.FrameRateInfo
import unnamed.MediaPlayerHelper
import unnamed.PlaybackCallback
import unnamed.PlayerConfiguration
import unnamed.PlayerEvent
import unnamed.SubtitleTrackInfo
import unnamed.SurfaceSize
import unnamed.SurfaceTracker
import unnamed.Track
import unnamed.TrackDescriptionEntry
import unnamed.TrackSelectReason
import unnamed.TrackSupport
import unnamed.TrackType
import unnamed.VideoOrientation
import unnamed.VideoProjection
import unnamed.VideoSarInfo
import unnamed.VideoTrackInfo
import unnamed.VoutCallback
import unnamed.stopPlayerAction

/**
 * Each start call creates a new LibVLC instance and MediaPlayer and assigns them to the fields
 * below.
 */
public class VlcPlayer(
  parentView: View,
  helper: MediaPlayerHelper,
  configuration: PlayerConfiguration,
  coroutineScope: CoroutineScope,
) :
  BasePlayer(parentView, helper, configuration, coroutineScope) {

  private var libVlc: LibVLC? = null
  private var mediaPlayer: MediaPlayer? = null

  init {
    // mark the native libraries as already loaded
    try {
      val soLoaded = LibVLC::class.java.getDeclaredField("sLoaded")
      soLoaded.isAccessible = true
      // The receiver is null because sLoaded is a static field.
      soLoaded.set(null, true)
    } catch (e: Exception) {
      // Any reflection failure, such as a missing field or denied access, is only logged, so
      // construction still completes.
      Timber.e(e)
    }
  }

  /**
   * Passed to LibVLC as --network-caching in start, in milliseconds.
   */
  private val networkCachingMs = 5000
  private val eventHandler = EventHandler(this, 19)
  private val surfaceTracker = SurfaceTracker(this, coroutineScope)
  private val playbackCallback = PlaybackCallback(this, 20)

  override fun createStreamList() =
    listOf(
      "c++_shared",
      "vlc",
      "vlcjni",
    )

  /**
   * LibVLC reports length and time in milliseconds; both fall back to 0 before start has created a
   * player.
   */
  override fun getDuration() = mediaPlayer?.length ?: 0L

  override fun getCurrentPosition() = mediaPlayer?.time ?: 0L

  /**
   * Reports a full buffer regardless of the player's real state.
   */
  override fun getBufferPercentage() = 100

  override val isPlaying get() = mediaPlayer?.isPlaying ?: false

  override fun getSpeed(): Int  = 0

  override fun setSpeed(speed: Int) {
    Timber.d("setSpeed(%d) not implemented", speed)
  }

  override fun getSubtitlesEncoding(): String = "utf-8"

  override fun setSubtitlesEncoding(value: String) {
    Timber.d("setSubtitlesEncoding('%s') not implemented", value)
  }

  override fun getVolume(): Float = 0f

  override fun setVolume(volume: Float) {
    Timber.d("setVolume(%s) not implemented", volume)
  }

  /**
   * enableSubtitles sets this id to turn subtitles off, and buildTrackList's id >= 0 filter keeps
   * it out of the track lists.
   */
  override val disabledTrackId = -1

  override fun supportsNativeVolume() = false

  override fun seekTo(timeMs: Long) {
    mediaPlayer?.let {
      it.setTime(timeMs)
    }
  }

  /**
   * Does nothing until start has created a player, or when the player has no video output.
   */
  override fun attachSurface(surface: Surface) {
    mediaPlayer?.let {
      it.vlcVout?.apply {
        setVideoSurface(surface, null)
      }
    }
  }

  /**
   * Detaches only while views are attached, so a repeated call does nothing.
   */
  override fun detachSurface() {
    mediaPlayer?.let {
      it.vlcVout?.takeIf { vout -> vout.areViewsAttached() }?.detachViews()
    }
  }

  /**
   * ensureDefaultTrack runs for audio and subtitles even when there is no player or media, so
   * defaults are applied to whatever trackHolder holds.
   */
  override fun resetTracks() {
    super.resetTracks()
    mediaPlayer?.let { mediaPlayer ->

      mediaPlayer.media?.let { mediaSnapshot ->

        val trackCount = mediaSnapshot.trackCount

        // Indices where getTrack returns null are skipped, so the list can be shorter than
        // trackCount.
        val tracks = mutableListOf<IMedia.Track>()
        for (i in 0 until trackCount) {
          mediaSnapshot.getTrack(i)?.apply {
            tracks.add(this)
          }
        }

        // The snapshot is released only after every track has been copied into the list that
        // buildTrackList reads.
        mediaSnapshot.release()

        buildTrackList(mediaPlayer, TrackType.VIDEO, tracks)
        buildTrackList(mediaPlayer, TrackType.AUDIO, tracks)
        buildTrackList(mediaPlayer, TrackType.SUBTITLES, tracks)
      }
    }

    ensureDefaultTrack(TrackType.AUDIO)
    ensureDefaultTrack(TrackType.SUBTITLES)
  }

  /**
   * Each entry takes its id and title from the player's track description and every other field
   * from the media track; entries are appended to trackHolder, and nothing here clears it first.
   */
  private fun buildTrackList(
    mediaPlayer: MediaPlayer,
    t: TrackType,
    mediaTracks: List<IMedia.Track>,
  ) {
    val nativeMediaTrackType =
      when (t) {
        TrackType.VIDEO -> IMedia.Track.Type.Video
        TrackType.AUDIO -> IMedia.Track.Type.Audio
        TrackType.SUBTITLES -> IMedia.Track.Type.Text
        else -> IMedia.Track.Type.Unknown
      }

    // Reads the selected id from the mediaPlayer field rather than the parameter; -1 when there is
    // no player, which matches no listed track because negative ids are filtered out.
    val activeTrackId =
      this.mediaPlayer?.let {
        when (t) {
          TrackType.VIDEO -> it.videoTrack
          TrackType.AUDIO -> it.audioTrack
          TrackType.SUBTITLES -> it.spuTrack
          else -> -1
        }
      } ?: -1

    val itTrackDescriptions = (
      when (t) {
        TrackType.VIDEO -> mediaPlayer.videoTracks
        TrackType.AUDIO -> mediaPlayer.audioTracks
        TrackType.SUBTITLES -> mediaPlayer.spuTracks
        else -> null
      }
    ) ?: arrayOf()

    // Filtering keeps the media order, which the index pairing below relies on.
    val typedTracks = mediaTracks.filter { it.type == nativeMediaTrackType }

    val nativeTracks = itTrackDescriptions.map { TrackDescriptionEntry(it.id, it.name) }

    // descriptions are offset by one against the media tracks
    val allTracks: List<Track?> =
      typedTracks
        .mapIndexed { index, iMediaTrack ->
          val td = itTrackDescriptions.getOrNull(index + 1)
          // Example: with two audio tracks and three audio descriptions, track 0 pairs with
          // description 1 and track 1 with description 2. A track with no description at index + 1
          // becomes null and is dropped.
          if (td != null) {
            when (iMediaTrack) {
              is IMedia.VideoTrack ->
                iMediaTrack.run {
                  // The sample aspect ratio counts as valid only when both its numerator and
                  // denominator are non-zero.
                  VideoTrackInfo(
                    id = td.id,
                    codec = this.codec,
                    originalCodec = this.originalCodec,
                    title = td.name,
                    description = this.description,
                    language = listOf(this.language, this.language),
                    profile = this.profile,
                    level = this.level,
                    supportStatus = TrackSupport.SUPPORTED,
                    isSelected = activeTrackId == td.id,
                    bitrate = this.bitrate,
                    size = Size(this.width, this.height),
                    sar = VideoSarInfo(
                      this.sarNum,
                      this.sarDen,
                      isEstimated = false,
                      isValid = this.sarNum != 0 && this.sarDen != 0,
                    ),
                    frameRate = this.frameRateNum.toDouble().let { num ->
                      (this.frameRateDen.let { den ->
                        (if (den > 0) num / den else -1.0)
                      })
                    }.let {
                      // The frame rate is numerator over denominator as a double, so 30000/1001
                      // gives about 29.97. A zero or negative denominator gives -1.0.
                      FrameRateInfo(it)
                    },
                    projection = when (this.projection) {
                      0 -> VideoProjection.RECTANGULAR
                      1 -> VideoProjection.EQUI_RECTANGULAR
                      256 -> VideoProjection.CUBE_MAP_LAYOUT_STANDARD
                      else -> VideoProjection.UNKNOWN
                    },
                    orientation = when (this.orientation) {
                      // Orientation codes 0 to 7 map in order to the eight named orientations; any
                      // other code gives UNKNOWN.
                      0 -> VideoOrientation.TOP_LEFT
                      1 -> VideoOrientation.TOP_RIGHT
                      2 -> VideoOrientation.BOTTOM_LEFT
                      3 -> VideoOrientation.BOTTOM_RIGHT
                      4 -> VideoOrientation.LEFT_TOP
                      5 -> VideoOrientation.LEFT_BOTTOM
                      6 -> VideoOrientation.RIGHT_TOP
                      7 -> VideoOrientation.RIGHT_BOTTOM
                      else -> VideoOrientation.UNKNOWN
                    },
                  )
                }
              is IMedia.AudioTrack ->
                iMediaTrack.run {
                  AudioTrackInfo(
                    id = td.id,
                    codec = this.codec,
                    originalCodec = this.originalCodec,
                    title = td.name,
                    description = this.description,
                    language = listOf(this.language, this.language),
                    profile = this.profile,
                    level = this.level,
                    supportStatus = TrackSupport.SUPPORTED,
                    isSelected = activeTrackId == td.id,
                    channels = this.channels,
                    rate = this.rate,
                    bitrate = this.bitrate,
                  )
                }
              is IMedia.SubtitleTrack ->
                iMediaTrack.run {
                  SubtitleTrackInfo(
                    id = td.id,
                    codec = this.codec,
                    originalCodec = this.originalCodec,
                    title = td.name,
                    description = this.description,
                    language = listOf(this.language, this.language),
                    profile = this.profile,
                    level = this.level,
                    supportStatus = TrackSupport.SUPPORTED,
                    isSelected = activeTrackId == td.id,
                    bitrate = this.bitrate,
                    encoding = this.encoding,
                  )
                }
              else -> null
            }
          } else {
            null
          }
        }

      // Only non-null entries with a non-negative id reach trackHolder.
      allTracks
        .filterNotNull()
        .filter { it.id >= 0 }
        .forEach {
          trackHolder.add(it)
        }
  }

  /**
   * Runs on the main thread and acts only while playing, so EVENT_PAUSE and onPause fire only when
   * playback actually pauses.
   */
  override suspend fun pause() {
    withContext(Dispatchers.Main) {
      mediaPlayer?.let {
        if (it.isPlaying) {
          it.pause()
          updateState(PlayerEvent.EVENT_PAUSE)
          onPause()
        }
      }
    }
  }

  /**
   * onResume runs even when no player exists, unlike pause, which is conditional.
   */
  override suspend fun resume() {
    withContext(Dispatchers.Main) {
      mediaPlayer?.apply {
        play()
      }
      onResume()
    }
  }

  private suspend fun applyPendingSettings() {
    withContext(Dispatchers.Main) {
      updateVideoSettings()
    }
  }

  private suspend fun applyStreamSettings(media: IMedia) {
    withContext(Dispatchers.Main) {
    }
  }

  fun updateVideoSettings() {
  }

  /**
   * Only the disable path acts; passing true leaves the current subtitle track unchanged.
   */
  override fun enableSubtitles(isEnabled: Boolean) {
    if (!isEnabled) {
      mediaPlayer?.apply {
        setSpuTrack(disabledTrackId)
      }
    }
  }

  /**
   * Returns the matching trackHolder entry only when LibVLC accepts the change. It returns null
   * when there is no player, the set call fails, or the id is not in the list.
   */
  override fun selectTrackForType(
    trackType: TrackType,
    newTrackId: Int,
    reason: TrackSelectReason,
  ): Track? {
    var selectedTrack: Track? = null
    mediaPlayer?.apply {
      val ok =
        when (trackType) {
          TrackType.VIDEO -> setVideoTrack(newTrackId)
          TrackType.AUDIO -> setAudioTrack(newTrackId)
          TrackType.SUBTITLES -> setSpuTrack(newTrackId)
          else -> false
        }

      if (ok) {
        selectedTrack =
          when (trackType) {
            TrackType.VIDEO -> trackHolder.video.tracks.firstOrNull { it.id == newTrackId }
            TrackType.AUDIO -> trackHolder.audio.tracks.firstOrNull { it.id == newTrackId }
            TrackType.SUBTITLES -> trackHolder.subtitles.tracks.firstOrNull { it.id == newTrackId }
            TrackType.METADATA -> trackHolder.metadata.tracks.firstOrNull { it.id == newTrackId }
            else -> null
          }
      }
    }

    return selectedTrack
  }

  fun onCreate() {
  }

  fun onStart() {
  }

  override fun onDestroy() {
  }

  /**
   * LibVLC takes its options only at construction, so they are built first. The player and video
   * output are set up before the media is attached and play is called.
   */
  override suspend fun start() {
    applyPendingSettings()
    updateState(PlayerEvent.EVENT_PREPARING)
    clearSurface()

    val path = Uri.parse(metadata()?.url ?: "")

    val appContext = getContext().applicationContext

    val options: ArrayList<String> = ArrayList(50)

    var skipLoop = -1

    // Example: a device with more than two processors and a frequency of 1800 gets 1. ARMv6
    // without ARMv7, or MIPS, gets 4, and other devices get 3. If no specs are available, the
    // value stays -1.
    VLCUtil.getMachineSpecs()?.let {
      if (it.hasArmV6 && !it.hasArmV7 || it.hasMips) {
        skipLoop = 4
      } else if (it.frequency >= 1200 && it.processors > 2) {
        skipLoop = 1
      } else if (it.bogoMIPS >= 1200 && it.processors > 2) {
        skipLoop = 1
        Timber.i("[player:vlc]")
      } else {
        skipLoop = 3
      }
    }

    options.add("--audio-time-stretch") // time stretching
    options.add("--avcodec-skiploopfilter=" + skipLoop)
    // Some options take their value as a separate list entry rather than after an equals sign.
    options.add("--avcodec-skip-frame")
    options.add("0")
    options.add("--avcodec-skip-idct")
    options.add("0")
    options.add("--subsdec-encoding=")
    options.add("--stats")
    options.add("--network-caching=" + networkCachingMs)
    options.add("--android-display-chroma=RV32")

    // Missing specs make the comparison false, so those devices get soxr, as do devices with two
    // or more processors.
    val audioRes =
      if (VLCUtil.getMachineSpecs()?.let { it.processors < 2 } == true) "ugly"
      else "soxr"
    options.add("--audio-resampler=$audioRes")
    // screen output plugin
    options.add("--vout=gles2,none")
    options.add("-v")
    options.add("--no-ts-trust-pcr")

    val vlc = LibVLC(appContext, options)
    vlc.setUserAgent(ffmpegVersion, ffmpegVersion)
    libVlc = vlc

    val player = MediaPlayer(vlc)
    player.updateVideoSurfaces()
    mediaPlayer = player
    // Every player event is passed to logPlayerEvent first and then forwarded to eventHandler.
    player.setEventListener { logPlayerEvent(it); eventHandler.onEvent(it) }

    val vlcVout: IVLCVout = player.vlcVout
    // If no surface view is set, start returns with libVlc and mediaPlayer already assigned but no
    // media attached, so stop and release still find them.
    val holder = surfaceView.orElse(null) as SurfaceView?
    if (holder == null) {
      Timber.e("Surface view not set")
      return
    }
    vlcVout.setVideoView(holder)
    vlcVout.addCallback(VoutCallback())
    // The callback is registered before attachViews so that it sees the attach.
    vlcVout.attachViews()

    val media = Media(vlc, path)

    media.setHWDecoderEnabled(true, true)
    media.addOption(":video-paused")
    applyStreamSettings(media)
    media.setEventListener { }

    player.setMedia(media)
    // LibVLC media is reference counted, so releasing the local handle after setMedia leaves the
    // player's reference intact.
    media.release()

    player.play()
  }

  /**
   * stopPlayerAction runs on the main thread, and EVENT_STOPPED is reported only when a player
   * exists.
   */
  override suspend fun stop() {
    stopPlayback()
    mediaPlayer?.let { player ->
      withContext(Dispatchers.Main) { stopPlayerAction(player) }
      updateState(PlayerEvent.EVENT_STOPPED)
    }
  }

  /**
   * The player is released before the LibVLC instance that created it; neither field is reset to
   * null here.
   */
  override suspend fun release() {
    applyPendingSettings()
    mediaPlayer?.release()
    libVlc?.release()
  }

  override suspend fun init() {
    super.init()
    applyPendingSettings()
  }

  companion object {
    private fun logPlayerEvent(event: MediaPlayer.Event) {
      Integer.toHexString(event.type)
      event.seekable
      event.pausable
      event.buffering
      event.lengthChanged
      event.positionChanged
      event.timeChanged
      event.voutCount
      event.esChangedID
      event.esChangedType
    }
  }

  /**
   * The base class computes the new size first, and the player refreshes its video surfaces later
   * on the handler. The size is returned without waiting for that refresh.
   */
  override fun changeSurfaceSize(): SurfaceSize {
    val info = super.changeSurfaceSize()
    handler.post { mediaPlayer?.updateVideoSurfaces() }
    return info
  }

  override fun loadExternalSubtitles(url: String) {
    super.loadExternalSubtitles(url)

    mediaPlayer?.apply {
      // The final true argument asks LibVLC to select the added subtitle right away.
      addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(url), true)
    }
  }
}
