package com.telvovia.stbemu.prefs.fragments

import android.widget.ListView
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.activities.openSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Profile

@RunWith(RobolectricTestRunner::class)
class ProfilesFragmentTest {
    @Test
    fun addProfileStoresListsAndOpensIt() {
        val settings = openSettings(2)
        val list = settings.findViewById<ListView>(R.id.stb_profile_list)
        val before = list.adapter.count
        settings.findViewById<android.view.View>(R.id.add_profile_button).performClick()
        assertEquals(before + 1, list.adapter.count)
        val added = settings.profileRepository.getAllProfiles().maxBy { (it as Profile).id } as Profile
        assertEquals("New profile", added.name)
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(added.id, opened.getLongExtra("profile-id", -1))
    }
}
