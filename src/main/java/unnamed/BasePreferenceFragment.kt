/*
 * Hosts androidx preferences on a framework fragment. onCreate makes the preference manager,
 * builds the screen from the xml and hooks the data store's change listener. onCreateView then
 * shows the screen's preferences in a RecyclerView. Dialog requests are answered with framework
 * AlertDialogs, because androidx's dialog fragments need androidx.fragment.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A settings screen on the framework Fragment: the preferences of [getPreferenceXml] (none when 0)
 * shown in a list, read and written through [preferenceManager]'s data store when one is set;
 * [onPreferenceChanged] hears each changed key of a [SettingsDataStore]; one changed on the shown
 * screen (not synced while it is built) makes the host's result RESULT_OK.
 */
@Suppress("DEPRECATION")
abstract class BasePreferenceFragment : Fragment() {
  /**
   * Set in onCreate; touching it before that throws.
   */
  lateinit var preferenceManager: PreferenceManager

  abstract fun getPreferenceXml(): Int

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    preferenceManager = PreferenceManager(requireActivity())
    // From here on, text and list preferences ask showDialog for their dialog.
    preferenceManager.setOnDisplayPreferenceDialogListener(::showDialog)
    // A subclass that overrides onCreatePreferences runs inside onCreate, before any view exists.
    onCreatePreferences(null, savedInstanceState)
  }

  /** Builds the preferences; [key] names the root screen (null: the whole xml). */
  open fun onCreatePreferences(key: String?, savedInstanceState: Bundle?) {
    val xml = getPreferenceXml()
    // An xml of 0 sets no screen, so onCreateView will return null and the listener is not hooked.
    if (xml == 0) return
    preferenceManager.setPreferences(preferenceManager.inflateFromResource(requireActivity(), xml, null))
    (preferenceManager.mPreferenceDataStore as? SettingsDataStore)?.listener = { if (isResumed) activity.setResult(Activity.RESULT_OK); onPreferenceChanged(it) }
  }

  open fun onPreferenceChanged(key: String) {}

  /** A text or list preference's dialog (androidx's dialog fragments need androidx.fragment). */
  private fun showDialog(preference: Preference) {
    // Preferences of any other type get a dialog with only their title and no buttons.
    val dialog = AlertDialog.Builder(requireActivity()).setTitle(preference.title)
    if (preference is EditTextPreference) {
      val field = EditText(requireActivity()).apply { setText(preference.text) }
      // callChangeListener lets the preference's listener refuse the new text; only accepted text
      // is stored.
      dialog.setView(field).setPositiveButton(android.R.string.ok) { _, _ ->
        if (preference.callChangeListener(field.text.toString())) preference.text = field.text.toString()
      }
    } else if (preference is ListPreference) {
      // findIndexOfValue gives -1 for a value that is not among entryValues, so in that case no
      // item starts checked.
      dialog.setSingleChoiceItems(preference.entries, preference.findIndexOfValue(preference.value)) { d, i ->
        val value = preference.entryValues[i].toString()
        if (preference.callChangeListener(value)) preference.value = value
        // The dialog closes on the first tap, whether or not the listener accepted the value.
        d.dismiss()
      }
    }
    dialog.show()
  }

  fun findPreference(key: CharSequence): Preference? = preferenceManager.findPreference(key)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Without a screen the fragment shows no view.
    val screen = preferenceManager.preferenceScreen ?: return null
    return RecyclerView(requireActivity()).apply {
      layoutManager = LinearLayoutManager(context)
      adapter = PreferenceGroupAdapter(screen)
    }
  }

  /**
   * Throws instead of returning null while the fragment is detached.
   */
  fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")

  fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}
