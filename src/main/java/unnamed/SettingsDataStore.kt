/*
 * Backs the preference screens with the settings table. Every typed get and put goes through
 * getString and putString as text, and a put that changes the stored value reports its key to
 * listener.
 */
package unnamed

import androidx.preference.PreferenceDataStore

/**
 * The settings screens' store: every preference value is kept as text in the settings table of
 * [repository] (settings set [settingsId]); [listener] hears each key whose value changed.
 */
class SettingsDataStore(
  @JvmField val repository: RemoteRepository,
  settingsId: Long,
) : PreferenceDataStore() {
  @JvmField var listener: ((String) -> Unit)? = null

  override fun getString(key: String, defValue: String?): String? = repository.getSetting(key) ?: defValue

  override fun putString(key: String, value: String?) {
    // An equal value, null included, is not written again, so listener hears only real changes.
    if (repository.getSetting(key) == value) return
    repository.putSetting(key, value)
    listener?.invoke(key)
  }

  /**
   * A missing key, or text that does not parse (such as "abc" for an Int), gives defValue.
   * Booleans read as false for any text but "true".
   */
  override fun getBoolean(key: String, defValue: Boolean) = getString(key, null)?.toBoolean() ?: defValue
  override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
  override fun getInt(key: String, defValue: Int) = getString(key, null)?.toIntOrNull() ?: defValue
  override fun putInt(key: String, value: Int) = putString(key, value.toString())
  override fun getLong(key: String, defValue: Long) = getString(key, null)?.toLongOrNull() ?: defValue
  override fun putLong(key: String, value: Long) = putString(key, value.toString())
  override fun getFloat(key: String, defValue: Float) = getString(key, null)?.toFloatOrNull() ?: defValue
  override fun putFloat(key: String, value: Float) = putString(key, value.toString())
}
