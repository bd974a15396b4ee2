/*
 * Sets each key screen's remoteControlDatasource from the app component's provider;
 * NewKeymapActivity calls this before super.onCreate.
 */
package unnamed

import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.keymap.NewKeymapActivity

/** Gives the key screens their dependencies from the app component. */
object ActivityInitializer {
  @JvmStatic
  fun inject(activity: KeymapActivity) {
    activity.remoteControlDatasource = AppComponentHolder.appComponent.remoteRepositoryProvider.get()
  }

  @JvmStatic
  fun inject(activity: NewKeymapActivity) {
    activity.remoteControlDatasource = AppComponentHolder.appComponent.remoteRepositoryProvider.get()
  }
}
