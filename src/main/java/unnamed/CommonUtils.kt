/*
 * Small platform helpers: receiver registration across API levels, an empty set of known device
 * ids, and a cookie callback and a configuration receiver that only log what they get.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.webkit.ValueCallback
import timber.log.Timber

object CommonUtils {
    /** Registers [receiver] for system broadcasts, exported where the platform asks to say so. */
    @JvmStatic
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_EXPORTED exists from API 33 and lets broadcasts from outside the app reach the
        // receiver; older platforms take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}

/** Android ids of devices the app knows. */
object KnownDevices {
    /**
     * The set is empty, so no device id counts as known.
     */
    @JvmField
    val ids: Set<String> = emptySet()
}

/** Told when the session cookies are removed. */
class CookiesRemovedCallback : ValueCallback<Boolean> {
    /**
     * value says whether any session cookie was removed; it may be null.
     */
    override fun onReceiveValue(value: Boolean?) {
        Timber.d("Session cookies removed: %s", value)
    }
}

/** Receives configuration broadcasts. */
class ConfigurationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: android.content.Intent) {
        Timber.d("Configuration broadcast: %s", intent.action)
    }
}

/** Handed to the side menu and the toolbar menu; guards nothing yet. */
class PasswordUtils
