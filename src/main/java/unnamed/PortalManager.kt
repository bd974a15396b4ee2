/*
 * Decides when the portal page is loaded into the main screen's web view. load cancels any running
 * PortalLoadCoroutine and launches a new one on the activity's lifecycleScope. job records that a
 * load has begun, and opened records that the first openPortal call was swallowed. Setting
 * activityCallback clears both, so each new main screen follows the same order: its first
 * openPortal is ignored, startPortal or startOrResume starts the load, and later openPortal calls
 * reload.
 */
package unnamed

import androidx.lifecycle.lifecycleScope
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Opens the current profile's portal in the main screen's web view (PortalLoadCoroutine). */
class PortalManager {
    /** The main screen; a new one starts with no portal loaded. */
    var activityCallback: ActivityCallback? = null
        set(value) {
            field = value
            job = null
            opened = false
        }
    private var job: Job? = null
    private var opened = false
    /**
     * Throws if activityCallback is null or not a MainActivity, so every method here needs the
     * main screen set first.
     */
    private val activity get() = activityCallback as MainActivity

    /** The current profile's portal address, null before a profile is loaded. */
    fun loadPortalUrl(): String? = activity.getConfig().profile?.portalUrl

    /**
     * Loads the portal again (action=init, the side menu). The first call for a new main screen
     * (from its onCreate) leaves the load to the start (startPortal/startOrResume).
     */
    fun openPortal(url: String?) {
        Timber.d("Opening portal %s", url)
        if (!opened) {
            opened = true
            return
        }
        load()
    }

    /** Starts loading the portal unless that has begun. */
    fun startPortal() {
        // Once a load has begun, repeated calls do nothing; only openPortal or a new main screen
        // starts another.
        if (job == null) load()
    }

    /** Starts the portal, or resumes its web views when it is loaded. */
    fun startOrResume() {
        if (job == null) startPortal() else activity.getWebViewManager().getWebViews().forEach { it.onResume() }
    }

    /** Start-up work off the main thread: the volume is restored. */
    suspend fun prepare() {
        VolumeRestoreCoroutine(activity)()
    }

    /** Pauses what the current player plays. */
    suspend fun pauseProgram() {
        // Does nothing when no player is current.
        withContext(Dispatchers.Main) { activity.getCurrentPlayer()?.pause() }
    }

    private fun load() {
        job?.cancel()
        // The local keeps the coroutine on the screen it was launched for, even if
        // activityCallback is replaced meanwhile.
        val activity = activity
        job = activity.lifecycleScope.launch { PortalLoadCoroutine(activity, true)(this) }
    }
}
