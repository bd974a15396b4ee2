/*
 * Wraps an Android MediaPlayer as a BasePlayer. start reads the stream URL from the metadata and
 * calls prepare, which releases any old player and builds a new one on the main thread with the
 * handler objects as its listeners; then it sets the data source and begins asynchronous
 * preparation. Track, duration, position and playing queries go through the ready flag and return
 * zero, empty or placeholder values when that flag is off or the player throws. Speed, volume,
 * buffering and subtitle encoding are fixed values whose setters do nothing.
 */
package unnamed

import android.media.MediaPlayer
import android.view.Surface
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import timber.log.Timber

class AndroidMediaPlayerEngine(
    parentView: View,
    helper: MediaPlayerHelper,
    playerConfiguration: PlayerConfiguration,
    coroutineScope: CoroutineScope
) : BasePlayer(
    parentView,
    helper,
    playerConfiguration,
    coroutineScope
) {

    /**
     * Gates every query on the player; prepare and stop set it back to false, and the rest of the
     * class reads it through isReady.
     */
    var ready: Boolean = false
    var mediaPlayer: MediaPlayer? = null

    val prepareHandler = PrepareHandler(coroutineScope, this)
    val surfaceHandler = SurfaceHandler(this)
    val detachHandler = DetachHandler(this)
    val releaseHandler = ReleaseHandler(this)
    val volumeHandler = VolumeHandler()
    val seekHandler = SeekHandler(coroutineScope, this)
    val stateHandler = StateHandler(coroutineScope, this)

    override val audioPIDs: List<AudioTrackInfo>
        get() = mediaPlayer?.takeIf { isReady() }?.let { player ->
            try {
                player.trackInfo
                    .filter { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
                    .mapIndexed { i, audioTrackInfo ->
                        AudioTrackInfo(
                            pid = i,
                            name = audioTrackInfo.trackName(),
                            languageNames = listOf(audioTrackInfo.language)
                        )
                    }
                    .toList()
            } catch (e: Exception) {
                // Any exception from reading the track list yields an empty list instead of
                // propagating.
                Timber.e(e, "Cannot get track list")
                emptyList()
            }
        } ?: emptyList()

    override fun getSubtitlesEncoding(): String = "utf-8"

    override fun setSubtitlesEncoding(encoding: String) {
    }

    override fun getBufferPercentage(): Int =
        100

    override fun getDuration(): Long =
        mediaPlayer?.takeIf { isReady() }?.duration?.toLong() ?: 0L

    /**
     * Returns 0 when there is no ready player, and also when the reported position is past a known
     * duration.
     */
    override fun getCurrentPosition(): Long {
            val player = mediaPlayer?.takeIf { isReady() } ?: return 0L
            val position = player.currentPosition.toLong()
            val duration = player.duration.toLong()
            // The lower bound of 1 skips the check when the duration is zero or negative; with
            // duration 60000 and position 61000 the method returns 0.
            if (1 <= duration && duration < position) {
                Timber.w("Got incorrect position: %d, should be less than %d", position, duration)
                Timber.w("    -> fixed to %d", 0L)
                return 0L
            }
            return position
        }

    override val audioPID: AudioTrackInfo
        get() {
            // Placeholder track returned when no ready player exists.
            val player = mediaPlayer?.takeIf { isReady() }
                ?: return AudioTrackInfo(
                    pid = 0,
                    name = "Track",
                    languageNames = listOf("", "")
                )
            return try {
                val trackInfo = player.trackInfo
                // getSelectedTrack gives an index into the full trackInfo array, or a negative
                // value when no track is selected, so it is range-checked below.
                val trackIndex = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                if (trackIndex >= 0 && trackIndex < trackInfo.size) {
                    val info: MediaPlayer.TrackInfo? = trackInfo[trackIndex]
                    if (info != null) {
                        return AudioTrackInfo(
                            pid = trackIndex,
                            name = info.trackName(),
                            languageNames = listOf(info.language)
                        )
                    }
                    Timber.w("Track is NULL")
                }
                // Reached when the index is out of range or the entry is null; an index of -1
                // gives the name "Track -1".
                AudioTrackInfo(
                    pid = trackIndex,
                    name = "Track $trackIndex",
                    languageNames = listOf("", "")
                )
            } catch (e: Exception) {
                Timber.w(
                    "Cannot get audio PID: %s",
                    e.message
                )
                AudioTrackInfo(
                    pid = 0,
                    name = "Track",
                    languageNames = listOf("", "")
                )
            }
        }

    override fun getSpeed(): Int = 1

    override fun setSpeed(value: Int) {
    }

    override fun getVolume(): Float = 0.0f

    override fun setVolume(newVolume: Float) {
    }

    override val isPlaying: Boolean
        get() = try {
            // MediaPlayer.isPlaying throws IllegalStateException in invalid states; that case
            // reports false.
            mediaPlayer?.takeIf { isReady() }?.isPlaying ?: false
        } catch (e: IllegalStateException) {
            Timber.e(
                e,
                "Cannot check if the player is playing anything"
            )
            false
        }

    override fun attachSurface(surface: Surface) {
        // Without a player the surface is dropped, so a surface attached before start is not
        // applied to the new player.
        val player = mediaPlayer ?: return
        try {
            player.setSurface(surface)
        } catch (e: IllegalArgumentException) {
            // The surface is not valid; ignored
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun createStreamList(): List<Any> =
        emptyList()

    override fun detachSurface() {
    }

    fun isReady(): Boolean =
        ready

    override fun onDestroy() {
    }

    suspend fun prepare() {
        // Cleared first so queries made while the old player is torn down return defaults.
        ready = false
        withContext(Dispatchers.IO) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
        withContext(Dispatchers.Main) {
            // The new player is built on Main after the old one is released on IO; each handler
            // receives one listener callback.
            mediaPlayer = MediaPlayer().apply {
                setOnPreparedListener(prepareHandler)
                setOnVideoSizeChangedListener(surfaceHandler)
                setOnCompletionListener(detachHandler)
                setOnErrorListener(releaseHandler)
                setOnBufferingUpdateListener(volumeHandler)
                setOnSeekCompleteListener(seekHandler)
                setOnInfoListener(stateHandler)
            }
        }
    }

    override fun seekTo(position: Long) {
        // The seek is posted without waiting, and the Long position is narrowed to Int.
        coroutineScope.launch(Dispatchers.Main) {
            mediaPlayer?.seekTo(position.toInt())
        }
    }

    override suspend fun pause() {
        // The paused state is reported before the pause action runs on Main.
        updateState(PlayerEvent.EVENT_PAUSED)
        withContext(Dispatchers.Main) {
            pausePlayerAction(this@AndroidMediaPlayerEngine)
        }
    }

    override suspend fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override suspend fun resume() {
        // An empty URL ends in the stopped state without touching the player.
        if (videoUrl.isEmpty()) {
            updateState(PlayerEvent.EVENT_STOPPED)
            return
        }
        withContext(Dispatchers.Main) {
            mediaPlayer?.start()
        }
        updateState(PlayerEvent.EVENT_PLAYING)
    }

    override suspend fun start() {
        val metadata = metadata() ?: return
        // The cast throws ClassCastException for any other metadata type, and that exception is
        // not caught here.
        val url = (metadata as StreamMetadata).url
        if (url.isEmpty()) {
            updateState(PlayerEvent.EVENT_STOPPED)
            return
        }
        try {
            prepare()
            val player = mediaPlayer ?: return
            player.setDataSource(url)
            coroutineScope.launch(Dispatchers.Main) {
                mediaPlayer?.setScreenOnWhilePlaying(true)
            }
            // Preparing is reported before prepareAsync; completion arrives through the prepared
            // listener set in prepare.
            updateState(PlayerEvent.EVENT_PREPARING)
            player.prepareAsync()
        } catch (e: IOException) {
            // The data source cannot be opened
            Timber.e(e)
            // Only an IOException moves to the error state; an IllegalStateException is logged and
            // leaves the state unchanged.
            updateState(PlayerEvent.EVENT_ERROR)
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }

    override suspend fun stop() {
        super.stop()
        val player = mediaPlayer
        if (player == null) {
            ready = false
            return
        }
        // The multicast lock is released and stop is called only while a ready player is playing.
        if (isReady() && isPlaying) {
            val lock = MulticastLockHolder.lock
            if (lock != null && lock.isHeld) {
                lock.release()
            }
            withContext(Dispatchers.IO) {
                player.stop()
            }
        }
        withContext(Dispatchers.IO) {
            // reset always runs so the player returns to its idle state.
            player.reset()
        }
        ready = false
    }

    override fun supportsNativeVolume(): Boolean =
        false
}
