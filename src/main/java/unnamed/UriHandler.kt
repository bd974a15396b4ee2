/*
 * Splits opening a URI into two steps; loadUriBlock runs the loading step at once, on the calling
 * thread.
 */
package unnamed

import android.net.Uri

/** Opens a URI: run() is its part on the main thread (loading), handleUri the rest. */
interface UriHandler : Runnable {
    fun handleUri(uri: Uri)
}

/** Runs a handler's loading part. */
fun loadUriBlock(block: Runnable) = block.run()
