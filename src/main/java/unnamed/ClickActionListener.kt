/*
 * Dispatches a click to one of eleven actions, picked by the blockSelector fixed at construction,
 * and casts the untyped target to the type that action needs. Selector and target must be paired
 * correctly, because a target of the wrong type throws ClassCastException on click. Only selector
 * 0 accepts a null target. Each branch returns right after its action, and any selector outside 0
 * to 9 falls through to the GUI-manager branch.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ListView
import com.telvovia.stbemu.activities.AppSettings
import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.keymap.NewKeymapActivity
import com.telvovia.stbemu.prefs.fragments.MpvPlayerSettingsFragment
import com.telvovia.stbemu.prefs.fragments.PlayerSettingsFragment
import com.telvovia.stbemu.prefs.fragments.ProfilesFragment
import com.telvovia.stbemu.wizards.CreateProfileStep1Fragment
import com.omnotv.app.omno.globe.R
import timber.log.Timber

/** Runs one of several click actions on [target], chosen by [blockSelector]. */
class ClickActionListener(
  @JvmField val target: Any?,
  @JvmField val blockSelector: Int,
) : View.OnClickListener {
  
  override fun onClick(
    view: View,
  ) {
    when (blockSelector) {
      0 -> {
        // The nullable cast makes a null target a no-op, but a non-null target of another type
        // still throws.
        val closeAction = target as OnCloseAction?
        closeAction?.close()
        return
      }
      
      1 -> {
        val searcher = target as SearchField
        val editText = searcher.inputView
        // Without an input view, nothing is cleared and refresh is not called.
        if (editText != null) {
          val text = editText.text
          if (text != null) {
            text.clear()
          }
          searcher.refresh()
        }
        return
      }
      
      2 -> {
        val step1Fragment = target as CreateProfileStep1Fragment
        step1Fragment.onContinue()
        return
      }
      
      3 -> {
        val wizard = target as ProfileWizard
        wizard.advance()
        return
      }
      
      4 -> {
        val context = target as KeymapActivity
        context.startActivity(
          Intent(
            context,
            NewKeymapActivity::class.java
          )
        )
        return
      }
      
      5 -> {
        val toggle = target as PasswordToggle
        val passwordField = toggle.passwordField
        if (passwordField != null) {
          // The caret is saved before the transformation is switched so it can be put back
          // afterwards; selectionEnd is -1 when there is no selection, and then nothing is
          // restored.
          val selection = passwordField.selectionEnd
          // switch between hidden and visible password text
          if (passwordField.transformationMethod is PasswordTransformationMethod)
            passwordField.transformationMethod = null
          else
            passwordField.transformationMethod = PasswordTransformationMethod.getInstance()
          if (selection >= 0) {
            passwordField.setSelection(selection)
          }
          toggle.refresh()
        }
        return
      }
      
      6 -> {
        (target as Runnable).run()
        return
      }
      
      7 -> {
        val settingsFragment = target as PlayerSettingsFragment
        val intent = Intent(settingsFragment.requireActivity(), AppSettings::class.java)
        // These are the PreferenceActivity extra keys, which open AppSettings straight on the MPV
        // fragment, titled by a string resource id, with the header list hidden.
        intent.putExtra(":android:show_fragment", MpvPlayerSettingsFragment::class.java.name)
        intent.putExtra(":android:show_fragment_title", R.string.mpv_player_settings)
        intent.putExtra(":android:show_fragment_short_title", R.string.mpv_player_settings)
        intent.putExtra(":android:no_headers", true)
        settingsFragment.startActivity(intent)
        return
      }
      
      8 -> {
        // This cast sits outside the try, so an activity that is not AppSettings throws instead of
        // being logged.
        val settings = (target as ProfilesFragment).requireActivity() as AppSettings
        try {
          val applicationContext = settings.applicationContext
          val profile = ProfileFactory.create(applicationContext)
          profile.prepare()
          val profileRepository = settings.profileRepository
          // The profile is stored before the list is rebuilt, so reloading from the adapter's
          // store includes it.
          profileRepository.insertProfile(profile)
          settings.setResult(Activity.RESULT_OK)
          // The adapter is cleared and refilled from the store rather than appended to, so the
          // list matches the stored profiles exactly.
          val adapter = settings.findViewById<ListView>(R.id.stb_profile_list).adapter as STBListAdapter
          adapter.clear()
          adapter.addAll(adapter.store.getAllProfiles())
          adapter.notifyDataSetChanged()
          ProfileNavigator.openProfile(settings, profile.getUuid())
        } catch (exception: Exception) {
          // A failure is only logged, and steps already done, such as the insert or setResult, are
          // not undone.
          Timber.e(exception)
        }
        return
      }
      
      9 -> {
        (target as ActionHost).getActionHandler().perform()
        return
      }
      
      else -> {
        // This branch is reached for every selector outside 0 to 9, including negative ones.
        val guiManager = (target as GuiManagerHost).guiManager
        guiManager.onButtonClick()
        return
      }
    }
  }
}
