package unnamed

import com.telvovia.stbemu.activities.MainActivity

suspend fun MainActivity.silentMainActivityContinuation(silent: Boolean) {
    // Nothing is done here; the flag is only captured.
}
