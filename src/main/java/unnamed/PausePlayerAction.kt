/*
 * Pauses a playing engine's media player; returns Unit if paused, null if not.
 */
package unnamed

suspend fun pausePlayerAction(engine: AndroidMediaPlayerEngine): Any? {
    engine.mediaPlayer?.let { mediaPlayer ->
        mediaPlayer.takeIf { engine.isPlaying }?.let {
            it.pause()
            return Unit
        }
    }
    return null
}
