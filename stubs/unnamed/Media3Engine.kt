// Stand-in for media3's ExoPlayerImpl and its parts (builder, playback info, timeline, listener sets,
// analytics collector, playback thread, renderers, video frame target, audio capabilities receiver,
// logging): PlayerEngine plays nothing. prepare() opens the source's URI on the playback thread (an HLS
// playlist is read for its tracks: EXT-X-STREAM-INF variants, EXT-X-MEDIA audio and subtitles, EXTINF
// durations), then reports buffering, tracks, ready, the first frame, the position from the clock, ended
// at the duration, and load failures as player errors.
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import java.io.FileNotFoundException
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PlayerBuilder(context: Context, renderersFactory: ComponentFactory) {
    var built = false
    var trackSelectorSupplier: ValueSupplier? = null
    var loadControlSupplier: ValueSupplier? = null
    var bandwidthSupplier: ValueSupplier? = null
}

class BufferControl

class AudioCapabilitiesWatcher(activity: Activity, listener: AudioCapabilitiesListener, attributes: AudioAttributesInfo, device: Any?) {
    /**
     * Registers no receiver and returns no capabilities; media3's receiver follows audio output
     * changes and returns the current capabilities.
     */
    fun register() {}
    fun unregister() {}
}

object LogHelper { fun info(tag: String, message: String) = Log.i(tag, message) }

/**
 * A fixed list; media3 builds it from the modules that register themselves.
 */
object ModuleRegistry { val registeredModules = "media3.common, media3.exoplayer" }

/** Audio focus, wake and wifi locks: nothing to hold here. */
class EngineLock {
    fun setStayAwake(stayAwake: Boolean) {}
    fun release() {}
}

class ListenerSet<T>(val handler: Handler) {
    private val items = CopyOnWriteArraySet<T>()
    fun add(listener: T) = items.add(listener)
    fun forEach(event: (T) -> Unit) = items.forEach(event)
    /**
     * Ignores eventId and the handler, calling each listener at once; media3's ListenerSet queues
     * the event and delivers it on its looper.
     */
    fun sendEvent(eventId: Int, event: (T) -> Unit) = forEach(event)
    fun release() = items.clear()
}

class AnalyticsCollector(val handler: Handler) { val listeners = ListenerSet<AnalyticsEventListener>(handler) }

/** Run on the analytics handler when the player is released (kind 11): drops the analytics listeners. */
class TaggedRunnable(private val collector: AnalyticsCollector, kind: Int) : Runnable {
    override fun run() = collector.listeners.release()
}

/** Kind 15: the player error sent when the playback thread did not release in time. */
class EventInvoker(kind: Int) : (PlayerListener) -> Unit {
    override fun invoke(listener: PlayerListener) =
        listener.onPlayerError(PlaybackError("Player release timed out.", 1003))
}

class ReleaseCondition(clock: Any?) {
    private val latch = CountDownLatch(1)
    fun open() = latch.countDown()
    fun blockWithTimeout(timeoutMs: Long) = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
}

/** The playback thread: loads sources; message 7 releases it. */
class PlaybackThread {
    var released = false
    val clock: Any? = null
    val releaseTimeoutMs = 500L
    val playbackLooper: Looper = HandlerThread("ExoPlayer:Playback").apply { start() }.looper
    val handler = Handler(playbackLooper) { m ->
        if (m.what == 7) {
            (m.obj as ReleaseCondition).open()
            playbackLooper.quitSafely()
        }
        true
    }
}

class WindowInfo { var durationUs = C.TIME_UNSET }

class PeriodInfo {
    val positionInWindowUs = 0L
    fun getAdGroupTimeUs(adGroupIndex: Int) = 0L
}

/** One window and one period, or none. */
class MediaTimeline(val windows: Int, val durationUs: Long) {
    fun isEmpty() = windows == 0
    fun periodCount() = windows
    fun windowCount() = windows
    fun getWindow(index: Int, window: WindowInfo) = window.also { it.durationUs = durationUs }
    fun fillWindow(index: Int, window: WindowInfo, offsetUs: Long) = getWindow(index, window)
    fun getPeriod(index: Int, period: PeriodInfo, withIds: Boolean) = period
    fun getPeriodByUid(uid: Any?, period: PeriodInfo) = period

    companion object { val EMPTY = MediaTimeline(0, C.TIME_UNSET) }
}

data class EngineState(
    val timeline: MediaTimeline = MediaTimeline.EMPTY,
    val periodId: PeriodId = PeriodId(),
    val loadingPeriodId: PeriodId = PeriodId(),
    val playbackState: Int = 1,
    val playWhenReady: Boolean = false,
    val suppressionReason: Int = 0,
    val sleepingForOffload: Boolean = false,
    val positionUs: Long = 0,
    var bufferedPositionUs: Long = 0,
    var totalBufferedDurationUs: Long = 0,
) {
    fun withoutSleep() = copy(sleepingForOffload = false)
    fun withLoadingPeriod(id: PeriodId) = copy(loadingPeriodId = id)
}

data class Renderer(val trackType: Int)

class TrackGroupCounter

class CodecHolder

/** The video renderer's frame target: FrameRenderedListener hands it each rendered frame. */
class RenderTarget(private val engine: PlayerEngine) {
    @JvmField
    val handler = Handler(Looper.getMainLooper()) { m ->
        onRendered((m.arg1.toLong() shl 32) or (m.arg2.toLong() and 0xFFFFFFFFL))
        true
    }

    fun onRendered(presentationTimeUs: Long) = engine.onFrameRendered(presentationTimeUs)
}

class PlayerEngine(builder: PlayerBuilder) : ExoPlayer, PlayerApi {
    private val main = Handler(Looper.getMainLooper())
    private val selector = builder.trackSelectorSupplier?.value as MediaTrackSelector
    val bandwidthMeter = builder.bandwidthSupplier?.value
    val listeners = ListenerSet<PlayerListener>(main)
    val eventHandler get() = listeners
    val analytics = AnalyticsCollector(main)
    val internal = PlaybackThread()
    val audioFocus = EngineLock()
    val wakeLock = EngineLock()
    val wifiLock = EngineLock()
    val renderers = listOf(Renderer(C.TRACK_TYPE_VIDEO), Renderer(C.TRACK_TYPE_AUDIO), Renderer(C.TRACK_TYPE_TEXT))
    val scratchWindow = WindowInfo()
    val scratchPeriod = PeriodInfo()
    var state = EngineState()
    var ownedSurface: Surface? = null
    var videoFormat: Format? = null
        private set
    var currentTracks = TrackList(emptyList())
        private set
    private var groups = emptyList<MediaTrackGroup>()
    private var source: PlayableSource? = null
    private var surface: Surface? = null
    private var frameRendered = false
    private var generation = 0
    private var positionMs = 0L
    private var since = 0L
    private val renderTarget = RenderTarget(this)
    private val ended = Runnable { setState(4) }

    var volume = 1f
        set(value) {
            // Neither clamped nor compared: media3 constrains the volume to 0..1 and notifies only
            // when it changes.
            field = value
            listeners.forEach { it.onVolumeChanged(value) }
        }

    init {
        selector.onChange = { main.post { if (groups.isNotEmpty()) select() } }
        (bandwidthMeter as BandwidthEstimator).eventDispatcher.listeners.add(ListenerHolder(analytics))
    }

    /** Changing it while ready announces the ready state again, so a pause or resume is heard. */
    override var playWhenReady: Boolean
        get() = state.playWhenReady
        set(value) {
            if (value == state.playWhenReady) return
            mark()
            state = state.copy(playWhenReady = value)
            // No onIsPlayingChanged is sent, which media3 reports whenever this flips whether the
            // player is playing.
            if (state.playbackState == 3) notifyState()
            listeners.forEach { it.onPlayWhenReadyChanged(value, 1) }
            scheduleEnd()
            maybeRender()
        }

    fun play() { playWhenReady = true }

    fun pause() { playWhenReady = false }

    override fun setMediaSource(source: PlayableSource, resetPosition: Boolean) {
        this.source = source
        if (resetPosition) seekToItem(0, 0)
    }

    override fun prepare() {
        // Without a source nothing changes; media3's prepare() on an empty playlist moves to the
        // ended state.
        val src = source ?: return
        // Every call reloads, whatever the state; media3's prepare() does nothing outside the idle
        // state.
        val gen = ++generation
        frameRendered = false
        setState(2)
        internal.handler.post {
            val result: Any = try { load(src) } catch (e: IOException) { e }
            main.post { if (gen == generation) loaded(result) }
        }
    }

    fun stop() {
        generation++
        main.removeCallbacks(ended)
        groups = emptyList()
        frameRendered = false
        setState(1)
    }

    fun seekToItem(index: Int, positionMs: Long) {
        // The index is ignored; only one item exists here.
        this.positionMs = if (positionMs == C.TIME_UNSET) 0 else positionMs
        since = SystemClock.uptimeMillis()
        listeners.forEach {
            it.onPositionDiscontinuity(PositionDetails(), PositionDetails(), 1)
            it.onEvents(this, PlayerEvents(11))
        }
        // Goes straight to ready; media3 takes a seek out of the ended state through buffering.
        if (state.playbackState == 4) setState(3)
        scheduleEnd()
    }

    fun currentItemIndex() = 0

    fun isInAd() = false

    /**
     * Checks nothing; media3 rejects or warns about calls off the application thread.
     */
    fun verifyThread() {}

    fun durationMs() = MediaUtil.usToMs(state.timeline.durationUs)

    fun currentPositionMs(): Long {
        val p = if (isPlayingNow()) positionMs + SystemClock.uptimeMillis() - since else positionMs
        val d = durationMs()
        return if (d != C.TIME_UNSET && p > d) d else p
    }

    val maskedPositionMs get() = currentPositionMs()

    fun setVideoSurface(surface: Surface?) {
        this.surface = surface
        maybeRender()
    }

    fun clearVideoSurface() {
        surface = null
        frameRendered = false
    }

    fun onFrameRendered(presentationTimeUs: Long) {
        val output = surface ?: return
        listeners.forEach { (it as? VideoEventListener)?.onRenderedFirstFrame(output, presentationTimeUs / 1000) }
    }

    private fun isPlayingNow() = state.playbackState == 3 && state.playWhenReady

    private fun mark() {
        positionMs = currentPositionMs()
        since = SystemClock.uptimeMillis()
    }

    private fun setState(playbackState: Int) {
        mark()
        state = state.copy(playbackState = playbackState, positionUs = positionMs * 1000)
        notifyState()
    }

    private fun notifyState() = listeners.forEach {
        it.onPlaybackStateChanged(state.playbackState)
        it.onEvents(this, PlayerEvents(4))
    }

    private fun scheduleEnd() {
        main.removeCallbacks(ended)
        val d = durationMs()
        if (d != C.TIME_UNSET && isPlayingNow()) main.postDelayed(ended, maxOf(0L, d - currentPositionMs()))
    }

    private fun maybeRender() {
        if (surface == null || frameRendered || !isPlayingNow()) return
        frameRendered = true
        FrameRenderedListener(CodecHolder(), renderTarget, 0)
            .onFrameRendered(null, currentPositionMs() * 1000, System.nanoTime())
    }

    /** On the playback thread: the track groups and the duration in µs, from what the URI holds. */
    private fun load(src: PlayableSource): Pair<List<MediaTrackGroup>, Long> {
        val parts = if (src is MergedSource) src.sources.toList() else listOf(src)
        val primary = parts[0] as BasePlayableSource
        val uri = primary.mediaItem.location.uri
        val factory = primary.factory as? MediaDataSourceFactory
        val loaded = when {
            // RTSP: the server must take the connection (554 when the URI names no port).
            factory == null -> Socket(uri.host, if (uri.port > 0) uri.port else 554).close().let { null }
            primary is HlsSource -> factory.open(uri)?.use { HlsPlaylist.parse(it.reader().readText()) }
            else -> factory.open(uri)?.use { null }
        } ?: Pair(emptyList<MediaTrackGroup>(), C.TIME_UNSET)
        val sideLoaded = parts.filterIsInstance<SingleSampleSource>().mapIndexed { i, s ->
            val c = s.config
            MediaTrackGroup("external:$i", C.TRACK_TYPE_TEXT, listOf(
                Format(c.uri?.lastPathSegment, c.language, c.mimeType, c.selectionFlags)
            ))
        }
        return Pair(loaded.first + sideLoaded, loaded.second)
    }

    private fun loaded(result: Any) {
        if (result is IOException) {
            setState(1)
            val error = PlaybackError(result.message, if (result is FileNotFoundException) 2005 else 2001)
            // Only onPlayerError is sent; media3 also sends onPlayerErrorChanged.
            listeners.forEach { it.onPlayerError(error) }
            return
        }
        @Suppress("UNCHECKED_CAST")
        val loaded = result as Pair<List<MediaTrackGroup>, Long>
        val (groups, durationUs) = loaded
        this.groups = groups
        // The whole duration counts as buffered at once (0 when it is unknown, since TIME_UNSET is
        // negative); media3 raises it as media loads.
        state = state.copy(timeline = MediaTimeline(1, durationUs), bufferedPositionUs = maxOf(0L, durationUs))
        listeners.forEach { it.onTimelineChanged(state.timeline, 1) }
        selector.mappedInfo = MappedInfo(
            renderers.map { r -> TrackGroupArray(groups.filter { it.type == r.trackType }) }
        )
        select()
        setState(3)
        scheduleEnd()
        maybeRender()
    }

    /**
     * Selects per group: the default video and audio track (flag 1, else the first), a default or forced
     * subtitle (flags 1|2); then the selector's renderer overrides and track overrides. Publishes the tracks.
     */
    private fun select() {
        val params = synchronized(selector.lock) { selector.params }
        currentTracks = TrackList(groups.map { g ->
            val flagged = g.formats.indexOfFirst { f -> f.selectionFlags and (if (g.type == 3) 3 else 1) != 0 }
            var chosen = if (flagged >= 0) listOf(flagged) else if (g.type == 3) emptyList() else listOf(0)
            renderers.forEachIndexed { i, r ->
                if (r.trackType == g.type) params.rendererOverrides[i]?.forEach { (array, choice) ->
                    if (array.groups.contains(g)) {
                        if (choice == null) chosen = emptyList()
                        else if (array.groups.getOrNull(choice.groupIndex) === g) chosen = choice.tracks.toList()
                    }
                }
            }
            params.overrides[g]?.let { chosen = it.trackIndices }
            // Every track gets the same support level whatever its format; media3 asks the
            // renderers about each format.
            TrackGroupInfo(g, IntArray(g.length) { 4 }, BooleanArray(g.length) { it in chosen })
        })
        val tracks = currentTracks
        listeners.forEach { it.onTracksChanged(tracks) }
        analytics.listeners.forEach { it.onTracksChanged(AnalyticsEventTime(), tracks) }
        val video = tracks.groups.firstOrNull { it.mediaTrackGroup.type == 2 && it.selected.any { s -> s } }
            ?.let { it.mediaTrackGroup.formats[it.selected.indexOf(true)] }
        if (video != videoFormat) {
            videoFormat = video
            // The size comes from the selected format; media3 reports it once decoded video
            // appears.
            if (video != null && video.width > 0) {
                listeners.forEach { it.onVideoSizeChanged(VideoDimensions(video.width, video.height)) }
            }
        }
    }

    companion object {
        fun withPlaybackState(state: EngineState, playbackState: Int) = state.copy(playbackState = playbackState)
    }
}
