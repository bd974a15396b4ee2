/*
 * Lets the settings fragments send preference reads and writes to a PreferenceDataStore of their
 * choice through a public field that the androidx getter returns.
 */
package unnamed

import android.content.Context
import androidx.preference.PreferenceDataStore

/** androidx's PreferenceManager whose data store is the field the settings fragments set. */
class PreferenceManager(context: Context) : androidx.preference.PreferenceManager(context) {
  @JvmField var mPreferenceDataStore: PreferenceDataStore? = null

  /**
   * While the field is null, androidx preferences use SharedPreferences.
   */
  override fun getPreferenceDataStore(): PreferenceDataStore? = mPreferenceDataStore
}
