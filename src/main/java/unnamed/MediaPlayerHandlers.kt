/*
 * Listeners for the framework MediaPlayer that translate its callbacks into the engine's
 * PlayerEvent states. When the player is prepared, the engine is marked ready, the surface is
 * attached, playback starts, and playing is reported. On an error the engine is marked not ready
 * and an error is reported. Size changes go through applyVideoSize, which stores the size in the
 * player state and resizes the surface on the main thread.
 */
package unnamed

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope

// The framework MediaPlayer's listeners that AndroidMediaPlayerEngine.prepare() sets on each new player.

/** Prepared: the engine is ready, the surface is attached and playback starts. */
class PrepareHandler(scope: CoroutineScope, private val engine: AndroidMediaPlayerEngine) :
    MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // The ready flag is set before the surface task runs and before start, and playing is
        // reported only after start.
        engine.ready = true
        SurfaceAttachTask(engine).run()
        mp.start()
        engine.updateState(PlayerEvent.EVENT_PLAYING)
    }
}

/** The stream's size reaches the player state and the surface is resized. */
class SurfaceHandler(private val engine: AndroidMediaPlayerEngine) : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) = engine.applyVideoSize(width, height)
}

/** Playback completed. */
class DetachHandler(private val engine: AndroidMediaPlayerEngine) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        engine.updateState(PlayerEvent.EVENT_EOF)
        // EOF is reported first, then stopped, so listeners see the end of the stream before the
        // stop.
        engine.updateState(PlayerEvent.EVENT_STOPPED)
    }
}

/** An error: the engine is no longer ready; the error is handled here. */
class ReleaseHandler(private val engine: AndroidMediaPlayerEngine) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        engine.ready = false
        engine.updateState(PlayerEvent.EVENT_ERROR)
        // Returning true tells MediaPlayer the error is handled, so it does not also call the
        // completion listener and no EOF or stopped event follows.
        return true
    }
}

/** Buffering progress; nothing uses it. */
class VolumeHandler : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {}
}

/** A seek completed while playing: playing again. */
class SeekHandler(scope: CoroutineScope, private val engine: AndroidMediaPlayerEngine) :
    MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) {
        // A seek that finishes while paused reports nothing, so the paused state stays.
        if (mp.isPlaying) engine.updateState(PlayerEvent.EVENT_PLAYING)
    }
}

/** Buffering start and end, first frame. */
class StateHandler(scope: CoroutineScope, private val engine: AndroidMediaPlayerEngine) :
    MediaPlayer.OnInfoListener {
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> engine.updateState(PlayerEvent.EVENT_BUFFERING)
            MediaPlayer.MEDIA_INFO_BUFFERING_END, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ->
                engine.updateState(PlayerEvent.EVENT_PLAYING)
        }
        return false
    }
}

/** A track's name: its language, or "Track" when undetermined. */
fun MediaPlayer.TrackInfo.trackName(): String = language?.takeIf { it.isNotEmpty() && it != "und" } ?: "Track"

/**
 * Stores a stream's size as its video and display size and resizes the surface on the main thread,
 * in full screen to the screen's size.
 */
fun BasePlayer.applyVideoSize(width: Int, height: Int) {
    // The cast requires the player's state to be a PlayerStateImpl; any other kind throws
    // ClassCastException.
    val state = playerState as PlayerStateImpl
    state.videoWidth = width
    state.videoHeight = height
    state.displayWidth = width
    state.displayHeight = height
    // The display size equals the stream size until something else changes it. The resize is
    // posted to the main thread whatever thread reports the size, and full screen takes the
    // updateVideoSize path.
    Handler(Looper.getMainLooper()).post { if (isFullScreen) updateVideoSize() else changeSurfaceSize() }
}
