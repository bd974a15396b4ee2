package unnamed

import android.app.Activity
import android.os.Bundle
import com.telvovia.stbemu.wizards.CreateProfileStep1Fragment

/**
 * The create-profile wizard: step 1 takes the name and portal URL; [advance] stores the new
 * profile and opens it.
 */
@Suppress("DEPRECATION")
class ProfileWizard : Activity() {
  @JvmField var profileName: String? = null
  @JvmField var portalUrl: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      fragmentManager.beginTransaction().replace(android.R.id.content, CreateProfileStep1Fragment()).commit()
    }
  }

  fun advance() {
    val profile = ProfileFactory.create(this)
    profileName?.takeIf { it.isNotBlank() }?.let { profile.name = it }
    portalUrl?.takeIf { it.isNotBlank() }?.let { profile.portalUrl = it.trim() }
    AppComponentHolder.appComponent.profileRepositoryProvider.get().insertProfile(profile)
    ProfileNavigator.openProfile(this, profile.getUuid())
    finish()
  }
}
