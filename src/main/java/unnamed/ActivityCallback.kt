/*
 * Builds a callback for MainActivity that reloads the portal in the activity's lifecycleScope once
 * a permission is granted.
 */
package unnamed

import androidx.lifecycle.lifecycleScope
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.launch

/** Marks the activity the portal manager works for (MainActivity). */
interface ActivityCallback

/**
 * The callback picked by [selector] for [activity]: 0 takes the result of the local portal's
 * storage permission request and loads the portal again once it is granted.
 */
fun ActivityCallback(activity: MainActivity, selector: Int): (Any?) -> Unit = { result ->
    if ((result as PermissionResult).granted) {
        // A denied request does nothing, and the reload is cancelled if the activity is destroyed.
        activity.lifecycleScope.launch { PortalLoadCoroutine(activity, false)(this) }
    }
}
