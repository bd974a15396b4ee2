package com.telvovia.stbemu.wizards

import android.os.Looper
import android.widget.LinearLayout
import com.telvovia.stbemu.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponentHolder
import unnamed.ProfileWizard

@RunWith(RobolectricTestRunner::class)
class CreateProfileStep1FragmentTest {
    @Suppress("DEPRECATION")
    @Test
    fun continueStoresTheProfileAndOpensIt() {
        val wizard = Robolectric.buildActivity(ProfileWizard::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val step = wizard.fragmentManager.findFragmentById(android.R.id.content) as CreateProfileStep1Fragment
        step.nameField.setText("Home")
        step.urlField.setText(" http://127.0.0.1/portal ")
        (step.view as LinearLayout).getChildAt(2).performClick()
        val profile = AppComponentHolder.appComponent.profileRepositoryProvider.get().getAllProfiles().single() as unnamed.Profile
        assertEquals("Home" to "http://127.0.0.1/portal", profile.name to profile.portalUrl)
        val opened = shadowOf(wizard).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(profile.id, opened.getLongExtra("profile-id", -1))
        assertTrue(wizard.isFinishing)
    }
}
