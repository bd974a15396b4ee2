/*
 * Adapts a Media3 ExoPlayer engine to the app's AbstractMediaPlayer contract. The constructor
 * builds a bandwidth estimator, a track selector and the engine, then registers this object for
 * both player and analytics callbacks. start() reads the stream URL, may request storage
 * permission for local files, then prepares on the main dispatcher, where buildMediaSource picks a
 * DASH, SmoothStreaming, RTSP, HLS or progressive source from the URI and may merge a side-loaded
 * subtitle source. Callbacks copy playback state, position, duration and volume into fields the
 * getters read, and turn engine states and errors into PlayerEvent notifications; init() must run
 * before start(), and release() tears the engine down in a fixed order.
 */
package com.telvovia.stbemu.core.player.exo.impl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.ui.SubtitleView
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.EnumSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import unnamed.AbstractMediaPlayer
import unnamed.AdaptiveSelectionFactory
import unnamed.AnalyticsEventListener
import unnamed.AnalyticsEventTime
import unnamed.AnalyticsEvents
import unnamed.AsciiText
import unnamed.AudioAttributesInfo
import unnamed.AudioCapabilitiesInfo
import unnamed.AudioCapabilitiesListener
import unnamed.AudioCapabilitiesWatcher
import unnamed.AudioEventListener
import unnamed.AudioTrackInfo
import unnamed.AudioTrackSetup
import unnamed.BandwidthEstimator
import unnamed.BasePlayableSource
import unnamed.BufferControl
import unnamed.ChannelFactory
import unnamed.Checks
import unnamed.ClipSettings
import unnamed.CommentEntry
import unnamed.ComponentFactory
import unnamed.CueBatch
import unnamed.DashManifestReader
import unnamed.DashSource
import unnamed.DecoderReuse
import unnamed.DecoderStats
import unnamed.DefaultMediaPlayerHelper
import unnamed.DefaultOptions
import unnamed.DeviceDetails
import unnamed.DrmManager
import unnamed.EventEntry
import unnamed.EventInvoker
import unnamed.ExtractorSettings
import unnamed.FilteringParser
import unnamed.FilteringPlaylistParsers
import unnamed.FrameRateInfo
import unnamed.HelperTask
import unnamed.HlsExtractors
import unnamed.HlsSource
import unnamed.HttpDataSourceFactory
import unnamed.ImmutableItemList
import unnamed.LanguageCodes
import unnamed.ListenerHolder
import unnamed.LiveSettings
import unnamed.LiveSettingsBuilder
import unnamed.LoadData
import unnamed.LoadInfo
import unnamed.LogHelper
import unnamed.ManifestReader
import unnamed.MediaDataSourceFactory
import unnamed.MediaDescriptor
import unnamed.MediaEntry
import unnamed.MediaEntryLocation
import unnamed.MediaInfo
import unnamed.MediaPlayerHelper
import unnamed.MediaSourceListener
import unnamed.MediaTimeline
import unnamed.MediaTrackGroup
import unnamed.MediaTrackSelector
import unnamed.MediaUtil
import unnamed.MergedSource
import unnamed.R
import unnamed.MetadataBundle
import unnamed.MetadataTrackInfo
import unnamed.MimeTypeUtil
import unnamed.ModuleRegistry
import unnamed.NetworkClient
import unnamed.NetworkClientBuilder
import unnamed.ObjectFrame
import unnamed.PeriodId
import unnamed.PeriodInfo
import unnamed.PictureFrame
import unnamed.PlayableSource
import unnamed.PlaybackError
import unnamed.PlaybackMetadataImpl
import unnamed.PlaybackParams
import unnamed.PlayerApi
import unnamed.PlayerBuilder
import unnamed.PlayerCommands
import unnamed.PlayerConfiguration
import unnamed.PlayerEngine
import unnamed.PlayerEvent
import unnamed.PlayerEvents
import unnamed.PlayerListener
import unnamed.PlaylistParserFactory
import unnamed.PlaylistParserSource
import unnamed.PlaylistTracker
import unnamed.PositionDetails
import unnamed.PrivateFrame
import unnamed.ProgressiveSource
import unnamed.ReleaseCondition
import unnamed.RequestInfo
import unnamed.RtspSource
import unnamed.SelectionReason
import unnamed.SelectorParams
import unnamed.SelectorParamsBuilder
import unnamed.SingleSampleSource
import unnamed.SmoothSource
import unnamed.SsChunkFactory
import unnamed.StreamDescriptor
import unnamed.StreamInfoEntry
import unnamed.StreamingManifestReader
import unnamed.SubtitleConfig
import unnamed.SubtitleConfigBuilder
import unnamed.SubtitleTrackInfo
import unnamed.SupportLevel
import unnamed.SurfaceCleanup
import unnamed.ConsumerBridge
import unnamed.TaggedRunnable
import unnamed.TcpChannelFactory
import unnamed.TextFrame
import unnamed.TrackFlag
import unnamed.TrackGroupCounter
import unnamed.TrackGroupInfo
import unnamed.TrackInfo
import unnamed.TrackKind
import unnamed.TrackList
import unnamed.TrackMetadata
import unnamed.TrackNamer
import unnamed.TrackOverride
import unnamed.TrackSelectionChoice
import unnamed.TrackSelectionParams
import unnamed.UdpChannelFactory
import unnamed.UrlFrame
import unnamed.ValueSupplier
import unnamed.VideoDimensions
import unnamed.VideoEventListener
import unnamed.VideoSarInfo
import unnamed.VideoTrackInfo
import unnamed.WindowInfo
import unnamed.FormatBuilder
import unnamed.ExoTrackLoadCoroutine
import unnamed.applyVideoSize
import unnamed.prepareMediaSourceContinuation
import unnamed.selectTrackContinuation
import unnamed.selectTrackForTypeContinuation
import unnamed.trackListSetupContinuation

/**
 * Most engine calls are wrapped in withContext or launch on Dispatchers.Main, while the getters
 * return cached fields filled by listener callbacks. Some callbacks exist twice, with and without
 * an AnalyticsEventTime, because the object is registered both as a player listener and as an
 * analytics listener; in the shown code the behaviour mostly sits in the overloads without
 * eventTime.
 */
class ExoPlayer2(
    parentView: View,
    helper: MediaPlayerHelper,
    playerConfiguration: PlayerConfiguration,
    coroutineScope: CoroutineScope
) : AbstractMediaPlayer(parentView, helper, playerConfiguration, coroutineScope), PlayerListener,
    VideoEventListener, MediaSourceListener, AudioEventListener, AudioCapabilitiesListener,
    AnalyticsEventListener {

    /**
     * Cached engine playback state, written only by onPlaybackStateChanged. It starts at 1, the
     * value that callback treats as idle, and isPlaying is true only while it is 3.
     */
    private var playbackState = 1
    /**
     * Mirrors the engine volume through onVolumeChanged; setVolume and setMuted only write to the
     * engine, so getVolume and getMuted see the new value only after the callback arrives.
     */
    private var volume = 1f
    /**
     * Set by onPlayWhenReadyChanged; isPlaying combines it with playbackState.
     */
    private var playWhenReady = false
    /**
     * May hold the unset sentinel that the constructor calls unset; getDuration reports that
     * sentinel as 0.
     */
    private var durationMs = 0L
    /**
     * Written both by the polling job in startPositionUpdates and by onEvents; getCurrentPosition
     * returns it without asking the engine.
     */
    private var positionMs = 0L
    /**
     * Cleared by start() and set only by startPlayback when it is called with restart true.
     */
    private var prepared = false
    /**
     * Cleared by start(); internal so that track-loading code outside this class can set it.
     */
    internal var ready = false

    internal val exoPlayer: PlayerEngine
    private val surfaceBinding: AudioCapabilitiesWatcher
    internal val trackSelector: MediaTrackSelector
    /**
     * Serves as the engine's bandwidth supplier and, for data source factories built with
     * reportTransfers true, as the transfer listener that receives byte counts.
     */
    private val timeoutConfig: BandwidthEstimator
    /**
     * Keeps no reference to the counted groups beyond what TrackGroupCounter stores; it is created
     * once per player instance.
     */
    private val trackGroups = TrackGroupCounter()
    /**
     * Held softly so the view can still be collected; onCues calls get() and skips the cues when
     * the reference has been cleared.
     */
    private val subtitleViewRef: SoftReference<SubtitleView>
    /**
     * Scratch window, overwritten for each of the first few windows by onTimelineChanged.
     */
    private val window = WindowInfo()
    /**
     * Scratch period, overwritten the same way by onTimelineChanged.
     */
    private val period = PeriodInfo()
    private val trackNamer: TrackNamer
    /**
     * At most one polling job runs, because startPositionUpdates cancels the previous one before
     * it starts a new one.
     */
    private var positionJob: Job? = null
    private var mediaUri: Uri? = null
    /**
     * Assigned only in init(); reading it earlier, through buildDataSourceFactory, throws Kotlin's
     * UninitializedPropertyAccessException, so init() must finish before start() or
     * loadExternalSubtitles.
     */
    private lateinit var httpClientFactory: HttpDataSourceFactory
    /**
     * Holds the latest job started by onTracksChanged so a newer track list can cancel an older
     * one still being processed; release also cancels it.
     */
    private var tracksJob: Job? = null

    init {
        // The helper must be a DefaultMediaPlayerHelper or this cast throws ClassCastException;
        // its context may be null, so the application context derived below is nullable as well.
        val helperContext = (helper as DefaultMediaPlayerHelper).context
        // Equals Long.MIN_VALUE + 1; the same literal is compared against in getDuration,
        // getBufferPercentage and onPlayerError.
        val unset = -9223372036854775807L
        val appContext: Context? = helperContext?.applicationContext
        // Initial bitrate estimates keyed by network type
        val initialBitrates = HashMap<Int, Long>(8)
        // Key 0 gets a concrete starting estimate of 1,000,000, while every other listed key gets
        // the unset sentinel.
        initialBitrates[0] = 1000000L
        initialBitrates[2] = unset
        initialBitrates[3] = unset
        initialBitrates[4] = unset
        initialBitrates[5] = unset
        initialBitrates[10] = unset
        initialBitrates[9] = unset
        initialBitrates[7] = unset
        // The estimator is created before the engine because it is handed to the player builder
        // below and later to the data source factories.
        timeoutConfig = BandwidthEstimator(appContext, initialBitrates)

        // Track names come from the parent view's resources, so they follow the view's locale and
        // configuration.
        trackNamer = TrackNamer(parentView.resources)

        // The check is by identity, so the process-wide default handler is set only when it is not
        // already the manager shared by every instance; a handler installed by other code is
        // replaced.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // The activity is passed to the watcher with this object as listener; the same watcher is
        // unregistered in release.
        this.surfaceBinding = AudioCapabilitiesWatcher(activity() as Activity, this, AudioAttributesInfo.DEFAULT, null)
        this.surfaceBinding.register()

        // The activity layout must contain R.id.subtitle_view, because the two calls below use the
        // returned view directly.
        val subtitleView = (activity() as Activity).findViewById<SubtitleView>(
            R.id.subtitle_view
        )

        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()

        this.subtitleViewRef = SoftReference<SubtitleView>(subtitleView)

        val context = activity()
        // The selector is stored in a field because selectTrack and selectLanguage later read and
        // replace its parameters.
        this.trackSelector = MediaTrackSelector(context, AdaptiveSelectionFactory(10))

        val params = SelectorParamsBuilder()
        // Automatic selection starts enabled; selectTrack and selectLanguage only add overrides on
        // top of these parameters.
        params.autoSelectEnabled = true

        trackSelector.applyParams(SelectorParams(params))

        val renderersFactory = ComponentFactory(context)
        renderersFactory.extensionMode = 2
        val playerBuilder = PlayerBuilder(context, renderersFactory)
        // Each supplier may be set only while the builder is unbuilt; every assignment is preceded
        // by this check, and built is set last, so the engine receives a builder with all three
        // suppliers filled.
        Checks.checkState(!playerBuilder.built)
        playerBuilder.trackSelectorSupplier = ValueSupplier(trackSelector, 14)
        val loadControl = BufferControl()
        Checks.checkState(!playerBuilder.built)
        playerBuilder.loadControlSupplier = ValueSupplier(loadControl, 12)
        Checks.checkState(!playerBuilder.built)
        playerBuilder.bandwidthSupplier = ValueSupplier(timeoutConfig, 13)
        Checks.checkState(!playerBuilder.built)
        playerBuilder.built = true

        // The engine is created from the finished builder, so the selector, buffer control and
        // bandwidth estimator given above are the ones it uses.
        this.exoPlayer = PlayerEngine(playerBuilder)

        // Registration on both lists is why callbacks arrive in pairs; removing either line would
        // silence one half of the overrides below.
        this.exoPlayer.listeners.add(this)
        this.exoPlayer.analytics.listeners.add(this)
    }

    /**
     * Only the first video track is inspected; when there is no video track getOrNull returns null
     * and nothing happens. A NOT_SUPPORTED first track posts a HelperTask carrying the
     * video-not-supported string to the helper's handler.
     */
    internal fun checkIfVideoSupported(metadata: TrackMetadata) {
        val videoTrack = metadata.video.tracks.getOrNull(0) as VideoTrackInfo?
        if (videoTrack?.support == SupportLevel.NOT_SUPPORTED) {
            val helper = mediaPlayerHelper as DefaultMediaPlayerHelper
            helper.handler.post(HelperTask(helper, R.string.player_error_video_not_supported, 2))
        }
    }

    /**
     * Only the tag and the extra arguments reach debugLog; the message parameter is not forwarded.
     */
    internal fun debug(tag: String, message: String, vararg args: Any?) {
        AbstractMediaPlayer.debugLog(tag, *args)
    }

    internal fun debug(vararg args: Any?) {
    }

    /**
     * Converts the app's track kind to the engine's numeric track type; metadata and unknown kinds
     * give -1. For audio, video and subtitles it is the inverse of mapTrackTypeFromExo.
     */
    internal fun mapTrackType(trackType: TrackKind): Int {
        return when (trackType) {
            TrackKind.VIDEO -> 2
            TrackKind.AUDIO -> 1
            TrackKind.SUBTITLES -> 3
            else -> -1
        }
    }

    /**
     * Only 1, 2, 3 and 5 map to a known kind; the listed codes and any other value are logged and
     * become UNKNOWN.
     */
    internal fun mapTrackTypeFromExo(type: Int): TrackKind {
        return when (type) {
            -2, -1, 0, 4, 6 -> {
                Timber.i("unsupported track type: %d", type)
                TrackKind.UNKNOWN
            }

            1 -> TrackKind.AUDIO
            2 -> TrackKind.VIDEO
            3 -> TrackKind.SUBTITLES
            5 -> TrackKind.METADATA
            else -> {
                Timber.i("unsupported track type: %d", type)
                TrackKind.UNKNOWN
            }
        }
    }

    /**
     * Builds the app-level description of one format within a group: a normalized language, a
     * display name, a support level from the group's support array, the selected flag and the
     * selection flags, then a kind-specific TrackInfo. UNKNOWN yields null, so callers must handle
     * a missing result.
     */
    internal fun mkTrackInfo(
        group: TrackGroupInfo,
        trackGroup: MediaTrackGroup,
        kind: TrackKind,
        id: Int,
        trackIndex: Int
    ): TrackInfo? {
        val format = trackGroup.formats[trackIndex]
        val label = format.label
        val languageCode = format.language
        var trackInfo: TrackInfo? = null
        // Locale normalizes the code, for example by lowercasing it; a null code gives a null
        // language without building a Locale.
        val language: String? = if (languageCode != null) {
            try {
                Locale(languageCode).language
            } catch (e: NullPointerException) {
                null
            }
        } else {
            null
        }
        // With label "Main" and a namer result of "Stereo" the name becomes "Main - Stereo"; a
        // null or empty label leaves just the namer result.
        val trackName = trackNamer.getTrackName(format)
        val name = if (label != null && label.length != 0) "$label - $trackName" else trackName
        val support = group.support[trackIndex]
        // Support values 0, 1 and 2 give NOT_SUPPORTED, 3 gives FORMAT_EXCEEDS_CAPABILITIES, and
        // any other value, such as 4, gives SUPPORTED. selectLanguage maps the same values
        // differently, treating only 4 as SUPPORTED.
        val supportLevel = if (support != 0 && support != 1 && support != 2) {
            if (support != 3) SupportLevel.SUPPORTED else SupportLevel.FORMAT_EXCEEDS_CAPABILITIES
        } else {
            SupportLevel.NOT_SUPPORTED
        }
        val selected = group.selected[trackIndex]
        val trackId = trackGroup.id
        val selectionFlags = format.selectionFlags
        // Bits 1, 2 and 4 of the selection flags map to separate flags; selectionFlags 5, for
        // example, yields DEFAULT_TRACK and AUTO_SELECT.
        val flags = EnumSet.noneOf(TrackFlag::class.java)
        if ((selectionFlags and 1) != 0) {
            flags.add(TrackFlag.DEFAULT_TRACK)
        }
        if ((selectionFlags and 2) != 0) {
            flags.add(TrackFlag.FORCED)
        }
        if ((selectionFlags and 4) != 0) {
            flags.add(TrackFlag.AUTO_SELECT)
        }
        // Each language list holds the normalized language followed by the raw code, with nulls
        // dropped, so it can be empty or hold the same text twice.
        when (kind) {
            TrackKind.VIDEO -> {
                trackInfo = VideoTrackInfo(
                    id, trackId, flags, name, null, listOfNotNull(language, languageCode),
                    format.sampleMimeType, supportLevel, selected, format.k, null, 0, 0, format.j, format.i,
                    Size(format.width, format.height), VideoSarInfo(format.A), FrameRateInfo(format.y), null, null,
                    7368744
                )
            }

            TrackKind.AUDIO -> {
                trackInfo = AudioTrackInfo(
                    id, trackId, flags, false, name, null, listOfNotNull(language, languageCode),
                    format.sampleMimeType, supportLevel, selected, format.k, null, 0, 0, format.h, format.i,
                    format.F, format.G, 28712
                )
            }

            TrackKind.SUBTITLES -> {
                trackInfo = SubtitleTrackInfo(
                    id, trackId, flags, name, null, listOfNotNull(language, languageCode),
                    format.sampleMimeType, supportLevel, selected, null, null, 0, 0, 0, null, 64552
                )
            }

            TrackKind.METADATA -> {
                trackInfo = MetadataTrackInfo(
                    id, trackId, flags, name, null, listOfNotNull(language, languageCode),
                    format.sampleMimeType, supportLevel, selected, 40
                )
            }

            // Unknown kinds fall through with trackInfo still null.
            TrackKind.UNKNOWN -> {
            }
        }
        return trackInfo
    }

    /**
     * The main source is built from the base class videoUrl, not from the descriptor, while the
     * descriptor only supplies subtitles; a subtitle source is merged with the main one. An
     * IllegalStateException, including the one buildMediaSource throws for an unsupported content
     * type, is logged and turned into null.
     */
    internal fun prepareMediaSource(media: MediaDescriptor): PlayableSource? {
        try {
            val dataSourceFactory = buildDataSourceFactory(true)
            val mediaSource = buildMediaSource(Uri.parse(videoUrl), dataSourceFactory)
            val subtitleSource = buildSubtitleSource(media, dataSourceFactory)
            if (subtitleSource != null) {
                return MergedSource(mediaSource, subtitleSource)
            }
            return mediaSource
        } catch (e: IllegalStateException) {
            Timber.e(e)
            return null
        }
    }

    /**
     * Always prepares with autoPlay true; resetPosition is passed on as startPlayback's restart
     * flag.
     */
    private suspend fun preparePlayer(resetPosition: Boolean) {
        withContext(Dispatchers.Main) {
            startPlayback(exoPlayer, resetPosition, true)
        }
    }

    /**
     * A negative index means no default track for this kind, so nothing is selected.
     */
    internal suspend fun selectDefaultTrack(trackType: TrackKind, index: Int) {
        if (index >= 0) {
            selectTrack(trackType, index)
        }
    }

    /**
     * The actual selection is done by selectTrackContinuation on the IO dispatcher.
     */
    internal suspend fun selectTrack(trackType: TrackKind, index: Int) {
        withContext(Dispatchers.IO) {
            selectTrackContinuation(trackType, index)
        }
    }

    /**
     * Rewrites the selector parameters so that only one override exists per track type: any
     * override for the same type is removed, then the new one is stored under the group. For
     * example, index 3 with enabled true selects track [2] of the group, while index 0 or enabled
     * false stores an empty selection.
     */
    internal fun selectTrack(trackGroup: MediaTrackGroup, index: Int, enabled: Boolean) {
        val selector = trackSelector
        // The current parameters are read under the selector's lock so that a concurrent update is
        // not half seen.
        val params = synchronized(selector.lock) {
            selector.params
        }
        val builder = SelectorParamsBuilder(params)
        // Index 0 disables the group, otherwise it is the 1-based track index
        val override = if (index > 0 && enabled) {
            TrackOverride(trackGroup, listOf(index - 1))
        } else {
            TrackOverride(trackGroup, emptyList<Int>())
        }
        val group = override.group
        val type = group.type
        val iterator = builder.overrides.values.iterator()
        while (iterator.hasNext()) {
            if ((iterator.next() as TrackOverride).group.type == type) {
                iterator.remove()
            }
        }
        builder.overrides[group] = override
        selector.updateParams(SelectorParams(builder))
    }

    /**
     * Runs on the main dispatcher; restart true also marks the player as prepared before the
     * preparation is delegated to prepareMediaSourceContinuation.
     */
    internal suspend fun startPlayback(player: ExoPlayer, restart: Boolean, autoPlay: Boolean) {
        withContext(Dispatchers.Main) {
            if (restart) {
                prepared = true
            }
            prepareMediaSourceContinuation(player, restart, autoPlay)
        }
    }

    /**
     * The track list is handled by an ExoTrackLoadCoroutine run on the IO dispatcher.
     */
    internal suspend fun updateTrackList(tracks: TrackList) = withContext(Dispatchers.IO, ExoTrackLoadCoroutine(this, tracks))

    /**
     * The player needs the ffmpegJNI native library loaded.
     */
    override fun requiredLibraries(): List<String> {
        return listOf("ffmpegJNI")
    }

    override fun updateVideoSettings() {
    }

    override fun getVolume(): Float {
        return this.volume
    }

    /**
     * Only the engine is updated here; the cached volume changes when onVolumeChanged reports
     * back.
     */
    override fun setVolume(volume: Float) {
        coroutineScope.launch(Dispatchers.Main) {
            exoPlayer.volume = volume
        }
    }

    override val supportsMute: Boolean get() {
        return true
    }

    /**
     * Any volume below half counts as muted, so 0.4 reads as muted and 0.5 does not.
     */
    override fun getMuted(): Boolean {
        return getVolume() < 0.5f
    }

    /**
     * Timber.tag applies only to the next log call, which is the line after it.
     */
    override fun setMuted(mute: Boolean) {
        Timber.tag("[player:exo]")
        Timber.i("setMuted(%s)", mute)
        coroutineScope.launch(Dispatchers.Main) {
            // Muting sets volume 0 and unmuting always sets 1, so any volume set earlier is not
            // restored.
            exoPlayer.volume = if (mute) 0f else 1f
        }
    }

    override fun attachSurface(surface: Surface) {
        coroutineScope.launch(Dispatchers.Main) {
            exoPlayer.setVideoSurface(surface)
        }
    }

    override fun detachSurface() {
        coroutineScope.launch(Dispatchers.Main) {
            exoPlayer.clearVideoSurface()
        }
    }

    /**
     * Only disabling has an effect here: it clears the cues shown in the subtitle view. Enabling
     * does nothing in this method.
     */
    override fun enableSubtitles(enable: Boolean) {
        if (!enable) {
            coroutineScope.launch {
                clearSubtitles()
            }
        }
    }

    /**
     * The encoding is fixed; setSubtitlesEncoding below ignores its argument.
     */
    override fun getSubtitlesEncoding(): String {
        return "utf-8"
    }

    override fun setSubtitlesEncoding(encoding: String) {
    }

    /**
     * Creates the HTTP client used by every data source factory. The builder is constructed on the
     * IO dispatcher, both redirect flags are enabled, and the base class userAgent is applied;
     * httpClientFactory is usable only after this returns.
     */
    override suspend fun init() {
        super.init()
        val clientBuilder = withContext(Dispatchers.IO) {
            NetworkClientBuilder()
        }
        clientBuilder.followRedirects = true
        clientBuilder.followSslRedirects = true
        val client = NetworkClient(clientBuilder)
        val factory = HttpDataSourceFactory(client)
        factory.userAgent = userAgent
        httpClientFactory = factory
    }

    /**
     * Sends EVENT_PREPARING, clears the prepared and ready flags, then parses the metadata URL. A
     * missing URL becomes the empty string, whose scheme is empty, so it takes the local-file
     * permission path below.
     */
    override suspend fun start() {
        notifyEvent(PlayerEvent.EVENT_PREPARING)
        prepared = false
        ready = false
        val media = metadata()
        val url = if (media != null) (media as PlaybackMetadataImpl).url else null
        mediaUri = Uri.parse(url ?: "")
        beforeStart()

        // mediaUri was assigned just above, so the non-null assertion holds here.
        val scheme = mediaUri!!.scheme

        if ((TextUtils.isEmpty(scheme) || Objects.equals(scheme, "file"))
            &&
            (activity() as Activity)
                .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            (activity() as Activity)
                .requestPermissions(
                    arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    0
                )
            return
        }

        preparePlayer(true)
    }

    /**
     * The base class stop runs first, then the engine is stopped on the main dispatcher.
     */
    override suspend fun stop() {
        super.stop()
        withContext(Dispatchers.Main) {
            exoPlayer.stop()
        }
    }

    /**
     * The same httpClientFactory instance is reused and changed on every call, so its
     * transferListener always reflects the latest call. reportTransfers true makes the bandwidth
     * estimator observe transfers through both the HTTP factory and the wrapping factory; false
     * clears the listener on both.
     */
    private fun buildDataSourceFactory(reportTransfers: Boolean): MediaDataSourceFactory {
        val context = activity()
        val factory = httpClientFactory
        if (reportTransfers) {
            factory.transferListener = this.timeoutConfig
        } else {
            factory.transferListener = null
        }
        val dataSourceFactory = MediaDataSourceFactory(context, factory)
        if (reportTransfers) {
            dataSourceFactory.transferListener = this.timeoutConfig
        } else {
            dataSourceFactory.transferListener = null
        }
        return dataSourceFactory
    }

    /**
     * Chooses the source class from the content type inferred from the URI. DASH, SmoothStreaming
     * and HLS, plus plain progressive files, get a MediaEntry with empty stream keys, default
     * clipping and live settings, and DRM set to unsupported. Any other type throws
     * IllegalStateException, which prepareMediaSource turns into null.
     */
    private fun buildMediaSource(uri: Uri, sourceFactory: MediaDataSourceFactory): BasePlayableSource {
        val type = MediaUtil.inferContentType(uri)

        when (type) {
            C.CONTENT_TYPE_DASH -> {
                // Segment chunks are loaded through the reporting factory given by the caller,
                // while the manifest uses a factory built with reportTransfers false. Building
                // that factory also clears the listener on the shared HTTP factory.
                val chunkSourceFactory = ComponentFactory(sourceFactory)
                val manifestDataSourceFactory = buildDataSourceFactory(false)
                val factory = DashMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory)
                factory.f = FilteringParser(13, DashManifestReader(), emptyList<Any>())
                val clippingBuilder = DefaultOptions()
                val streamKeys = ImmutableItemList.empty()
                val liveBuilder = LiveSettingsBuilder()
                // The MIME type is set explicitly, so the item is marked as DASH even when the URI
                // alone would not show it.
                val location = MediaEntryLocation(streamKeys, uri, "application/dash+xml")
                val mediaItem = MediaEntry(
                    "", ClipSettings(clippingBuilder), location, LiveSettings(liveBuilder),
                    MediaInfo.EMPTY, RequestInfo.EMPTY
                )
                var manifestReader = factory.f
                if (manifestReader == null) {
                    manifestReader = DashManifestReader()
                }
                val keys = location.streamKeys
                // Stream keys are always empty here, so the plain manifest reader is used rather
                // than a filtering wrapper.
                val parser: ManifestReader =
                    if (!keys.isEmpty()) FilteringParser(13, manifestReader, keys) else manifestReader
                val loaderFactory = factory.b
                // The returned value is not kept; the DashSource is built from the factory's
                // fields and the pieces prepared above.
                factory.a.get(mediaItem)
                return DashSource(
                    mediaItem, manifestDataSourceFactory, parser, chunkSourceFactory, loaderFactory,
                    DrmManager.UNSUPPORTED, factory.c, factory.d, factory.e
                )
            }

            C.CONTENT_TYPE_SS -> {
                // SmoothStreaming follows the DASH pattern: reporting factory for chunks,
                // non-reporting factory for the manifest, and no MIME type on the entry.
                val chunkSourceFactory = SsChunkFactory(sourceFactory)
                val manifestDataSourceFactory = buildDataSourceFactory(false)
                val factory = SsMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory)
                factory.e = FilteringParser(13, StreamingManifestReader(16), emptyList<Any>())
                val clippingBuilder = DefaultOptions()
                val streamKeys = ImmutableItemList.empty()
                val liveBuilder = LiveSettingsBuilder()
                val location = MediaEntryLocation(streamKeys, uri, null)
                val mediaItem = MediaEntry(
                    "", ClipSettings(clippingBuilder), location, LiveSettings(liveBuilder),
                    MediaInfo.EMPTY, RequestInfo.EMPTY
                )
                var manifestReader = factory.e
                if (manifestReader == null) {
                    manifestReader = StreamingManifestReader(16)
                }
                val keys = location.streamKeys
                val parser: ManifestReader =
                    if (!keys.isEmpty()) FilteringParser(13, manifestReader, keys) else manifestReader
                val loaderFactory = factory.a
                factory.b.get(mediaItem)
                return SmoothSource(
                    mediaItem, manifestDataSourceFactory, parser, chunkSourceFactory, loaderFactory,
                    DrmManager.UNSUPPORTED, factory.c, factory.d
                )
            }

            // RTSP needs no HTTP factory; the base class userAgent is copied into the source
            // factory and then passed to the source.
            C.CONTENT_TYPE_RTSP -> {
                val factory1 = RtspMediaSource.Factory()
                factory1.a = userAgent
                val clippingBuilder = DefaultOptions()
                val streamKeys = ImmutableItemList.empty()
                val liveBuilder = LiveSettingsBuilder()
                val location = MediaEntryLocation(streamKeys, uri, null)
                val mediaItem = MediaEntry(
                    "", ClipSettings(clippingBuilder), location, LiveSettings(liveBuilder),
                    MediaInfo.EMPTY, RequestInfo.EMPTY
                )
                val scheme = location.uri.scheme
                val channelFactory: ChannelFactory =
                    if (scheme != null && AsciiText.equalsIgnoreCase("rtspt", scheme)) TcpChannelFactory()
                    else UdpChannelFactory(10)
                return RtspSource(mediaItem, channelFactory, factory1.a, factory1.b)
            }

            // HLS receives the reporting factory directly; the extractor factory and the playlist
            // parser factory are set on the source factory before the item is built.
            C.CONTENT_TYPE_HLS -> {
                val extractors = HlsExtractors(1)
                val factory = HlsMediaSource.Factory(sourceFactory)
                factory.b = extractors
                factory.d = PlaylistParserFactory(18, 0.toByte())
                val clippingBuilder = DefaultOptions()
                val streamKeys = ImmutableItemList.empty()
                val liveBuilder = LiveSettingsBuilder()
                val location = MediaEntryLocation(streamKeys, uri, "application/x-mpegURL")
                val mediaItem = MediaEntry(
                    "", ClipSettings(clippingBuilder), location, LiveSettings(liveBuilder),
                    MediaInfo.EMPTY, RequestInfo.EMPTY
                )
                if (factory.b == null) {
                    factory.b = HlsExtractors(0)
                }
                val extractorFactory = factory.b
                extractorFactory.parserFactory = factory.c
                val parserFactory = factory.d
                val keys = location.streamKeys
                // With empty stream keys the parser factory is used unfiltered.
                val parsers: PlaylistParserSource =
                    if (!keys.isEmpty()) FilteringPlaylistParsers(13, parserFactory, keys) else parserFactory
                val dataSourceFactory = factory.a
                val loaderFactory = factory.f
                factory.g.get(mediaItem)
                val loadErrorPolicy = factory.h
                // The playlist tracker is built from the same data source factory as the media
                // segments, so playlist and segment loads share the transfer listener.
                val tracker = PlaylistTracker(factory.a, loadErrorPolicy, parsers)
                return HlsSource(
                    mediaItem, dataSourceFactory, extractorFactory, loaderFactory, DrmManager.UNSUPPORTED,
                    loadErrorPolicy, tracker, factory.k, factory.i, factory.j
                )
            }

            C.CONTENT_TYPE_OTHER -> {
                // Each extractor setting is written while holding the settings object's monitor.
                // tsFlags is written twice and the later value, 1, is the one in effect.
                val extractorsFactory = ExtractorSettings()
                synchronized(extractorsFactory) {
                    extractorsFactory.seekingEnabled = true
                }
                synchronized(extractorsFactory) {
                    extractorsFactory.tsFlags = 8
                }
                synchronized(extractorsFactory) {
                    extractorsFactory.tsFlags = 1
                }
                synchronized(extractorsFactory) {
                    extractorsFactory.mode = 1
                }
                synchronized(extractorsFactory) {
                    extractorsFactory.flags = 16
                }
                // The extractor settings are handed to the progressive source through a supplier
                // rather than directly.
                val extractorSupplier = ValueSupplier(extractorsFactory, 27)
                val loadErrorPolicy = DefaultOptions()
                val clippingBuilder = DefaultOptions()
                val streamKeys = ImmutableItemList.empty()
                val liveBuilder = LiveSettingsBuilder()
                val location = MediaEntryLocation(streamKeys, uri, null)
                val mediaItem = MediaEntry(
                    "", ClipSettings(clippingBuilder), location, LiveSettings(liveBuilder),
                    MediaInfo.EMPTY, RequestInfo.EMPTY
                )
                return ProgressiveSource(
                    mediaItem, sourceFactory, extractorSupplier, DrmManager.UNSUPPORTED, loadErrorPolicy
                )
            }

            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * Resume and pause only change the engine's play-when-ready state on the main dispatcher; the
     * cached state follows through onPlayWhenReadyChanged.
     */
    override suspend fun resume() {
        withContext(Dispatchers.Main) {
            exoPlayer.play()
        }
    }

    override suspend fun pause() {
        withContext(Dispatchers.Main) {
            exoPlayer.pause()
        }
    }

    /**
     * The steps run in a fixed order: the position polling and track jobs are cancelled first so
     * they stop touching the engine, the surface and capabilities watcher are released, and only
     * then is the engine torn down. It ends with clearSurface. This method does not switch
     * dispatchers, so it runs on the caller's thread.
     */
    override suspend fun release() {
        this.stopPositionUpdates()
        this.tracksJob?.cancel(null)

        surfaceHolder.ifPresent(ConsumerBridge(SurfaceCleanup(this, 2), 3))
        beforeRelease()

        try {
            // An IllegalArgumentException from unregistering is logged and teardown continues.
            surfaceBinding.unregister()
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        }

        val player = this.exoPlayer
        // The log line identifies the engine by its identity hash in hex, together with device
        // information and the registered modules.
        val builder = StringBuilder("Release ")
            .append(Integer.toHexString(System.identityHashCode(player)))
            .append(" [AndroidXMedia3/1.8.0] [")
            .append(MediaUtil.deviceInfo)
            .append("] [")
        // The module list is read under the registry class lock, matching how the registry is
        // guarded.
        val registeredModules = synchronized(ModuleRegistry::class.java) {
            ModuleRegistry.registeredModules
        }
        LogHelper.info("ExoPlayerImpl", builder.append(registeredModules).append("]").toString())
        player.verifyThread()
        // Audio focus, wake lock and wifi lock are released before the playback thread is asked to
        // stop.
        player.audioFocus.release()
        player.wakeLock.setStayAwake(false)
        player.wifiLock.setStayAwake(false)
        val internal = player.internal
        val releasedInTime: Boolean
        // The release message is sent only once, and only while the playback thread is alive. The
        // caller then blocks for up to releaseTimeoutMs waiting for the condition; an engine
        // already released, or a dead thread, counts as released in time.
        if (!internal.released && internal.playbackLooper.thread.isAlive) {
            internal.released = true
            val condition = ReleaseCondition(internal.clock)
            internal.handler.obtainMessage(7, condition).sendToTarget()
            releasedInTime = condition.blockWithTimeout(internal.releaseTimeoutMs)
        } else {
            releasedInTime = true
        }
        // A release that times out is reported to listeners once before the listener set itself is
        // released.
        if (!releasedInTime) {
            player.listeners.sendEvent(10, EventInvoker(15))
        }
        player.listeners.release()
        // Pending callbacks on the event handler are dropped so none reach listeners after
        // release.
        player.eventHandler.handler.removeCallbacksAndMessages(null)
        val analytics = player.analytics
        @Suppress("UNCHECKED_CAST")
        val meterListeners =
            (player.bandwidthMeter as BandwidthEstimator).eventDispatcher.listeners as CopyOnWriteArrayList<ListenerHolder>
        // Removing while iterating is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot. Each holder whose listener is the analytics collector is marked released and
        // removed from the bandwidth meter.
        for (holder in meterListeners) {
            if (holder.listener === analytics) {
                holder.released = true
                meterListeners.remove(holder)
            }
        }
        // The final state leaves offload sleep, becomes playback state 1, and resets the loading
        // period to the playing period with buffered position equal to the current position and
        // zero total buffered duration.
        val state = player.state
        if (state.sleepingForOffload) {
            player.state = state.withoutSleep()
        }
        val idleState = PlayerEngine.withPlaybackState(player.state, 1)
        player.state = idleState
        val resetState = idleState.withLoadingPeriod(idleState.periodId)
        player.state = resetState
        resetState.bufferedPositionUs = resetState.positionUs
        player.state.totalBufferedDurationUs = 0L
        val analyticsCollector = player.analytics
        val analyticsHandler = analyticsCollector.handler
        // The analytics collector must have a handler; the check throws otherwise, and its release
        // task is posted to that handler.
        Checks.checkNotNullState(analyticsHandler)
        analyticsHandler.post(TaggedRunnable(analyticsCollector, 11))
        // A surface the engine created for itself is released and forgotten before the base class
        // clears its own surface.
        val ownedSurface = player.ownedSurface
        if (ownedSurface != null) {
            ownedSurface.release()
            player.ownedSurface = null
        }
        clearSurface()
    }

    override fun supportsNativeVolume(): Boolean {
        return true
    }

    /**
     * The unset sentinel is reported as 0 so callers never see the negative placeholder.
     */
    override fun getDuration(): Long {
        return if (this.durationMs == -9223372036854775807L) 0 else this.durationMs
    }

    override fun getCurrentPosition(): Long {
        return this.positionMs
    }

    /**
     * Playing means state 3 together with play-when-ready; buffering or paused playback reports
     * false.
     */
    override val isPlaying: Boolean get() {
        return this.playbackState == 3 && this.playWhenReady
    }

    /**
     * Returns 0 while no video format is known; the same holds for videoHeight.
     */
    override fun videoWidth(): Int {
        this.exoPlayer.verifyThread()
        val format = this.exoPlayer.videoFormat
        return if (format != null) format.width else 0
    }

    override fun videoHeight(): Int {
        this.exoPlayer.verifyThread()
        val format = this.exoPlayer.videoFormat
        return if (format != null) format.height else 0
    }

    override val disabledTrackId: Int get() {
        return -1
    }

    /**
     * Computes the buffered share of the current item as a percentage, always from 0 to 100. An
     * unset buffered position or duration gives 0 and a zero duration gives 100. Buffered 30000 ms
     * with duration 120000 ms gives 30000*100/120000 = 25.
     */
    override fun getBufferPercentage(): Int {
        val player = this.exoPlayer
        player.verifyThread()
        val bufferedPosition: Long
        // During an ad the value is the loading position when the loading and playing periods
        // match, otherwise the whole duration.
        if (player.isInAd()) {
            val state = player.state
            if (state.loadingPeriodId == state.periodId) {
                bufferedPosition = MediaUtil.usToMs(player.state.bufferedPositionUs)
            } else {
                bufferedPosition = player.durationMs()
            }
        } else {
            player.verifyThread()
            // An empty timeline falls back to the masked position kept by the engine.
            if (player.state.timeline.isEmpty()) {
                bufferedPosition = player.maskedPositionMs
            } else {
                val state = player.state
                // When loading has already moved to another window, the current window counts as
                // fully buffered, so its duration is used.
                if (state.loadingPeriodId.windowSequence != state.periodId.windowSequence) {
                    bufferedPosition = MediaUtil.usToMs(
                        state.timeline.fillWindow(player.currentItemIndex(), player.scratchWindow as WindowInfo, 0L).durationUs
                    )
                } else {
                    // A loading ad counts as 0 buffered content; the period's offset in its window
                    // is then added so the result is a window position in milliseconds.
                    var contentBufferedUs = state.bufferedPositionUs
                    if (player.state.loadingPeriodId.isAd()) {
                        val loadingState = player.state
                        loadingState.timeline.getPeriodByUid(loadingState.loadingPeriodId.periodUid, player.scratchPeriod)
                            .getAdGroupTimeUs(player.state.loadingPeriodId.adGroupIndex)
                        contentBufferedUs = 0L
                    }
                    val currentState = player.state
                    val scratch = player.scratchPeriod
                    currentState.timeline.getPeriodByUid(currentState.loadingPeriodId.periodUid, scratch)
                    bufferedPosition = MediaUtil.usToMs(contentBufferedUs + scratch.positionInWindowUs)
                }
            }
        }

        val duration: Long = player.durationMs()
        if (bufferedPosition != -9223372036854775807L && duration != -9223372036854775807L) {
            if (duration == 0L) {
                return 100
            } else {
                // The multiplication saturates instead of overflowing. When it saturates, the code
                // divides by duration/100 instead, which gives nearly the same percentage without
                // the large product.
                val scaled: Long = Checks.multiplySaturated(bufferedPosition, 100L)
                return MediaUtil.constrain(
                    Math.toIntExact(
                        if (scaled != Long.MAX_VALUE && scaled != Long.MIN_VALUE) scaled / duration
                        else bufferedPosition / (duration / 100L)
                    ),
                    0,
                    100
                )
            }
        } else {
            return 0
        }
    }

    /**
     * Speed is fixed at 1 and setSpeed ignores its argument.
     */
    override fun getSpeed(): Int {
        return 1
    }

    override fun setSpeed(speed: Int) {
    }

    /**
     * Cancelling a null or finished job has no effect, so this is safe to call repeatedly.
     */
    fun stopPositionUpdates() {
        this.positionJob?.cancel(null)
    }

    /**
     * Polls the engine position on the main dispatcher every DEFAULT_TIMEOUT_US, that is once per
     * second, until cancelled. It starts from onPlayWhenReadyChanged(true) and on state 3, and
     * stops on pause, idle, end of stream and release.
     */
    fun startPositionUpdates() {
        this.stopPositionUpdates()
        this.positionJob = coroutineScope.launch {
            while (isActive) {
                positionMs = withContext(Dispatchers.Main) { exoPlayer.currentPositionMs() }
                delay(DEFAULT_TIMEOUT_US)
            }
        }
    }

    /**
     * The audio callbacks below are needed by the listener interfaces and do nothing.
     */
    override fun onAudioAttributesChanged(eventTime: AnalyticsEventTime?, audioAttributes: AudioAttributesInfo?) {}

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributesInfo?) {}

    override fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilitiesInfo) {
    }

    override fun onAudioCodecError(eventTime: AnalyticsEventTime?, audioCodecError: Exception?) {}

    override fun onAudioCodecError(audioCodecError: Exception?) {}

    @Deprecated("Deprecated in Java")
    override fun onAudioDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializationDurationMs: Long) {}

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsEventTime?,
        decoderName: String?,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {}

    override fun onAudioDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsEventTime?, decoderName: String?) {}

    override fun onAudioDecoderReleased(decoderName: String?) {}

    override fun onAudioDisabled(counters: DecoderStats) {
    }

    override fun onAudioDisabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?) {}

    override fun onAudioEnabled(counters: DecoderStats) {
    }

    override fun onAudioEnabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?) {}

    override fun onAudioInputFormatChanged(format: Format, decoderReuse: DecoderReuse?) {
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsEventTime?, format: Format?, decoderReuse: DecoderReuse?) {}

    override fun onAudioPositionAdvancing(playoutStartSystemTimeMs: Long) {}

    override fun onAudioPositionAdvancing(eventTime: AnalyticsEventTime?, playoutStartSystemTimeMs: Long) {}

    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onAudioSessionIdChanged(eventTime: AnalyticsEventTime?, audioSessionId: Int) {}

    override fun onAudioSinkError(eventTime: AnalyticsEventTime?, audioSinkError: Exception?) {}

    override fun onAudioSinkError(audioSinkError: Exception?) {}

    override fun onAudioTrackInitialized(audioTrackConfig: AudioTrackSetup?) {}

    override fun onAudioTrackInitialized(eventTime: AnalyticsEventTime?, audioTrackConfig: AudioTrackSetup?) {}

    override fun onAudioTrackReleased(audioTrackConfig: AudioTrackSetup?) {}

    override fun onAudioTrackReleased(eventTime: AnalyticsEventTime?, audioTrackConfig: AudioTrackSetup?) {}

    override fun onAudioUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {}

    override fun onAudioUnderrun(eventTime: AnalyticsEventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
    }

    override fun onAvailableCommandsChanged(availableCommands: PlayerCommands?) {}

    override fun onAvailableCommandsChanged(eventTime: AnalyticsEventTime?, availableCommands: PlayerCommands?) {}

    override fun onBandwidthEstimate(eventTime: AnalyticsEventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
    }

    override fun onCreate() {}

    @Deprecated("Deprecated in Java")
    override fun onCues(eventTime: AnalyticsEventTime?, cues: List<*>?) {}

    override fun onCues(eventTime: AnalyticsEventTime?, cueGroup: CueBatch?) {}

    @Deprecated("Deprecated in Java")
    override fun onCues(cues: List<*>?) {}

    /**
     * Cues are applied on the main dispatcher because they change a view; if the view has been
     * collected they are dropped.
     */
    override fun onCues(cueGroup: CueBatch) {
        coroutineScope.launch(Dispatchers.Main) {
            subtitleViewRef.get()?.setCues(cueGroup.cues)
        }
    }

    override fun onDestroy() {
    }

    override fun onDeviceInfoChanged(deviceInfo: DeviceDetails?) {}

    override fun onDeviceInfoChanged(eventTime: AnalyticsEventTime?, deviceInfo: DeviceDetails?) {}

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onDeviceVolumeChanged(eventTime: AnalyticsEventTime?, volume: Int, muted: Boolean) {}

    override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: PeriodId?, mediaLoadData: LoadData) {
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsEventTime, mediaLoadData: LoadData) {
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsEventTime) {
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsEventTime) {
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsEventTime) {
    }

    @Deprecated("Deprecated in Java")
    override fun onDrmSessionAcquired(eventTime: AnalyticsEventTime?) {}

    override fun onDrmSessionAcquired(eventTime: AnalyticsEventTime?, state: Int) {}

    override fun onDrmSessionManagerError(eventTime: AnalyticsEventTime, error: Exception) {
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsEventTime?) {}

    override fun onDroppedFrames(count: Int, elapsedMs: Long) {}

    override fun onDroppedVideoFrames(eventTime: AnalyticsEventTime, droppedFrames: Int, elapsedMs: Long) {
    }

    /**
     * Position and duration are refreshed only when the event batch has the flag at index 11 or 4
     * set; other batches leave the cached values alone. Between batches the polling job keeps the
     * position current.
     */
    override fun onEvents(player: PlayerApi, events: PlayerEvents) {
        val flags = events.flags
        if (flags.values.get(11) || flags.values.get(4)) {
            val engine = player as PlayerEngine
            this.positionMs = engine.currentPositionMs()
            this.durationMs = engine.durationMs()
        }
    }

    override fun onEvents(player: PlayerApi?, events: AnalyticsEvents?) {}

    override fun onIsLoadingChanged(eventTime: AnalyticsEventTime?, isLoading: Boolean) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onIsPlayingChanged(eventTime: AnalyticsEventTime?, isPlaying: Boolean) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo, mediaLoadData: LoadData) {
    }

    override fun onLoadCanceled(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData) {
    }

    override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: PeriodId?, loadEventInfo: LoadInfo, mediaLoadData: LoadData) {
    }

    override fun onLoadCompleted(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData) {
    }

    /**
     * Any load error from a media source is reported as EVENT_HTTP_ERROR, whatever the IOException
     * and even when the load was canceled.
     */
    override fun onLoadError(
        windowIndex: Int,
        mediaPeriodId: PeriodId?,
        loadEventInfo: LoadInfo,
        mediaLoadData: LoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        this.notifyEvent(PlayerEvent.EVENT_HTTP_ERROR)
    }

    /**
     * The analytics overload reports the same EVENT_HTTP_ERROR as the media-source overload above.
     */
    override fun onLoadError(
        eventTime: AnalyticsEventTime,
        loadEventInfo: LoadInfo,
        mediaLoadData: LoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        this.notifyEvent(PlayerEvent.EVENT_HTTP_ERROR)
    }

    override fun onLoadStarted(
        windowIndex: Int,
        mediaPeriodId: PeriodId?,
        loadEventInfo: LoadInfo?,
        mediaLoadData: LoadData?,
        retryCount: Int
    ) {
    }

    @Deprecated("Deprecated in Java")
    override fun onLoadStarted(eventTime: AnalyticsEventTime?, loadEventInfo: LoadInfo?, mediaLoadData: LoadData?) {}

    override fun onLoadStarted(eventTime: AnalyticsEventTime, loadEventInfo: LoadInfo, mediaLoadData: LoadData, retryCount: Int) {
    }

    @Deprecated("Deprecated in Java")
    override fun onLoadingChanged(eventTime: AnalyticsEventTime?, isLoading: Boolean) {}

    @Deprecated("Deprecated in Java")
    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}

    override fun onMaxSeekToPreviousPositionChanged(eventTime: AnalyticsEventTime?, maxSeekToPreviousPositionMs: Long) {}

    override fun onMediaItemTransition(mediaItem: MediaEntry?, reason: Int) {}

    override fun onMediaItemTransition(eventTime: AnalyticsEventTime?, mediaItem: MediaEntry?, reason: Int) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaInfo?) {}

    override fun onMediaMetadataChanged(eventTime: AnalyticsEventTime?, mediaMetadata: MediaInfo?) {}

    /**
     * Each known metadata entry type is logged with its own fields; entries of other types are
     * skipped without logging.
     */
    override fun onMetadata(metadata: MetadataBundle) {
        for (entry in metadata.entries) {
            if (entry is TextFrame) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.id,
                    entry.values
                )
            } else if (entry is UrlFrame) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.id,
                    entry.url
                )
            } else if (entry is PrivateFrame) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.owner,
                    entry.privateData
                )
            } else if (entry is ObjectFrame) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.mimeType,
                    entry.filename,
                    entry.description,
                    entry.data
                )
            } else if (entry is PictureFrame) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.mimeType,
                    entry.description,
                    entry.pictureType
                )
            } else if (entry is CommentEntry) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.language,
                    entry.description,
                    entry.text
                )
            } else if (entry is StreamInfoEntry) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.rawMetadata
                )
            } else if (entry is EventEntry) {
                AbstractMediaPlayer.debugLog(
                    "[player:exo]",
                    entry.schemeIdUri,
                    entry.id,
                    entry.value
                )
            }
        }
    }

    override fun onMetadata(eventTime: AnalyticsEventTime, metadata: MetadataBundle) {
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsEventTime, playWhenReady: Boolean, reason: Int) {
    }

    /**
     * Polling follows play-when-ready: it starts when playback is requested and stops when it is
     * not, independent of buffering.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        this.playWhenReady = playWhenReady

        if (playWhenReady) {
            this.startPositionUpdates()
        } else {
            this.stopPositionUpdates()
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParams) {
    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsEventTime, playbackParameters: PlaybackParams) {
    }

    /**
     * The cached state is updated first, then mapped to events: 1 stops polling and sends
     * EVENT_NONE, 2 sends EVENT_BUFFERING, 3 starts polling and sends PLAY_START or PAUSED, and 4
     * clears subtitles and sends EOF then STOPPED. Other values only update the field.
     */
    override fun onPlaybackStateChanged(state: Int) {
        this.playbackState = state
        when (state) {
            1 -> {
                this.stopPositionUpdates()
                this.notifyEvent(PlayerEvent.EVENT_NONE)
            }

            2 -> {
                this.notifyEvent(PlayerEvent.EVENT_BUFFERING)
            }

            3 -> {
                this.startPositionUpdates()
                val player = exoPlayer
                player.verifyThread()
                // PLAY_START requires the engine's own state to be 3, play-when-ready to be set
                // and no suppression reason; the early return stops PAUSED from also being sent.
                // Any other combination, such as ready but paused, sends EVENT_PAUSED.
                if (player.state.playbackState == 3) {
                    player.verifyThread()
                    if (player.state.playWhenReady) {
                        player.verifyThread()
                        if (player.state.suppressionReason == 0) {
                            this.notifyEvent(PlayerEvent.EVENT_PLAY_START)
                            return
                        }
                    }
                }
                this.notifyEvent(PlayerEvent.EVENT_PAUSED)
            }

            4 -> {
                // The cues are cleared in a separate coroutine, so EOF and STOPPED can be sent
                // before the view is cleared.
                coroutineScope.launch {
                    clearSubtitles()
                }

                this.stopPositionUpdates()
                this.notifyEvent(PlayerEvent.EVENT_EOF)
                this.notifyEvent(PlayerEvent.EVENT_STOPPED)
            }
        }
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsEventTime, state: Int) {
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsEventTime?, playbackSuppressionReason: Int) {}

    override fun onPlayerError(eventTime: AnalyticsEventTime, error: PlaybackError) {
    }

    /**
     * Logs the message, a readable name for the error code and the raw code, then recovers or
     * reports. Codes from 1000000 up are labelled custom and any other unlisted code invalid.
     */
    override fun onPlayerError(exception: PlaybackError) {
        val message: String? = exception.message
        val errorCode = exception.errorCode
        Timber.e(
            "Stream error: %s, error code name: %s, code: %s", message, (
                    when (errorCode) {
                        -100 -> "ERROR_CODE_DISCONNECTED"
                        -6 -> "ERROR_CODE_NOT_SUPPORTED"
                        -4 -> "ERROR_CODE_PERMISSION_DENIED"
                        -3 -> "ERROR_CODE_BAD_VALUE"
                        -2 -> "ERROR_CODE_INVALID_STATE"
                        7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                        7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                        -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                        -109 -> "ERROR_CODE_END_OF_PLAYLIST"
                        -108 -> "ERROR_CODE_SETUP_REQUIRED"
                        -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                        -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                        -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                        -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                        -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                        -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                        1000 -> "ERROR_CODE_UNSPECIFIED"
                        1001 -> "ERROR_CODE_REMOTE_ERROR"
                        1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                        1003 -> "ERROR_CODE_TIMEOUT"
                        1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                        2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                        2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                        2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                        2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                        2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                        2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                        2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                        2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                        2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                        3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                        3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                        3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                        3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                        4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                        4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                        4003 -> "ERROR_CODE_DECODING_FAILED"
                        4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                        4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                        4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                        5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                        5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                        5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                        5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                        6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                        6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                        6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                        6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                        6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                        6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                        6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                        6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                        6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                        else -> if (errorCode >= 1000000) "custom error code" else "invalid error code"
                    }), errorCode
        )

        when (exception.errorCode) {
            // This is the only error that produces no event here; playback resumes from the live
            // position if prepare succeeds.
            1002 -> {
                // Behind the live window: jump back to the live edge and prepare again
                exoPlayer.seekToItem(exoPlayer.currentItemIndex(), -9223372036854775807L)
                exoPlayer.prepare()
            }

            // Every IO code from 2000 through 2008 is reported as an HTTP error; every other code
            // becomes EVENT_ERROR.
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008 -> this.notifyEvent(
                PlayerEvent.EVENT_HTTP_ERROR
            )

            5001, 5002 -> this.notifyEvent(
                PlayerEvent.EVENT_ERROR
            )

            1000, 1001, 1003, 1004 -> this.notifyEvent(
                PlayerEvent.EVENT_ERROR
            )

            else -> this.notifyEvent(PlayerEvent.EVENT_ERROR)
        }
    }

    override fun onPlayerErrorChanged(eventTime: AnalyticsEventTime?, error: PlaybackError?) {}

    override fun onPlayerErrorChanged(error: PlaybackError?) {}

    override fun onPlayerReleased(eventTime: AnalyticsEventTime?) {}

    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(eventTime: AnalyticsEventTime?, playWhenReady: Boolean, playbackState: Int) {}

    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaInfo?) {}

    override fun onPlaylistMetadataChanged(eventTime: AnalyticsEventTime?, playlistMetadata: MediaInfo?) {}

    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPositionDiscontinuity(oldPosition: PositionDetails, newPosition: PositionDetails, reason: Int) {
    }

    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(eventTime: AnalyticsEventTime?, reason: Int) {}

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsEventTime,
        oldPosition: PositionDetails,
        newPosition: PositionDetails,
        reason: Int
    ) {
    }

    override fun onRenderedFirstFrame() {
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsEventTime?, output: Any?, renderTimeMs: Long) {}

    /**
     * PLAY_START is also sent here, so listeners can get it twice: once when the state reaches 3
     * and again on the first rendered frame.
     */
    override fun onRenderedFirstFrame(output: Any, renderTimeMs: Long) {
        this.notifyEvent(PlayerEvent.EVENT_PLAY_START)
    }

    override fun onRendererReadyChanged(eventTime: AnalyticsEventTime?, rendererIndex: Int, rendererTrackType: Int, isRendererReady: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onRepeatModeChanged(eventTime: AnalyticsEventTime, repeatMode: Int) {
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}

    override fun onSeekBackIncrementChanged(eventTime: AnalyticsEventTime?, seekBackIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(eventTime: AnalyticsEventTime?, seekForwardIncrementMs: Long) {}

    @Deprecated("Deprecated in Java")
    override fun onSeekStarted(eventTime: AnalyticsEventTime?) {}

    override fun onShuffleModeChanged(eventTime: AnalyticsEventTime, shuffleModeEnabled: Boolean) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsEventTime?, skipSilenceEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onStart() {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsEventTime?, width: Int, height: Int) {}

    /**
     * At most three periods and three windows are read into the scratch objects; a timeline with 5
     * periods reads indices 0, 1 and 2, and an empty timeline reads none.
     */
    override fun onTimelineChanged(timeline: MediaTimeline, reason: Int) {
        val periodCount = timeline.periodCount()
        val windowCount = timeline.windowCount()

        // Only the first three periods and windows are inspected
        for (i in 0..<(if (periodCount > 3) 3 else periodCount)) {
            timeline.getPeriod(i, period, false)
        }
        for (i in 0..<(if (windowCount > 3) 3 else windowCount)) {
            timeline.getWindow(i, window)
        }
    }

    override fun onTimelineChanged(eventTime: AnalyticsEventTime, reason: Int) {
    }

    override fun onTrackSelectionParametersChanged(eventTime: AnalyticsEventTime?, trackSelectionParameters: TrackSelectionParams?) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParams?) {}

    /**
     * Each new track list cancels the job for the previous list, so only the latest list finishes
     * processing.
     */
    override fun onTracksChanged(eventTime: AnalyticsEventTime, tracksInfo: TrackList) {
        tracksJob?.cancel(null)

        tracksJob = coroutineScope.launch {
            trackListSetupContinuation(tracksInfo)
        }
    }

    override fun onTracksChanged(tracks: TrackList?) {}

    override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: PeriodId, mediaLoadData: LoadData) {
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsEventTime, mediaLoadData: LoadData) {
    }

    override fun onVideoCodecError(eventTime: AnalyticsEventTime?, videoCodecError: Exception?) {}

    override fun onVideoCodecError(videoCodecError: Exception?) {}

    @Deprecated("Deprecated in Java")
    override fun onVideoDecoderInitialized(eventTime: AnalyticsEventTime?, decoderName: String?, initializationDurationMs: Long) {}

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsEventTime?,
        decoderName: String?,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {}

    override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsEventTime?, decoderName: String?) {}

    override fun onVideoDecoderReleased(decoderName: String?) {}

    override fun onVideoDisabled(counters: DecoderStats) {
    }

    override fun onVideoDisabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?) {}

    override fun onVideoEnabled(counters: DecoderStats) {
    }

    override fun onVideoEnabled(eventTime: AnalyticsEventTime?, counters: DecoderStats?) {}

    override fun onVideoFrameProcessingOffset(totalProcessingOffsetUs: Long, frameCount: Int) {}

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsEventTime?, totalProcessingOffsetUs: Long, frameCount: Int) {}

    override fun onVideoInputFormatChanged(format: Format, decoderReuse: DecoderReuse?) {
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsEventTime?, format: Format?, decoderReuse: DecoderReuse?) {}

    /**
     * Only the width and height are passed on; rotation and pixel aspect ratio are not used here.
     */
    override fun onVideoSizeChanged(videoSize: VideoDimensions) {
        applyVideoSize(videoSize.width, videoSize.height)
    }

    @Deprecated("Deprecated in Java")
    override fun onVideoSizeChanged(
        eventTime: AnalyticsEventTime?,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {}

    override fun onVideoSizeChanged(eventTime: AnalyticsEventTime?, videoSize: VideoDimensions?) {}

    /**
     * The cached volume changes only here, so getVolume and getMuted reflect what the engine
     * reports.
     */
    override fun onVolumeChanged(volume: Float) {
        this.volume = volume
    }

    override fun onVolumeChanged(eventTime: AnalyticsEventTime?, volume: Float) {}

    /**
     * After the base class records the subtitle URL, the player is prepared again with
     * resetPosition false, which calls startPlayback with restart false, so prepared is not set.
     */
    override fun loadExternalSubtitles(url: String) {
        super.loadExternalSubtitles(url)
        coroutineScope.launch {
            preparePlayer(false)
        }
    }

    fun clearSubtitles() {
        Timber.tag("[player:exo]")
        // The view is looked up through parentView rather than the soft reference; a missing view
        // is ignored.
        val view = parentView.findViewById<SubtitleView?>(R.id.subtitle_view)
        if (view != null) {
            view.setCues(null)
        }
    }

    /**
     * Seeks within the current item only, on the main dispatcher; the cached position follows on
     * the next poll or event.
     */
    override fun seekTo(position: Long) {
        coroutineScope.launch(Dispatchers.Main) {
            exoPlayer.seekToItem(exoPlayer.currentItemIndex(), position)
        }
    }

    /**
     * Records the selection reason for the kind under the trackMetadata lock, then starts the
     * selection in a coroutine. It returns null at once for every kind, so callers cannot get the
     * chosen track from this call; metadata and unknown kinds change nothing.
     */
    override fun selectTrackForType(
        trackType: TrackKind,
        id: Int,
        reason: SelectionReason
    ): TrackInfo? {
        when (trackType) {
            TrackKind.VIDEO -> {
                synchronized(trackMetadata) {
                    trackMetadata.video.selectionReason = reason
                }
                coroutineScope.launch {
                    selectTrackForTypeContinuation(trackType, id)
                }
                return null
            }

            TrackKind.AUDIO -> {
                synchronized(trackMetadata) {
                    trackMetadata.audio.selectionReason = reason
                }
                coroutineScope.launch {
                    selectTrackForTypeContinuation(trackType, id)
                }
                return null
            }

            TrackKind.SUBTITLES -> {
                synchronized(trackMetadata) {
                    trackMetadata.subtitles.selectionReason = reason
                }
                coroutineScope.launch {
                    selectTrackForTypeContinuation(trackType, id)
                }
                return null
            }

            else -> return null
        }
    }

    override fun selectAudioLanguage(primary: String, secondary: String) {
        this.selectLanguage(C.TRACK_TYPE_AUDIO, primary, secondary)
    }

    override fun selectSubtitlesLanguage(primary: String, secondary: String) {
        this.selectLanguage(C.TRACK_TYPE_TEXT, primary, secondary)
    }

    /**
     * Steers audio or text selection toward a preferred language with a second language as
     * fallback, by adding a per-renderer override to the selector parameters. Both names are
     * looked up in LanguageCodes.locales and the device default locale is used when a lookup
     * fails. Nothing happens until the selector has mapped track information.
     */
    private fun selectLanguage(trackType: Int, language: String?, languageSubFallback: String) {
        val initialSelector = this.trackSelector
        AbstractMediaPlayer.debugLog("[player:exo]", trackType, language, languageSubFallback)
        val encodedLanguage =
            LanguageCodes.locales.get(language) as Locale? ?: Locale.getDefault()
        val encodedLanguageSubFallback =
            LanguageCodes.locales.get(languageSubFallback) as Locale? ?: Locale.getDefault()

        val mappedTrackInfo = initialSelector.mappedInfo
        if (mappedTrackInfo == null) {
            AbstractMediaPlayer.debugLog("[player:exo]")
            return
        }

        val n: Int = mappedTrackInfo.rendererTrackGroups.size
        for (i in 0..<n) {
            this.exoPlayer.verifyThread()
            // Only renderers whose track type matches are changed, and each one gets its own
            // override.
            if (this.exoPlayer.renderers[i].trackType == trackType) {
                val trackGroups = mappedTrackInfo.rendererTrackGroups[i]

                val trackId = -1
                var trackIdDefaultCase = trackId
                var trackIdLangSubFallback = trackId
                var trackIdLang = trackId
                var trackIdLangFallback = trackId

                var j = 0
                while (j < trackGroups.length) {
                    val trackGroup = trackGroups.get(j)

                    var k = 0
                    while (k < trackGroup.length) {
                        val trackFormat = trackGroup.formats[k]
                        val queueSize = trackFormat.language
                        // Formats with no language are skipped. Support is masked with 7 and only
                        // the value 4 counts as SUPPORTED, so formats that exceed capabilities are
                        // never chosen.
                        if (!(queueSize == null || queueSize.length == 0)) {
                            val formatSupport = mappedTrackInfo.formatSupport[i][j][k] and 7
                            val supportLevel = if (formatSupport != 0 && formatSupport != 1 && formatSupport != 2) {
                                if (formatSupport != 3) {
                                    if (formatSupport != 4) SupportLevel.NOT_SUPPORTED else SupportLevel.SUPPORTED
                                } else {
                                    SupportLevel.FORMAT_EXCEEDS_CAPABILITIES
                                }
                            } else {
                                SupportLevel.NOT_SUPPORTED
                            }
                            if (supportLevel == SupportLevel.SUPPORTED) {
                                // Locale equality compares language, country and variant, so a
                                // format Locale built from a bare code matches only a locale that
                                // also has no country or variant.
                                val iso = Locale(queueSize)

                                // A later match overwrites an earlier one, so the last supported
                                // track in the preferred language wins; trackIdLang holds its
                                // group index and trackIdLangFallback its track index.
                                if (iso == encodedLanguage) {
                                    trackIdLang = j
                                    trackIdLangFallback = k
                                }

                                // The same last-match rule fills trackIdDefaultCase with the group
                                // index and trackIdLangSubFallback with the track index for the
                                // second language.
                                if (iso == encodedLanguageSubFallback) {
                                    trackIdDefaultCase = j
                                    trackIdLangSubFallback = k
                                }
                            }
                        }
                        k++
                    }
                    j++
                }

                // The track and group fallbacks are filled separately from the second-language
                // match. Example: preferred match in group 1 track 2 gives group 1 track [2]; with
                // no preferred match but a second-language match in group 0 track 0, the result is
                // group 0 track [0].
                if (trackIdLangFallback <= -1) {
                    trackIdLangFallback = trackIdLangSubFallback
                }
                if (trackIdLang <= -1) {
                    trackIdLang = trackIdDefaultCase
                }

                // The choice is built only when a track index was found.
                val track2IdSubFallback: TrackSelectionChoice?
                if (trackIdLangFallback >= 0) {
                    track2IdSubFallback = TrackSelectionChoice(intArrayOf(trackIdLangFallback), trackIdLang)
                } else {
                    track2IdSubFallback = null
                }
                // For audio with no match the method returns at once, leaving the parameters
                // unchanged and skipping any later audio renderers. For text the null choice is
                // stored as this group's override.
                if (track2IdSubFallback == null && trackType == C.TRACK_TYPE_AUDIO) {
                    return
                }

                // Parameters are read under the selector lock and copied into a builder, so the
                // update below replaces them as a whole.
                val currentParams = synchronized(initialSelector.lock) {
                    initialSelector.params
                }
                val overrides = SelectorParamsBuilder(currentParams)
                val trackOverrides = overrides.rendererOverrides
                var selectionOverrides = trackOverrides[i]

                // The per-renderer override map is created on first use; the entry is written only
                // when it is missing or differs from the new choice.
                if (selectionOverrides == null) {
                    selectionOverrides = HashMap()
                    trackOverrides.put(i, selectionOverrides)
                }
                if (!selectionOverrides.containsKey(trackGroups) ||
                    !Objects.equals(selectionOverrides.get(trackGroups), track2IdSubFallback)
                ) {
                    selectionOverrides.put(trackGroups, track2IdSubFallback)
                }

                // The selector is updated once for each matching renderer.
                initialSelector.updateParams(SelectorParams(overrides))
            }
        }
    }

    /**
     * Shared by all instances: one cookie manager becomes the process default handler, and the
     * polling interval is fixed.
     */
    companion object {
        /**
         * One manager holds the cookies for every player instance, because each constructor
         * installs this same object as the default handler.
         */
        @JvmField
        val cookieManager = CookieManager()
        /**
         * Despite the suffix, the value is 1000 milliseconds; startPositionUpdates waits this long
         * between polls.
         */
        val DEFAULT_TIMEOUT_US: Duration = 1000.toDuration(DurationUnit.MILLISECONDS)

        /**
         * Cookies are accepted only from the server that sent the response, and this policy is set
         * once when the class loads.
         */
        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        /**
         * Builds a single-sample subtitle source when the descriptor has a non-blank subtitles URL
         * and returns null otherwise. The descriptor must be a StreamDescriptor or the cast
         * throws. The format is picked from the extension, with SubRip as the default.
         */
        fun buildSubtitleSource(media: MediaDescriptor, dataSourceFactory: MediaDataSourceFactory): SingleSampleSource? {
            val subtitlesUrl = (media as StreamDescriptor).subtitlesUrl
            if (subtitlesUrl != null && !subtitlesUrl.isBlank()) {
                val uri = Uri.parse(subtitlesUrl)
                val pathSegments = uri.pathSegments
                // The file extension of the last path segment decides the subtitle format
                val extension = pathSegments.takeLast(1).map { segment ->
                    val dot = segment.lastIndexOf('.')
                    // "movie.vtt" gives "vtt". A segment with no dot, such as "movie", gives the
                    // whole segment, and a trailing dot gives ".". Both fall to the SubRip
                    // default, as does a URI with no path segments.
                    if (dot + 1 < segment.length) segment.substring(dot + 1) else segment.substring(dot)
                }.firstOrNull { it.length > 0 }
                val mimeType = when (extension) {
                    "ass" -> "text/x-ssa"
                    "srt" -> "application/x-subrip"
                    "vtt" -> "text/vtt"
                    "ttml" -> "application/ttml+xml"
                    else -> "application/x-subrip"
                }
                val formatBuilder = FormatBuilder()
                // The chosen MIME type is normalized here and again after being read back from the
                // Format.
                formatBuilder.sampleMimeType = MimeTypeUtil.normalize(mimeType)
                val format = Format(formatBuilder)
                val configBuilder = SubtitleConfigBuilder()
                configBuilder.uri = uri
                // A Format without a sample MIME type makes this throw IllegalArgumentException
                // instead of building a source.
                val sampleMimeType = format.sampleMimeType
                    ?: throw IllegalArgumentException("MIME type not set")
                configBuilder.mimeType = MimeTypeUtil.normalize(sampleMimeType)
                configBuilder.language = format.language
                configBuilder.selectionFlags = format.selectionFlags
                val config = SubtitleConfig(configBuilder)
                // Language and selection flags come from the Format, which does not set them, so
                // the subtitle config carries the Format's defaults.
                return SingleSampleSource(config, dataSourceFactory, DefaultOptions())
            }
            return null
        }
    }
}
