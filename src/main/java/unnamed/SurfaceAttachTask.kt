/*
 * Passes the engine's surface, if one is present, to a wrapped callback built from the engine.
 */
package unnamed

class SurfaceAttachTask(
    private val mediaPlayerEngine: AndroidMediaPlayerEngine
) {

    fun run() {
        mediaPlayerEngine.surface.ifPresent(
            ConsumerWrapper(
                SurfaceCallback(mediaPlayerEngine, 9),
                8
            )
        )
    }
}
