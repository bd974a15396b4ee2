/*
 * Runs loadUriBlock on the main thread first, then calls handleUri with the URI on the caller's
 * dispatcher.
 */
package unnamed

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uriHandlingContinuation(
  runnable: UriHandler,
  uri: Uri,
) {
  withContext(Dispatchers.Main) {
    loadUriBlock(runnable)
  }
  
  runnable.handleUri(uri)
}
