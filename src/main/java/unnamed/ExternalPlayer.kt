/*
 * A player that plays nothing itself: start() builds an ACTION_VIEW intent for the stream's URL
 * with a generic video type and has another app open it. It then reports the play start at once.
 * Every other Player member is a fixed neutral answer or does nothing, so code driving any player
 * can drive this one without special cases.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.view.Surface
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The "external" player: hands the stream's URL to another app (ACTION_VIEW) and plays nothing itself. */
class ExternalPlayer(
    parentView: View,
    helper: MediaPlayerHelper,
    options: PlayerArgs,
    coroutineScope: CoroutineScope,
) : BasePlayer(parentView, helper, options, coroutineScope) {

    /**
     * No streams are listed because nothing is decoded in this process.
     */
    override fun createStreamList(): List<Any> = emptyList()

    override suspend fun start() {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(videoUrl), "video/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when getContext() is not an activity. The
        // launch is switched to the main thread because start() is a suspend function that may
        // resume on any dispatcher.
        withContext(Dispatchers.Main) { getContext().startActivity(intent) }
        // Play start is reported as soon as the intent is sent; whether the other app manages to
        // play the stream is never seen here.
        updateState(PlayerEvent.EVENT_PLAY_START)
    }

    /**
     * From here on every getter gives a neutral value: not playing, zero length, position, buffer
     * and volume, and speed 1. The setters and lifecycle calls return at once.
     */
    override val isPlaying: Boolean get() = false
    override fun getDuration(): Long = 0L
    override fun getCurrentPosition(): Long = 0L
    override fun getBufferPercentage(): Int = 0
    override fun getSpeed(): Int = 1
    override fun setSpeed(speed: Int) {}
    override fun getVolume(): Float = 0f
    override fun setVolume(volume: Float) {}
    override fun getSubtitlesEncoding(): String = "utf-8"
    override fun setSubtitlesEncoding(encoding: String) {}
    override fun supportsNativeVolume(): Boolean = false
    override fun attachSurface(surface: Surface) {}
    override fun detachSurface() {}
    override fun seekTo(position: Long) {}
    override suspend fun pause() {}
    override suspend fun resume() {}
    override suspend fun release() {}
    override fun onDestroy() {}
}
