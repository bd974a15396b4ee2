/*
 * Turns display-related system broadcasts into a single true/false StateFlow that collectors can
 * watch. The HdmiMonitor keeps the last value it is handed and logs every change.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

/**
 * Receives the HDMI plug, screen and dream broadcasts; [state] is true while a display is
 * connected and awake.
 */
class HdmiController : BroadcastReceiver() {
    /**
     * Starts as true, so a display counts as active until a broadcast says otherwise.
     */
    val state = MutableStateFlow(true)

    override fun onReceive(context: Context, intent: Intent) {
        state.value = when (intent.action) {
            "android.intent.action.HDMI_PLUGGED" -> intent.getBooleanExtra("state", false)
            "android.intent.action.SCREEN_OFF", "android.intent.action.DREAMING_STARTED" -> false
            else -> true
        }
    }
}

typealias HdmiReceiver = HdmiController

/** Follows the HDMI controller's state (see hdmiControllerContinuation). */
class HdmiMonitor(val hdmiController: HdmiController) {
    /** The last display state seen. */
    @Volatile
    var displayActive = true
        private set

    fun onHdmiStateChanged(active: Boolean) {
        displayActive = active
        Timber.i("Display %s", if (active) "active" else "inactive")
    }
}
