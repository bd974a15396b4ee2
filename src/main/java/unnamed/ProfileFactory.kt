package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.MainActivity

object ProfileFactory {
  /** A new profile with the defaults, named "New profile"; not stored. */
  @JvmStatic
  fun create(context: Context): Profile =
    createDefaultProfile(context).apply { name = context.getString(R.string.new_profile_name) }
}

object ProfileNavigator {
  /** Opens the main screen on the stored profile [uuid] (MainActivity's "profile-id" extra). */
  @JvmStatic
  fun openProfile(activity: Activity, uuid: String?) {
    val profile = AppComponentHolder.appComponent.profileRepositoryProvider.get().getProfileByUuid(uuid ?: return) ?: return
    activity.startActivity(
      Intent(activity, MainActivity::class.java)
        .putExtra("profile-id", profile.id)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    )
  }
}
