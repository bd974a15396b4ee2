/*
 * Creates new, unsaved profiles and opens the wizard on a stored one.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.omnotv.app.omno.globe.R

object ProfileFactory {
  /** A new profile with the defaults, named "New profile"; not stored. */
  @JvmStatic
  fun create(context: Context): Profile =
    createDefaultProfile(context).apply { name = context.getString(R.string.new_profile_name) }
}

object ProfileNavigator {
  /** Opens the create-profile wizard on the stored profile [uuid]; it then opens the main screen on it. */
  @JvmStatic
  fun openProfile(activity: Activity, uuid: String?) {
    // A null uuid returns before any Intent is started; the wizard reads the uuid back from the
    // "profile-uuid" extra.
    activity.startActivity(Intent(activity, ProfileWizard::class.java).putExtra("profile-uuid", uuid ?: return))
  }
}
