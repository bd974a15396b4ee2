/*
 * Shows update settings whose values are read and written through a SettingsDataStore rather than
 * shared preferences. The summaries are refreshed after creation and after every change. The
 * refresh runs in a main-thread scope owned by the fragment, which onDestroy cancels.
 */
package com.telvovia.stbemu.prefs.fragments

import android.os.Bundle
import com.omnotv.app.omno.globe.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppComponentHolder
import unnamed.BasePreferenceFragment
import unnamed.SettingsDataStore
import unnamed.preferenceSummaryContinuation
import unnamed.updateSettingsFragmentContinuation

/** Update settings, each shown with its stored value as the summary. */
class UpdateSettingsFragment : BasePreferenceFragment() {
  lateinit var dataStore: SettingsDataStore
  private val scope = MainScope()

  override fun getPreferenceXml() = R.xml.update_settings_fragment

  override fun onCreatePreferences(key: String?, savedInstanceState: Bundle?) {
    dataStore = SettingsDataStore(AppComponentHolder.appComponent.remoteRepositoryProvider.get(), 1L)
    // Assigned before super.onCreatePreferences, so the store is in place for everything that call
    // sets up.
    preferenceManager.mPreferenceDataStore = dataStore
    super.onCreatePreferences(key, savedInstanceState)
    scope.launch { updateSettingsFragmentContinuation(this@UpdateSettingsFragment) }
  }

  override fun onPreferenceChanged(key: String) {
    scope.launch { updateSettingsFragmentContinuation(this@UpdateSettingsFragment) }
  }

  /** Reads the stored values off the main thread and shows each as its preference's summary. */
  suspend fun loadUpdateSettings() {
    // If there is no screen yet, there is nothing to show and the function returns quietly.
    val screen = preferenceManager.preferenceScreen ?: return
    for (i in 0 until screen.preferenceCount) {
      val preference = screen.getPreference(i)
      val value = withContext(Dispatchers.IO) { dataStore.getString(preference.key, null) }
      // A missing value shows an empty summary.
      preferenceSummaryContinuation(preference, value ?: "")
    }
  }

  override fun onDestroy() {
    // Cancelling first stops any refresh still reading values for this fragment.
    scope.cancel()
    super.onDestroy()
  }
}
