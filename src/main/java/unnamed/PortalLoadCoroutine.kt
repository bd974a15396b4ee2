/*
 * Loads the configured portal address into the main activity. It prepares the profile state on the
 * IO dispatcher and forces sensor landscape. It stops there when the intent asks to skip
 * reloading; otherwise it reloads the state on IO, then normalises and checks the address. A
 * malformed authority shows an error block on the main dispatcher. A file address without
 * permission subscribes to activity events and returns. Any other address goes to the load block
 * on the main dispatcher.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.net.Uri
import com.telvovia.stbemu.activities.MainActivity
import com.omnotv.app.omno.globe.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Optional
import timber.log.Timber

class PortalLoadCoroutine(
    private val activity: MainActivity,
    private val checkServer: Boolean
) {

    suspend operator fun invoke(scope: CoroutineScope) {

        // The activity's config must be a ProfileState; any other type throws ClassCastException
        // before any work starts.
        val profileState = activity.config as ProfileState

        // The blocks below are compiled suspend lambdas; the casts let withContext run them
        withContext(
            Dispatchers.IO,
            ProfileStatePrepareBlock(profileState, null) as (suspend CoroutineScope.() -> Any?)
        )

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Only the exact string "1" skips; a missing extra gives null, which is not equal, so
        // loading continues.
        if ("1" == activity.intent.getStringExtra("skip_reload")) {
            return
        }

        withContext(
            Dispatchers.IO,
            ProfileStateReloadBlock(activity.config as ProfileState, null) as (suspend CoroutineScope.() -> Any?)
        )

        val paramsProfile = (activity.config as ProfileState).profile as Profile
        var portalUrl = paramsProfile.portalUrl
        // Trimming drops every character at or below a space, so newlines and control characters
        // at both ends go too.
        portalUrl = portalUrl.trim { it <= ' ' }

        if (portalUrl.startsWith("/")) {
            portalUrl = "file://$portalUrl"
        }

        val uri = try {
            // A web view loads any address whose authority (host, port) is well formed.
            Uri.parse(portalUrl).also { u -> u.encodedAuthority?.takeIf { it.isNotEmpty() }?.let { java.net.URI.create("//$it") } }
        } catch (e: IllegalArgumentException) {
            Timber.i("Cannot load portal: %s", e.message)
            val callback = ProfileCallback(2, paramsProfile, activity)

            withContext(
                Dispatchers.Main,
                PortalErrorBlock(activity, paramsProfile, callback, null) as (suspend CoroutineScope.() -> Any?)
            )
            return
        }
        val scheme = Optional.ofNullable<Uri>(uri)
            .map { it.scheme }
        // An address without a scheme leaves the Optional empty and is loaded like a remote one.
        if (scheme.isPresent && "file" == scheme.get()) {
            if (!PermissionHelper.checkPermission(
                    2,
                    activity, R.string.permission_to_load_local_portal_required
            )) {
                // Wait for the permission result on the UI scheduler instead of loading now
                val disposables = activity.disposables
                val observer = CallbackObserver(
                    ActivityCallback(activity, 0),
                    CallbackDefaults.ON_ERROR,
                    CallbackLambda(6)
                )
                StreamWrapper(StreamWrapper(activity.events, 0), 1)
                    .observeOn(AppSchedulers.ui())
                    .subscribe(observer)
                // Adding the observer to the activity's disposables ties the subscription to it,
                // and the return skips loading on this run.
                disposables.add(observer)
                return
            }
        }

        // Fails with UninitializedPropertyAccessException if the repository was never injected
        activity.profileRepositoryLazy

        withContext(
            Dispatchers.Main,
            LoadPortalBlock(activity, paramsProfile, uri, null) as (suspend CoroutineScope.() -> Any?)
        )
    }
}
