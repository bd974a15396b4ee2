package unnamed

import android.view.SurfaceHolder
import android.widget.Toast
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import java.util.function.Consumer

/** Posted on the player helper's handler; kind 2 shows the string resource message as a toast. */
class HelperTask(private val helper: DefaultMediaPlayerHelper, private val message: Int, private val kind: Int) : Runnable {
    override fun run() {
        Toast.makeText(helper.context, message, Toast.LENGTH_LONG).show()
    }
}

/** A Kotlin function as a java.util.function.Consumer. */
class ConsumerBridge<T>(private val block: (T) -> Unit, private val kind: Int) : Consumer<T> {
    override fun accept(value: T) = block(value)
}

/** Kind 2, run on release with the player's surface holder: takes the holder's surface off the engine. */
class SurfaceCleanup(private val player: ExoPlayer2, private val kind: Int) : (SurfaceHolder) -> Unit {
    override fun invoke(holder: SurfaceHolder) = player.detachSurface()
}
