/*
 * Calls the fragment's loadUpdateSettings from a suspending context and does nothing else.
 */
package unnamed

import com.telvovia.stbemu.prefs.fragments.UpdateSettingsFragment

suspend fun updateSettingsFragmentContinuation(
  fragment: UpdateSettingsFragment,
) {
  fragment.loadUpdateSettings()
}
