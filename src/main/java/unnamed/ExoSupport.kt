/*
 * Two small callbacks for the player code. HelperTask shows a string resource as a long toast in
 * the helper's context. SurfaceCleanup detaches the ExoPlayer2 engine's surface when it is given a
 * surface holder. ConsumerBridge is another name for ConsumerWrapper.
 */
package unnamed

import android.view.SurfaceHolder
import android.widget.Toast
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2

/** Posted on the player helper's handler; kind 2 shows the string resource message as a toast. */
class HelperTask(private val helper: DefaultMediaPlayerHelper, private val message: Int, kind: Int) : Runnable {
    override fun run() {
        Toast.makeText(helper.context, message, Toast.LENGTH_LONG).show()
    }
}

typealias ConsumerBridge<T> = ConsumerWrapper<T>

/** Kind 2, run on release with the player's surface holder: takes the holder's surface off the engine. */
class SurfaceCleanup(private val player: ExoPlayer2, kind: Int) : (SurfaceHolder) -> Unit {
    // The holder itself is not read; detaching goes through the player.
    override fun invoke(holder: SurfaceHolder) = player.detachSurface()
}
