package unnamed

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import java.util.concurrent.Executor

/** A LocaleList (the platform's, API 24+). */
class LocaleListPlatform(@JvmField val localeList: LocaleList)

/** The app's locale list; [mImpl] holds the platform list. */
class LocaleListCompat(@JvmField val mImpl: LocaleListPlatform) {
  override fun equals(other: Any?) = other is LocaleListCompat && other.mImpl.localeList == mImpl.localeList
  override fun hashCode() = mImpl.localeList.hashCode()

  companion object {
    @JvmField val sEmptyLocaleList = LocaleListCompat(LocaleListPlatform(LocaleList.getEmptyLocaleList()))

    /** Comma-separated language tags, e.g. "de-DE,en". */
    @JvmStatic
    fun forLanguageTags(tags: String) = LocaleListCompat(LocaleListPlatform(LocaleListHelper.forLanguageTags(tags)))
  }
}

object LocaleListHelper {
  @JvmStatic
  fun forLanguageTags(tags: String): LocaleList = LocaleList.forLanguageTags(tags)
}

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
  @JvmField val serialExecutor: Executor = Executor { it.run() }
  @JvmField val localesLock = Any()
  @JvmField var requestedLocales: LocaleListCompat? = null
  /** The application context, set when the settings are injected. */
  @JvmField var context: Context? = null

  @JvmStatic
  fun getLocaleManager(): Any? = context?.getSystemService(Context.LOCALE_SERVICE)

  /** Below API 33: makes the requested locales the default ones (an empty list keeps the system's). */
  @JvmStatic
  fun applyLocales() {
    val locales = requestedLocales?.mImpl?.localeList ?: return
    if (!locales.isEmpty) LocaleList.setDefault(locales)
  }
}
