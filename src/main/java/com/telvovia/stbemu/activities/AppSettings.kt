/*
 * Hosts the settings screens in one PreferenceActivity. onBuildHeaders supplies the list of
 * screens, and each header names the fragment the framework creates when that screen is picked.
 * The profile store is taken from the app component in onCreate and kept on the activity, where
 * ProfilesFragment reads it.
 */
package com.telvovia.stbemu.activities

import android.os.Bundle
import android.preference.PreferenceActivity
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.prefs.fragments.AboutFragment
import com.telvovia.stbemu.prefs.fragments.CommonSettingsFragment
import com.telvovia.stbemu.prefs.fragments.DebugFragment
import com.telvovia.stbemu.prefs.fragments.PlayerSettingsFragment
import com.telvovia.stbemu.prefs.fragments.ProfilesFragment
import com.telvovia.stbemu.prefs.fragments.UpdateSettingsFragment
import unnamed.AppComponentHolder
import unnamed.ProfileStore

/**
 * The settings host: the framework's PreferenceActivity, which itself honours the
 * ":android:show_fragment", ":android:show_fragment_title" and ":android:no_headers" extras;
 * without them it lists the settings screens.
 */
@Suppress("DEPRECATION")
class AppSettings : PreferenceActivity() {
  lateinit var profileRepository: ProfileStore

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate, because the superclass may already bring up a fragment there and
    // ProfilesFragment reads this field from its host.
    profileRepository = AppComponentHolder.appComponent.profileRepositoryProvider.get()
    super.onCreate(savedInstanceState)
  }

  override fun onBuildHeaders(target: MutableList<Header>) {
    // The order of this list is the order the headers are shown in, so adding a screen means
    // adding a pair here.
    for ((title, fragment) in listOf(
      R.string.settings_common to CommonSettingsFragment::class.java,
      R.string.settings_player to PlayerSettingsFragment::class.java,
      R.string.settings_profiles to ProfilesFragment::class.java,
      R.string.settings_update to UpdateSettingsFragment::class.java,
      R.string.settings_debug to DebugFragment::class.java,
      R.string.settings_about to AboutFragment::class.java,
    )) {
      target.add(Header().apply { titleRes = title; this.fragment = fragment.name })
    }
  }

  override fun isValidFragment(fragmentName: String) = true
}
