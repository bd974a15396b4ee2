/*
 * Owns the one remote-control session. start cancels the running session, reads the settings and,
 * if enabled, launches a coroutine. That coroutine waits for the old session to end, syncs the key
 * bindings into mapping, then runs the UDP listener. Keys the listener produces are replayed on
 * the main thread into the active web view. server and session refer to the latest start, while
 * mapping is shared by every server.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Runs the remote-control server: [start] reads rc_enabled, rc_device_name and rc_password, syncs
 * every remote's bindings from the stored key mappings and listens on UDP port 9999; received keys
 * go to the portal's active web view.
 */
class RemoteControlManager(@JvmField val remoteControlRepository: RemoteRepository) {
  @JvmField var server: RemoteControlServer? = null
  /** The running sync and listener, cancelled when the main screen pauses. */
  @JvmField var session: Job? = null
  @JvmField val mapping = RemoteMapping()
  /**
   * SupervisorJob keeps a failed session from cancelling the scope, so later starts can still
   * launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Gives each new server a distinct id, 1 for the first.
   */
  private var nextId = 0

  fun start(context: Context) {
    val previous = session
    previous?.cancel(null)
    val settings = SettingsDataStore(remoteControlRepository, 1L)
    if (!settings.getBoolean("rc_enabled", true)) {
      server = null
      // session stays the cancelled job, so the next start waits until it has freed the port.
      return
    }
    val server = RemoteControlServer(
      ++nextId, null,
      settings.getString("rc_device_name", null)?.takeIf { it.isNotEmpty() } ?: Build.MODEL,
      settings.getString("rc_password", null) ?: "",
      mapping,
    )
    this.server = server
    val job = scope.launch {
      // The previous listener must have closed its socket before this one binds the port.
      previous?.cancelAndJoin()
      // The sync completes before the listener starts, so the first key received is resolved
      // against the synced bindings.
      RemoteControlSyncCoroutine(this@RemoteControlManager)(this)
      RemoteControlListenerCoroutine(context.applicationContext, ::sendToPortal, server)(this)
    }
    server.job = job
    session = job
  }

  /** Presses and releases the action's key on the portal's active web view (on the main thread). */
  private fun sendToPortal(action: KeyAction) {
    // The listener runs in scope on the IO dispatcher, but web views are used on the main thread;
    // a missing active web view drops the key.
    Handler(Looper.getMainLooper()).post {
      val webView = (AppComponentHolder.appComponent.webViewManagerProvider.get() as WebViewManagerImpl)
        .getActiveWebView() ?: return@post
      webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, action.keyCode))
      webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, action.keyCode))
    }
  }
}
