/*
 * Keeps the app's chosen locales. From API 33 they are read and written through the platform
 * LocaleManager, found by a system-service lookup on the stored context. Below that, the requested
 * list is held here and applied as the process default.
 */
package unnamed

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import androidx.core.os.LocaleListCompat

/** The platform's per-app locales (API 33+); the manager is passed untyped. */
object LocaleManagerApi33 {
  @JvmStatic
  fun setApplicationLocales(localeManager: Any, locales: LocaleList) {
    (localeManager as LocaleManager).applicationLocales = locales
  }

  @JvmStatic
  fun getApplicationLocales(localeManager: Any): LocaleList = (localeManager as LocaleManager).applicationLocales
}

/** The app's locales: the platform manager from API 33, below it [requestedLocales] applied here. */
object AppLocales {
  @JvmField val localesLock = Any()
  @JvmField var requestedLocales: LocaleListCompat? = null
  /** The application context, set when the settings are injected. */
  @JvmField var context: Context? = null

  @JvmStatic
  fun getLocaleManager(): Any? = context?.getSystemService(Context.LOCALE_SERVICE)

  /** Below API 33: makes the requested locales the default ones (an empty list keeps the system's). */
  @JvmStatic
  fun applyLocales() {
    // unwrap gives the platform LocaleList; when no locales were requested, nothing is applied.
    val locales = requestedLocales?.unwrap() as LocaleList? ?: return
    if (!locales.isEmpty) LocaleList.setDefault(locales)
  }
}
