/*
 * Process-wide player helpers. These cover the multicast lock holder and native library loading
 * with errors turned into IOException. They also include a surface callback forwarding to the
 * player, a function-to-Consumer adapter, a single media session, and text for the framework
 * MediaPlayer's error codes.
 */
package unnamed

import android.content.Context
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.net.wifi.WifiManager
import android.view.Surface
import android.view.SurfaceHolder
import java.io.IOException
import java.util.function.Consumer

/** The multicast lock setURL takes for udp/rtp, kept for the whole process. */
object MulticastLockHolder {
    @JvmStatic
    var lock: WifiManager.MulticastLock? = null
}

/** Loads a player's native libraries; a library that cannot be loaded is reported as an IOException. */
object LibraryHelper {
    @JvmStatic
    fun loadLibraries(libraries: List<Any>, player: Player, context: Context) {
        for (library in libraries) {
            try {
                // loadLibrary takes the plain library name, without the "lib" prefix or ".so", so
                // each library's toString must be that name.
                System.loadLibrary(library.toString())
            } catch (e: UnsatisfiedLinkError) {
                // The link error is kept as the cause, and the message names the library, the
                // player class and the package.
                throw IOException("Cannot load $library for ${player.javaClass.simpleName} in ${context.packageName}", e)
            }
        }
    }
}

/**
 * The player's surface callback: a new surface is attached, a destroyed one detached and a size
 * change passed on. As a function (selector 9) it attaches the surface it is given.
 */
class SurfaceCallback(private val player: BasePlayer, selector: Int = 0) :
    SurfaceHolder.Callback, (Surface) -> Unit {
    override fun surfaceCreated(holder: SurfaceHolder) = player.attachSurface(holder.surface)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
        player.onSurfaceChanged(holder, format, width, height)

    override fun surfaceDestroyed(holder: SurfaceHolder) = player.detachSurface()

    override fun invoke(surface: Surface) = player.attachSurface(surface)
}

/** A function as a java.util.function.Consumer. */
class ConsumerWrapper<T>(private val block: (T) -> Unit, selector: Int) : Consumer<T> {
    override fun accept(t: T) = block(t)
}

/** The media session that lets the system see playback. */
interface MediaSessionListener {
    fun start()
    fun end()
}

class MediaSessionListenerImpl(private val context: Context) : MediaSessionListener {
    private var session: MediaSession? = null

    override fun start() {
        // A second start while a session exists does nothing, so only one session is active at a
        // time.
        if (session == null) session = MediaSession(context, "player").apply { isActive = true }
    }

    override fun end() {
        session?.release()
        // Cleared after release so the next start makes a fresh session.
        session = null
    }
}

/** A readable text for a player error code (the framework MediaPlayer's codes). */
fun errorMessage(@Suppress("UNUSED_PARAMETER") player: Any?, errorCode: Int): String? = when (errorCode) {
    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "Media server died"
    MediaPlayer.MEDIA_ERROR_IO -> "Network or file error"
    MediaPlayer.MEDIA_ERROR_MALFORMED -> "Malformed stream"
    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "Unsupported stream"
    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "Timed out"
    MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "Not valid for progressive playback"
    else -> "Unknown error ($errorCode)"
}
