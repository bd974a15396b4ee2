/*
 * Runs the profile wizard as an activity holding one profile, loaded by uuid. onCreate copies the
 * profile's name and URL into the public fields that step 1 edits. advance writes the non-blank
 * values back, stores the profile and hands over to MainActivity.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.wizards.CreateProfileStep1Fragment

/**
 * The create-profile wizard on the stored profile of the "profile-uuid" extra: step 1 takes its
 * name and portal URL; [advance] stores them and opens the main screen on the profile.
 */
@Suppress("DEPRECATION")
class ProfileWizard : Activity() {
  @JvmField var profileName: String? = null
  @JvmField var portalUrl: String? = null
  private val store get() = AppComponentHolder.appComponent.profileRepositoryProvider.get()
  private lateinit var profile: Profile

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    profile = store.getProfileByUuid(intent.getStringExtra("profile-uuid"))
    profileName = profile.name
    portalUrl = profile.portalUrl
    // After a recreation the fragment manager restores step 1 itself, so adding it again would
    // stack a second copy.
    if (savedInstanceState == null) {
      fragmentManager.beginTransaction().replace(android.R.id.content, CreateProfileStep1Fragment()).commit()
    }
  }

  fun advance() {
    profileName?.takeIf { it.isNotBlank() }?.let { profile.name = it }
    // A blank field keeps the stored value; the URL is trimmed, the name is not.
    portalUrl?.takeIf { it.isNotBlank() }?.let { profile.portalUrl = it.trim() }
    store.updateProfile(profile)
    // CLEAR_TOP reuses a MainActivity already in the task and drops the activities above it;
    // finish then removes the wizard.
    startActivity(
      Intent(this, MainActivity::class.java)
        .putExtra("profile-id", profile.id)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    )
    finish()
  }
}
