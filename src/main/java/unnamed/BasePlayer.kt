/*
 * Holds the shared logic of video players drawn on an Android SurfaceView. It finds the surface in
 * the host view and keeps sizes, aspect mode and the fullscreen flag in a PlayerStateImpl. It
 * turns a viewport given in a 1920x1080 space into margins and layout sizes for the surface and
 * its parent. Playback runs through play(), which clears tracks, rewrites the URL with setURL and
 * calls start() or stop(); updateState publishes each state change and starts or ends the media
 * session. Track lists sit in one TrackCache, locked by its readers and by play(). init() must run
 * before sizing calls, since without a surface they return zero sizes or do nothing.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.telvovia.stbemu.core.player.mpv.impl.MpvPlayer
import java.lang.ref.SoftReference
import java.util.Optional
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Subclasses supply createStreamList and may override the open hooks. Most members cast
 * playerState, config and the other collaborators to their Impl types, so other implementations
 * raise ClassCastException. selectTrackForType returns null here, so the offset methods switch
 * tracks only in subclasses that override it.
 */
abstract class BasePlayer(
    private val view: View,
    val mediaPlayerHelper: MediaPlayerHelper,
    private val playerOptions: PlayerOptions,
    val coroutineScope: CoroutineScope,
) : Player {

    override val errorPublisher = StatePublisher()
    /**
     * Receives a StatusEvent from updateState on each change, and directly from stop() and
     * onResume().
     */
    override val statusPublisher = StatePublisher()
    /**
     * The track getters, resetTracks and play() lock on this object while they read or change its
     * lists.
     */
    val trackHolder = TrackCache()

    /**
     * Set only by setPipMode; true makes the surface cover the whole host view instead of the
     * stored viewport.
     */
    private var pipMode: Boolean = false
    override var streamSettings: StreamSettings? = null
    /**
     * Set before loading starts and reset on failure. A call made while this is true returns at
     * once, and a failed load is tried again on the next call.
     */
    private var librariesLoaded: Boolean = false
    override var fileMetadata: FileMetadata? = null

    private var onFront = false
    @JvmField
    var mState: PlayerEvent = PlayerEvent.EVENT_NONE
    /**
     * Held softly, so the surface view can be collected. Then surfaceView is empty and the sizing
     * methods return zeros or do nothing.
     */
    private var surfaceRef: SoftReference<SurfaceView?> = SoftReference<SurfaceView?>(null)

    override var playerState: PlayerState = PlayerStateImpl()

    lateinit var config: PlayerConfig
    override lateinit var playlist: Playlist
    lateinit var mediaSessionListener: MediaSessionListener
    lateinit var webViewManager: WebViewManager
    /**
     * Bound to the main looper; updateVideoSize posts updateParentView through it.
     */
    val handler = Handler(Looper.getMainLooper())
    val ffmpegVersion = "Lavf53.32.100"
    /**
     * Last rectangle passed to setViewport, in the 1920x1080 space; setPipMode restores it when
     * picture-in-picture is left.
     */
    private var viewport = Viewport(0, 0, 0, 0)
    /**
     * init() registers this callback on the surface holder.
     */
    private val surfaceCallback: SurfaceHolder.Callback = SurfaceCallback(this)

    /**
     * Dependencies come from PlayerComponentHolder during construction, so its component must be
     * ready before any player is built. The playlist and media session listener come from
     * providers, with one get() per player.
     */
    init {
        val component = PlayerComponentHolder.component.value
        config = component.config
        playlist = component.playlistProvider.get()
        mediaSessionListener = component.mediaSessionListenerProvider.get()
        webViewManager = component.webViewManager
    }

    companion object {
        /**
         * Tolerance for treating the sample aspect ratio as 1:1 in changeSurfaceSize.
         */
        const val MAX_DOUBLE_ABS_DIFF = 1.0E-2
        const val STACK_TRACE_ITEM = 3
        /**
         * Reference screen: setViewport coordinates are in this space and are scaled to the parent
         * view's real size in updateVideoSize.
         */
        const val MAX_SCREEN_HEIGHT = 1080
        const val MAX_SCREEN_WIDTH = 1920

        @JvmStatic
        fun debugLog(tag: String, vararg args: Any?) {
        }

        /**
         * Passes the player and code unchanged to errorMessage.
         */
        @JvmStatic
        fun getErrorByCode(player: Any?, errorCode: Int): String? = errorMessage(player, errorCode)
    }

    abstract fun createStreamList(): List<Any>

    fun getContext(): Context = view.context

    /**
     * Fits the video into the view box held in playerState and writes the fitted size and
     * centering margins into the surface's FrameLayout params. The locals videoWidth and
     * videoHeight hold the view box. The p-prefixed ones hold the decoded stream size, the display
     * size and the sample aspect ratio.
     */
    @SuppressLint("SwitchIntDef")
    override fun changeSurfaceSize(): SurfaceSize {
        val surface = surfaceView.orElse(null)
        if (surface == null) return SurfaceSize(0, 0, 0, 0)

        val state = playerState as PlayerStateImpl
        val videoWidth = state.viewWidth
        val videoHeight = state.viewHeight
        val pVideoWidth = state.videoWidth
        val pVideoHeight = state.videoHeight
        var pDisplayWidth = state.displayWidth
        var pDisplayHeight = state.displayHeight
        var pSarNum = state.sarNum
        var pSarDen = state.sarDen
        val aspectRatio = state.aspectRatio

        // Any zero view or stream dimension ends here with an all-zero size and leaves the layout
        // untouched.
        if ((videoWidth.toDouble() * videoHeight.toDouble()).toInt() == 0 ||
            pVideoWidth * pVideoHeight == 0) {
            return SurfaceSize(0, 0, 0, 0)
        }

        // Without a display size, the stream's size stands in for it, in this call and later ones.
        if (pDisplayWidth == 0 || pDisplayHeight == 0) {
            pDisplayWidth = pVideoWidth
            pDisplayHeight = pVideoHeight
            state.displayWidth = pVideoWidth
            state.displayHeight = pVideoHeight
        }

        // An unknown sample aspect ratio counts as 1:1, in this call and later ones.
        if (pSarNum == 0 || pSarDen == 0) {
            pSarNum = 1
            pSarDen = 1
            state.sarNum = 1
            state.sarDen = 1
        }

        // Example: a 720x576 display with SAR 16:15 gives screenRatio 1.0667 and videoRatio
        // 720*1.0667/576 = 1.333. With SAR 1:1 and 1280x720 the ratio is just 1.778.
        val screenRatio = if (pSarDen != 0) pSarNum.toDouble() / pSarDen else 1.0
        var videoRatio: Double
        if (abs(screenRatio - 1.0) < MAX_DOUBLE_ABS_DIFF) {
            videoRatio = if (pDisplayHeight != 0) pDisplayWidth.toDouble() / pDisplayHeight else 1.0
        } else {
            videoRatio = if (pDisplayHeight != 0) {
                (pDisplayWidth.toDouble() * screenRatio) / pDisplayHeight
            } else {
                1.0
            }
        }

        // Checked on the runtime class. An MpvPlayer honours only the two fit modes, and every
        // other mode keeps the full view size.
        val isMpv = this is MpvPlayer
        var resultWidth = videoWidth.toDouble()
        var resultHeight = videoHeight.toDouble()
        // When set, the video fills the view width and the height follows the ratio
        var horizontal = false

        if (isMpv) {
            when (aspectRatio) {
                SurfaceMode.SURFACE_FIT_HORIZONTAL -> {
                    horizontal = true
                }
                SurfaceMode.SURFACE_FIT_VERTICAL -> {
                    resultWidth = videoRatio * videoHeight
                }
                else -> {
                }
            }
        } else {
            // Example for AUTO: a 4:3 stream (1.333) in a 1920x1080 view (1.778) is narrower than
            // the view, so the width becomes 1.333*1080 = 1440 at full height. A 2.37 stream is
            // wider, so it fills the width instead.
            val screenModeRatio = videoWidth.toDouble() / videoHeight
            when (aspectRatio) {
                SurfaceMode.SURFACE_AUTO -> {
                    if (screenModeRatio < videoRatio) {
                        horizontal = true
                    } else {
                        resultWidth = videoRatio * videoHeight
                    }
                }
                SurfaceMode.SURFACE_FIT_HORIZONTAL -> {
                    horizontal = true
                }
                SurfaceMode.SURFACE_FIT_VERTICAL -> {
                    resultWidth = videoRatio * videoHeight
                }
                // FILL keeps the full view size and stretches the video to it.
                SurfaceMode.SURFACE_FILL -> {
                }
                else -> {
                    // Fixed modes replace the stream's own ratio. A mode not listed gives -1, and
                    // the video then keeps the full view size.
                    videoRatio = when (aspectRatio) {
                        SurfaceMode.SURFACE_1_1 -> 1.0
                        SurfaceMode.SURFACE_2_1 -> 2.0
                        SurfaceMode.SURFACE_3_2 -> 1.5
                        SurfaceMode.SURFACE_4_3 -> 1.3333333333333333
                        SurfaceMode.SURFACE_5_4 -> 1.25
                        SurfaceMode.SURFACE_11_8 -> 1.375
                        SurfaceMode.SURFACE_14_9 -> 1.5555555555555556
                        SurfaceMode.SURFACE_14_10 -> 1.4
                        SurfaceMode.SURFACE_16_9 -> 1.7777777777777777
                        SurfaceMode.SURFACE_16_10 -> 1.6
                        SurfaceMode.SURFACE_21_9 -> 2.3333333333333335
                        SurfaceMode.SURFACE_235_100 -> 2.35
                        SurfaceMode.SURFACE_239_100 -> 2.39
                        SurfaceMode.SURFACE_276_100 -> 2.76
                        SurfaceMode.SURFACE_2414_1000 -> 2.414
                        else -> -1.0
                    }
                    if (videoRatio > 0.0) {
                        if (screenModeRatio < videoRatio) {
                            horizontal = true
                        } else {
                            resultWidth = videoRatio * videoHeight
                        }
                    }
                }
            }
        }

        // Example: a 1920x1080 view with ratio 2.37 gives 1920x810.
        if (horizontal) {
            resultWidth = videoWidth.toDouble()
            resultHeight = videoWidth.toDouble() / videoRatio
        }

        // Centers the fitted box: 1440 wide in 1920 gives a left margin of 240, and 810 high in
        // 1080 gives a top margin of 135.
        val offsetX = ((videoWidth.toDouble() - resultWidth) / 2.0).toInt()
        val offsetY = ((videoHeight.toDouble() - resultHeight) / 2.0).toInt()

        val layoutParams = surface.layoutParams as FrameLayout.LayoutParams
        // For mpv the layout size is the fitted box scaled by stream size over display size. For
        // example, a 720-wide stream shown 1024 wide in a 1440 box gives 720*1440/1024 = 1012. The
        // other branch divides by that same factor, so it comes back to the fitted box apart from
        // rounding.
        if (isMpv) {
            layoutParams.width = (pVideoWidth * resultWidth / pDisplayWidth).toInt()
            layoutParams.height = (pVideoHeight * resultHeight / pDisplayHeight).toInt()
        } else {
            layoutParams.width = ((pVideoWidth.toDouble() * resultWidth / pDisplayWidth.toDouble())
                    / (pVideoWidth.toDouble() / pDisplayWidth.toDouble())).toInt()
            layoutParams.height = ((pVideoHeight.toDouble() * resultHeight / pDisplayHeight.toDouble())
                    / (pVideoHeight.toDouble() / pDisplayHeight.toDouble())).toInt()
        }
        layoutParams.leftMargin = offsetX
        layoutParams.topMargin = offsetY
        surface.layoutParams = layoutParams

        // Returns the fitted box and then the view size, not the layout size written above.
        return SurfaceSize(resultWidth.toInt(), resultHeight.toInt(), videoWidth, videoHeight)
    }

    /**
     * Stops, then clears the surface when one can be drawn on (the host's surface view may give none).
     */
    open suspend fun clearSurface() {
        // The whole block runs on the main thread, so stop() and the canvas work happen there too.
        withContext(Dispatchers.Main) {
            stop()
            val targetSurface = surfaceHolder.orElse(null)?.surface ?: return@withContext
            val canvas = targetSurface.lockCanvas(null) ?: return@withContext
            // CLEAR mode wipes whatever was last drawn to transparent; posting the canvas releases
            // the lock taken above.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            targetSurface.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Builds the placeholder that stands for "no track" of a type: id disabledTrackId (-1), label
     * "Disabled", marked supported. Types other than the four listed get an UnknownTrackInfo,
     * which ensureDefaultTrack never adds to a list.
     */
    fun createDefaultTrack(type: TrackType, isForced: Boolean): Track {
        return when (type) {
            TrackType.VIDEO -> VideoTrackInfo(
                disabledTrackId, null, null, "Disabled", null,
                listOf("", ""), null, TrackSupport.SUPPORTED, isForced, null, null,
                0, 0, 0, 0, null, null, null, null, null
            )
            TrackType.AUDIO -> AudioTrackInfo(
                disabledTrackId, null, null, true, "Disabled", null,
                listOf("", ""), null, TrackSupport.SUPPORTED, isForced, null, null,
                0, 0, 0, 0, 0, 0
            )
            TrackType.SUBTITLES -> SubtitleTrackInfo(
                disabledTrackId, null, null, "Disabled", null,
                listOf("", ""), null, TrackSupport.SUPPORTED, isForced, null, null,
                0, 0, 0, null
            )
            TrackType.METADATA -> MetadataTrackInfo(
                disabledTrackId, null, null, "Disabled", null,
                listOf("", ""), null, TrackSupport.SUPPORTED, isForced
            )
            else -> UnknownTrackInfo(type)
        }
    }

    override fun enableSubtitles(enable: Boolean) {
    }

    /**
     * Stores the mode, resizes the surface at once, then calls the onSizeChanged hook. The
     * aspectRatio setter and init() both come through here.
     */
    fun applyAspectRatio(mode: SurfaceMode) {
        (playerState as PlayerStateImpl).aspectRatio = mode
        changeSurfaceSize()
        onSizeChanged()
    }

    override var aspectRatio: SurfaceMode
        get() = (playerState as PlayerStateImpl).aspectRatio
        set(value) {
            applyAspectRatio(value)
        }

    /**
     * Each track getter locks the cache, so it waits while play() or resetTracks() is changing the
     * lists.
     */
    override val audioPID: AudioTrackInfo?
        get() = synchronized(trackHolder) {
            trackHolder.audio.current()
        }

    override val audioPIDs: List<AudioTrackInfo>
        get() = synchronized(trackHolder) {
            trackHolder.audio.tracks
        }

    /**
     * Gives one fixed value while mState is EVENT_PLAYING and another for every other state.
     */
    override val availableActions: Long
        get() = if (mState == PlayerEvent.EVENT_PLAYING) 3586L else 3588L

    /**
     * Id shared by all placeholder tracks from createDefaultTrack.
     */
    override val disabledTrackId: Int
        get() = -1

    override fun getMuted(): Boolean {
            Timber.tag("[player:base]")
            Timber.d("isMuted(). Not implemented!")
            return false
        }

    open fun getPipMode(): Boolean = pipMode

    override var isFullScreen: Boolean
        get() = (playerState as PlayerStateImpl).fullScreen
        set(value) {
            (playerState as PlayerStateImpl).fullScreen = value
        }

    override var isOnFront: Boolean
        get() = onFront
        set(value) {
            onFront = value
        }

    // Maps the event ordinal to the public playback state code
    override val state: Int
        get() = when (mState.ordinal) {
            // Ordinals not listed, such as 16, map to 1.
            5 -> 7
            7 -> 6
            2 -> 3
            4, 1 -> 1
            0 -> 0
            3 -> 2
            6, 9 -> 3
            8, 10 -> 6
            11, 12 -> 8
            else -> 1
        }

    override val subtitlePID: SubtitleTrackInfo?
        get() = synchronized(trackHolder) {
            trackHolder.subtitles.current()
        }

    override val subtitlePIDs: List<SubtitleTrackInfo>
        get() = synchronized(trackHolder) {
            trackHolder.subtitles.tracks
        }

    override val supportsMute: Boolean
        get() = false

    open val surface: Optional<Surface>
        get() = surfaceHolder.map { it.surface }

    override val surfaceBackground: Drawable?
        get() = surfaceView.map { it.background }.orElse(null)

    open val surfaceHolder: Optional<SurfaceHolder>
        get() = surfaceView.map { it.holder }

    /**
     * Unlike surface, this calls Optional.get, which throws NoSuchElementException when no surface
     * view is held.
     */
    open val surfaceOrNull: Surface
        get() = surfaceHolder.get().surface

    open val surfaceView: Optional<SurfaceView>
        get() = Optional.ofNullable(surfaceRef.get())

    override val videoPID: VideoTrackInfo?
        get() = synchronized(trackHolder) {
            trackHolder.video.current()
        }

    open val videoPIDs: List<VideoTrackInfo>
        get() = synchronized(trackHolder) {
            trackHolder.video.tracks
        }

    /**
     * Empty when there is no metadata. Otherwise it is the URL stored by setURL, after rewriting.
     */
    override val videoUrl: String
        get() = (metadata() as FileMetadataImpl?)?.url ?: ""

    /**
     * Adds a forced placeholder when the type has no current track. The list it goes into follows
     * the placeholder's class.
     */
    fun ensureDefaultTrack(type: TrackType) {
        val video = trackHolder.video
        val audio = trackHolder.audio
        val subtitles = trackHolder.subtitles
        val metadata = trackHolder.metadata
        val track = when (type) {
            TrackType.VIDEO -> video.current()
            TrackType.AUDIO -> audio.current()
            TrackType.SUBTITLES -> subtitles.current()
            TrackType.METADATA -> metadata.current()
            else -> null
        }
        if (track == null) {
            val defaultTrack = createDefaultTrack(type, true)
            when (defaultTrack) {
                is VideoTrackInfo -> video.add(defaultTrack)
                is AudioTrackInfo -> audio.add(defaultTrack)
                is SubtitleTrackInfo -> subtitles.add(defaultTrack)
                is MetadataTrackInfo -> metadata.add(defaultTrack)
            }
        }
    }

    /**
     * A repeat of the current event is ignored, so subscribers see each change once.
     */
    fun updateState(state: PlayerEvent) {
        if (mState !== state) {
            mState = state
            statusPublisher.onNext(StatusEvent(state))
            // Ordinal 5 ends the media session and ordinal 16 starts it, both in coroutines on the
            // main dispatcher that finish after this returns; other events leave the session as
            // is.
            when (mState.ordinal) {
                5 -> coroutineScope.launch(Dispatchers.Main) {
                    stopMediaSession()
                }
                16 -> coroutineScope.launch(Dispatchers.Main) {
                    startMediaSession()
                }
            }
        }
    }

    /**
     * Finds the surface view by id and throws if it is missing. It then asks for RGBX_8888 pixels,
     * registers the callback, creates empty metadata and takes the view's current size as the box.
     * Last, the stored screen mode sizes the surface once.
     */
    override suspend fun init() {
        val surface = ViewCompat.requireViewById<SurfaceView>(view, R.id.video_surface)
        val holder = surface.holder
        holder.setFormat(PixelFormat.RGBX_8888)
        Optional.ofNullable(holder).ifPresent { it.addCallback(surfaceCallback) }
        surfaceRef = SoftReference(surface)
        fileMetadata = FileMetadataImpl()
        val state = playerState as PlayerStateImpl
        state.viewWidth = view.width
        state.viewHeight = view.height
        applyAspectRatio((config as PlayerConfigImpl).preferences().screenMode)
    }

    /**
     * Does nothing unless the options enable the media session; stopMediaSession ends the session
     * whatever that option says.
     */
    suspend fun startMediaSession() {
        if (playerOptions.mediaSessionEnabled) {
            val sessionListener = mediaSessionListener as MediaSessionListenerImpl
            withContext(Dispatchers.Main) {
                sessionListener.start()
            }
        }
    }

    suspend fun stopMediaSession() {
        val sessionListener = mediaSessionListener as MediaSessionListenerImpl
        withContext(Dispatchers.Main) {
            sessionListener.end()
        }
    }

    /**
     * Publishes EVENT_STOPPED directly and then again through updateState, so a subscriber sees it
     * twice unless mState was already EVENT_STOPPED.
     */
    override suspend fun stop() {
        stopMediaSession()
        statusPublisher.onNext(StatusEvent(PlayerEvent.EVENT_STOPPED))
        withContext(Dispatchers.Main) {
            view.keepScreenOn = false
        }
        updateState(PlayerEvent.EVENT_STOPPED)
    }

    override suspend fun loadDependencies() {
        val context = view.context
        loadNativeLibraries(context)
    }

    private suspend fun loadNativeLibraries(context: Context) {
        if (librariesLoaded) return
        librariesLoaded = true
        try {
            // The stream list is built on the caller's dispatcher, and only the library load moves
            // to IO. An exception from either step is logged and resets the flag.
            val streams = createStreamList()
            withContext(Dispatchers.IO) {
                LibraryHelper.loadLibraries(streams, this@BasePlayer, context)
            }
        } catch (error: Exception) {
            Timber.w("Cannot load native libraries: ${error.message}")
            librariesLoaded = false
        }
    }

    /**
     * Only updates existing settings; with no settings yet, the URL is dropped.
     */
    override fun loadExternalSubtitles(url: String) {
        streamSettings = streamSettings?.copy(subsUrl = url)
    }

    open fun onSizeChanged() {}

    open fun metadata(): FileMetadata? = fileMetadata

    /**
     * Clears the video, audio and subtitle lists under the cache lock but leaves metadata alone.
     * It then adds non-forced disabled placeholders for audio and subtitles only.
     */
    open fun resetTracks() {
        synchronized(trackHolder) {
            val videoTracks = trackHolder.video
            val audioTracks = trackHolder.audio
            val subtitleTracks = trackHolder.subtitles
            videoTracks.clear()
            audioTracks.clear()
            subtitleTracks.clear()
            trackHolder.add(createDefaultTrack(TrackType.AUDIO, false))
            trackHolder.add(createDefaultTrack(TrackType.SUBTITLES, false))
        }
    }

    /**
     * Publishes EVENT_PLAYING without going through updateState, so mState keeps its value. The
     * session start runs later, in the launched coroutine.
     */
    open fun onResume() {
        coroutineScope.launch {
            startMediaSession()
        }
        statusPublisher.onNext(StatusEvent(PlayerEvent.EVENT_PLAYING))
    }

    open fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Replays the current metadata with default stream settings, and does nothing before init()
     * has created metadata.
     */
    open suspend fun play() {
        fileMetadata?.let { play(it, StreamSettings()) }
    }

    /**
     * Track lists and select reasons are reset before the URL is checked, so even an empty URL
     * leaves the player with no tracks.
     */
    override suspend fun play(fileMetadata: FileMetadata, streamSettings: StreamSettings) {
        synchronized(trackHolder) {
            trackHolder.video.clear()
            trackHolder.audio.clear()
            trackHolder.subtitles.clear()
            trackHolder.video.selectReason = TrackSelectReason.NONE
            trackHolder.audio.selectReason = TrackSelectReason.NONE
            trackHolder.subtitles.selectReason = TrackSelectReason.NONE
        }
        this.streamSettings = streamSettings
        val url = (fileMetadata as FileMetadataImpl).url
        if (url.isEmpty()) {
            Timber.d("URL is empty")
        } else if (!url.equals(videoUrl) || !isPlaying) {
            val httpUrl = if ("http://" == url) videoUrl else url
            this.fileMetadata = fileMetadata
            // Resetting to EVENT_NONE makes updateState publish the next backend state even when
            // it repeats the old one.
            updateState(PlayerEvent.EVENT_NONE)
            // The proxy flag goes into setURL's addMulticast parameter.
            val proxyEnabled = (config as PlayerConfigImpl).proxyState?.proxyEnabled() ?: false
            val proxyAddress = (config as PlayerConfigImpl).proxyState?.proxyAddress()
            // setURL stores the rewritten URL in fileMetadata. A false result stops playback and
            // true starts it; an exception from either is logged.
            val urlSet = setURL(httpUrl, proxyEnabled, proxyAddress)
            try {
                if (!urlSet) {
                    stop()
                } else {
                    start()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * debugLog has an empty body, so this hook and selectSubtitlesLanguage do nothing here.
     */
    open fun selectAudioLanguage(primary: String, secondary: String) {
        debugLog(primary)
    }

    open fun selectSubtitlesLanguage(primary: String, secondary: String) {
        debugLog(primary)
    }

    override fun selectTrackForType(trackType: TrackType, trackId: Int, reason: TrackSelectReason): Track? {
        return null
    }

    /**
     * Makes this player the helper's default, then looks up its registry key by matching the
     * runtime class. The first matching key becomes playerId, and "exo" is used when none matches.
     */
    override fun setAsCurrent() {
        val playerHelper = mediaPlayerHelper as MediaPlayerHelperImpl
        playerHelper.defaultPlayer = this

        val playerIterator = MediaPlayerHelperImpl.players.entries.iterator()
        val matchingKeys = mutableListOf<String>()
        while (playerIterator.hasNext()) {
            val player = playerIterator.next()
            if ((player.value as PlayerEntry).playerClass == javaClass) {
                matchingKeys.add(player.key as String)
            }
        }

        var playerId = matchingKeys.firstOrNull()
        if (playerId == null) {
            Timber.w("Key '%s' not found. Use Exo", this)
            playerId = "exo"
        }
        playerHelper.playerId = playerId
    }

    /**
     * Steps from the current audio track by offset within audioPIDs. An index below 0 becomes the
     * last and one at or past the size becomes 0: offset -1 on the first of 3 tracks picks index
     * 2, and offset +1 on the last picks index 0. Nothing happens without a current track or when
     * it is absent from the list.
     */
    override fun setAudioLangOffset(offset: Int) {
        val currentAudio = audioPID
        if (currentAudio != null) {
            val audioPids = audioPIDs
            for (i in audioPids.indices) {
                val audioPid = audioPids[i]
                var newIndex = i + offset
                if (audioPid.id == currentAudio.id) {
                    if (newIndex < 0) {
                        newIndex = audioPids.size - 1
                    }
                    if (newIndex >= audioPids.size) {
                        newIndex = 0
                    }
                    val newAudio = audioPids[newIndex]
                    selectTrackForType(TrackType.AUDIO, newAudio.id, TrackSelectReason.USER)
                    return
                }
            }
        }
    }

    override fun setAudioLanguage(langId: String, langName: String?) {
    }

    override fun setEnableChromaKey(enable: Boolean) {
    }

    override fun setMuted(mute: Boolean) {
        Timber.tag("[player:base]")
        Timber.d("setMuted(%s). Not implemented!", mute)
    }

    override fun setPipMode(enterPipMode: Boolean) {
        setPipMode(enterPipMode, false)
    }

    /**
     * Acts only when the mode changes or force is set, and in fullscreen only the flag changes.
     * Otherwise entering fills the whole host view at the origin, and leaving restores the last
     * viewport.
     */
    open fun setPipMode(enterPipMode: Boolean, force: Boolean) {
        if (force || enterPipMode != pipMode) {
            pipMode = enterPipMode
            if (!isFullScreen) {
                if (enterPipMode) {
                    updateVideoSize(view.width, view.height, 0, 0)
                } else {
                    setViewport(viewport.width, viewport.height, viewport.x, viewport.y)
                }
            }
        }
    }

    /**
     * Same stepping as setAudioLangOffset, over the subtitle tracks.
     */
    override fun setSubtitleOffset(offset: Int) {
        val currentSubtitle = subtitlePID
        if (currentSubtitle != null) {
            val subtitlePids = subtitlePIDs
            for (i in subtitlePids.indices) {
                val subtitlePid = subtitlePids[i]
                var newIndex = i + offset
                if (subtitlePid.id == currentSubtitle.id) {
                    if (newIndex < 0) {
                        newIndex = subtitlePids.size - 1
                    }
                    if (newIndex >= subtitlePids.size) {
                        newIndex = 0
                    }
                    val newSubtitle = subtitlePids[newIndex]
                    selectTrackForType(TrackType.SUBTITLES, newSubtitle.id, TrackSelectReason.USER)
                    return
                }
            }
        }
    }

    override fun setSubtitlesLanguage(langId: String, langName: String?) {
    }

    /**
     * Rewrites the URL for the backend and stores it as new FileMetadataImpl; it returns false
     * only for an empty URL.
     */
    open fun setURL(url: String, addMulticast: Boolean, proxyUrl: String?): Boolean {
        if (url.isEmpty()) {
            Timber.d("Url is empty")
            return false
        }
        var updatedUrl: String? = null
        var scheme: String
        if (url.startsWith("/")) {
            updatedUrl = "file://" + url.replace("//", "/")
                .replace("/media/USB-pseudo-1", Environment.getExternalStorageDirectory().absolutePath)
        } else {
            val separatorIndex = url.indexOf("://")
            // The scheme is the text before "://", or empty when there is none.
            scheme = if (separatorIndex >= 0) url.substring(0, separatorIndex) else ""

            // Without the proxy, udp and rtp need the Wi-Fi multicast lock. It is taken only when
            // none is held, kept in MulticastLockHolder, and followed by a 500 ms sleep on the
            // caller's thread.
            if (!addMulticast && ("udp" == scheme || "rtp" == scheme)) {
                val context = getContext()
                val currentLock = MulticastLockHolder.lock
                if (currentLock == null || !currentLock.isHeld) {
                    val wifiManager = context.applicationContext.getSystemService("wifi") as WifiManager
                    val lock = wifiManager.createMulticastLock("StbEmu MultiCast Lock")
                    lock.setReferenceCounted(true)
                    lock.acquire()
                    MulticastLockHolder.lock = lock
                    try {
                        Thread.sleep(500L)
                    } catch (e: InterruptedException) {
                        Timber.e(e, "Cannot enable multi-cast")
                    }
                }
                if (url[url.indexOf("//") + 2] != '@') {
                    updatedUrl = url.replace("//", "//@")
                }
            } else {
                val proxyPrefix = (config as PlayerConfigImpl).proxyState?.multicastScheme() ?: ""
                if (proxyPrefix.isNotEmpty()) {
                    updatedUrl = url.replace("(udp|rtp)://".toRegex(), "$proxyPrefix://")
                }
                if ("udp" == scheme) {
                    updatedUrl = url.replace("udp://", "$proxyUrl/udp/")
                } else if ("rtp" == scheme) {
                    updatedUrl = url.replace("rtp://", "$proxyUrl/rtp/")
                }
            }
        }
        fileMetadata = FileMetadataImpl(updatedUrl ?: url)
        return true
    }

    /**
     * Leaves fullscreen, sizes the video to the rectangle in the 1920x1080 space and remembers it
     * for setPipMode.
     */
    override fun setViewport(width: Int, height: Int, x: Int, y: Int) {
        isFullScreen = false
        updateVideoSize(width, height, x, y)
        viewport = Viewport(x, y, width, height)
    }

    /**
     * Replaces the surface's layout with MATCH_PARENT on both axes, offset by the given margins,
     * so any size set by changeSurfaceSize is dropped.
     */
    override fun setWindowPosition(x: Int, y: Int) {
        val parent = FrameLayout.LayoutParams(-1, -1)
        parent.leftMargin = x
        parent.topMargin = y
        surfaceView.ifPresent { surface: SurfaceView ->
            surface.layoutParams = parent
        }
    }

    /**
     * Applies the margins and view size from playerState to the surface's parent. The casts need
     * that parent to be a FrameLayout with FrameLayout params.
     */
    override fun updateParentView() {
        val surface = surfaceView.orElse(null)
        if (surface != null) {
            val container = surface.parent as FrameLayout
            val parentParams = container.layoutParams as FrameLayout.LayoutParams
            val state = playerState as PlayerStateImpl
            parentParams.leftMargin = state.leftMargin
            parentParams.topMargin = state.topMargin
            parentParams.width = state.viewWidth
            parentParams.height = state.viewHeight
            container.layoutParams = parentParams
        }
    }

    /**
     * Reapplies the current picture-in-picture layout by forcing setPipMode.
     */
    override fun updatePosition() {
        setPipMode(pipMode, true)
    }

    /**
     * Works only in fullscreen, passing the stream size as the requested size; in fullscreen the
     * view box then takes the parent's size instead.
     */
    override fun updateVideoSize() {
        if (isFullScreen) {
            val state = playerState as PlayerStateImpl
            updateVideoSize(state.videoWidth, state.videoHeight, 0, 0)
        }
    }

    /**
     * Computes the view box for a rectangle in the 1920x1080 space, relative to the WebView with
     * id 1 and its parent. It then resizes the surface and, later on the main looper, the
     * surface's parent. A zero width or height, no WebView or no parent leave everything
     * unchanged.
     */
    override fun updateVideoSize(width: Int, height: Int, x: Int, y: Int) {
        if (width * height == 0) {
            Timber.d("Incorrect video size($width, $height)")
        } else {
            val webView = (webViewManager as WebViewManagerImpl).getWebView(1)
            if (webView != null) {
                val webViewParams = webView.layoutParams as FrameLayout.LayoutParams
                val parent = (webView as WebViewWrapper).parentView ?: run {
                    Timber.w("WebView parent not set")
                    return
                }

                val state = playerState as PlayerStateImpl
                val videoWidth = state.videoWidth
                val videoHeight = state.videoHeight
                // The swap keeps the stored stream width no less than its height, and a missing
                // dimension then takes the requested one.
                if (videoWidth < videoHeight) {
                    state.videoWidth = videoHeight
                    state.videoHeight = videoWidth
                }

                if (state.videoHeight <= 0) {
                    state.videoHeight = height
                }

                if (state.videoWidth <= 0) {
                    state.videoWidth = width
                }

                val parentWidth = parent.width
                val parentHeight = parent.height
                if (state.fullScreen) {
                    state.viewWidth = parent.width
                    state.viewHeight = parent.height
                    state.leftMargin = 0
                    state.topMargin = 0
                } else {
                    // Example: a 1280x720 parent gives scale min(720/1080, 1280/1920) = 0.667. A
                    // viewport at 100,50 sized 960x540 then becomes 640x360, placed 66 and 33
                    // pixels past the WebView's margins.
                    val scale = minOf(
                        (1.0 * parentHeight) / MAX_SCREEN_HEIGHT,
                        (1.0 * parentWidth) / MAX_SCREEN_WIDTH
                    )
                    state.topMargin = webViewParams.topMargin + (scale * y).toInt()
                    state.leftMargin = webViewParams.leftMargin + (scale * x).toInt()
                    state.viewWidth = (width * scale).toInt()
                    state.viewHeight = (height * scale).toInt()
                }

                changeSurfaceSize()
                // Posted so the parent's layout change runs on the main looper after this call
                // returns.
                handler.post { updateParentView() }
            }
        }
    }

    override fun videoHeight(): Int = (playerState as PlayerStateImpl).videoHeight

    override fun videoWidth(): Int = (playerState as PlayerStateImpl).videoWidth
}
