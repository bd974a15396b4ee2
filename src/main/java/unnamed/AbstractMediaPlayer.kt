/*
 * Adds to BasePlayer the hooks that its media players share. It provides a list of required native
 * libraries, which also serves as the stream list, and reports events through updateState. It also
 * keeps the screen awake between start and release.
 */
package unnamed

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * ExoPlayer2's base: a BasePlayer that names its native libraries requiredLibraries, its state
 * changes notifyEvent and its track store trackMetadata.
 */
abstract class AbstractMediaPlayer(
    val parentView: View,
    helper: MediaPlayerHelper,
    options: PlayerOptions,
    coroutineScope: CoroutineScope,
) : BasePlayer(parentView, helper, options, coroutineScope) {

    val trackMetadata: TrackMetadata get() = trackHolder

    /** The HTTP user agent the player's data sources send. */
    val userAgent: String get() = ffmpegVersion

    /** The context the player lives in: the activity that holds the video container. */
    fun activity(): Context = getContext()

    open fun requiredLibraries(): List<String> = emptyList()

    /**
     * With the default, an empty list of libraries gives an empty stream list.
     */
    override fun createStreamList(): List<Any> = requiredLibraries()

    open fun updateVideoSettings() {}

    fun notifyEvent(event: PlayerEvent) = updateState(event)

    /** The screen stays on while a stream plays. */
    open fun beforeStart() {
        // Posted through the handler, so the view is changed on that thread, and a start followed
        // by a release leaves the screen-on flag off.
        handler.post { parentView.keepScreenOn = true }
    }

    open fun beforeRelease() {
        handler.post { parentView.keepScreenOn = false }
    }

    companion object {
        @JvmStatic
        fun debugLog(tag: String, vararg args: Any?) = BasePlayer.debugLog(tag, *args)
    }
}
