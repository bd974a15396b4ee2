/*
 * Builds the suspend blocks the portal loader runs through withContext. Two blocks prepare or
 * reload the profile state, one shows a dialog for a portal address that cannot be used, and one
 * loads the portal page. The dialog's button goes through ProfileCallback to the profile wizard.
 */
package unnamed

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

// The blocks PortalLoadCoroutine runs with withContext (its compiled suspend lambdas).

/** Makes the default profile on the first start and a valid current profile (blocking: IO). */
fun ProfileStatePrepareBlock(state: ProfileState, continuation: Any?): suspend CoroutineScope.() -> Any? = { state.prepare() }

/** Loads the current profile (blocking: IO). */
fun ProfileStateReloadBlock(state: ProfileState, continuation: Any?): suspend CoroutineScope.() -> Any? = { state.reload() }

/** Shows that [profile]'s portal address cannot be loaded; the button runs [callback]. */
fun PortalErrorBlock(activity: MainActivity, profile: Profile, callback: ProfileCallback, continuation: Any?): suspend CoroutineScope.() -> Any? = {
    activity.getGuiManager().hideSplash()
    AlertDialog.Builder(activity)
        .setTitle(android.R.string.dialog_alert_title)
        .setMessage(activity.getString(com.omnotv.app.omno.globe.R.string.err_msg_web_invalid_url) + ": " + profile.portalUrl)
        .setPositiveButton(android.R.string.ok, callback)
        .show()
}

/** Loads [uri] into the portal's web view; the splash screen is reset. */
fun LoadPortalBlock(activity: MainActivity, profile: Profile, uri: Uri, continuation: Any?): suspend CoroutineScope.() -> Any? = {
    Timber.i("Loading portal of %s: %s", profile.name, uri)
    activity.getWebViewManager().loadPortal(uri.toString())
    activity.getGuiManager().hideSplash()
}

/** A profile's dialog button picked by [selector]: 2 opens the profile's wizard to correct it. */
class ProfileCallback(selector: Int, private val profile: Profile, private val activity: MainActivity) : DialogInterface.OnClickListener {
    /**
     * Every button index opens the wizard the same way; ProfileNavigator starts nothing when the
     * profile has no uid.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ProfileNavigator.openProfile(activity, profile.getUuid())
    }
}
