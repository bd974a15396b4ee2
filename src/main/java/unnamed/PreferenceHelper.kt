/*
 * Fills a settings fragment's repository and remote-control fields from the app component's
 * providers and points AppLocales at the application context.
 */
package unnamed

import com.telvovia.stbemu.prefs.fragments.CommonSettingsFragment

/** Gives the settings fragments their dependencies from the app component. */
object PreferenceHelper {
  @JvmStatic
  fun inject(fragment: CommonSettingsFragment) {
    val component = AppComponentHolder.appComponent
    fragment.repository = component.remoteRepositoryProvider.get()
    fragment.remoteControlManager = component.remoteControlManagerProvider.get()
    // requireActivity throws unless the fragment is attached, so inject must run after attachment.
    AppLocales.context = fragment.requireActivity().applicationContext
  }
}
