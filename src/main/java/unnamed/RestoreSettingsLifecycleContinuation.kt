/*
 * Runs restoreSettingsBlock each time the activity reaches RESUMED and cancels it when the
 * activity drops below that state; suspends until the lifecycle is destroyed.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.telvovia.stbemu.activities.RestoreSettingsActivity

suspend fun restoreSettingsLifecycleContinuation(
  activity: RestoreSettingsActivity,
) {
  activity.repeatOnLifecycle(
    state = Lifecycle.State.RESUMED,
  ) {
    restoreSettingsBlock(
      activity = activity,
    )
  }
}
