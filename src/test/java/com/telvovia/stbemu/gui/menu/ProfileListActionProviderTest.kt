/*
 * Checks the profile submenu. It lists the stored profiles with the current one checked. A click
 * makes the clicked profile current in the settings, the database and the config, and reloads the
 * portal with that profile's URL.
 */
package com.telvovia.stbemu.gui.menu

import com.omnotv.app.omno.globe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.until
import unnamed.Profile

@RunWith(RobolectricTestRunner::class)
class ProfileListActionProviderTest {
    @Test
    fun listsProfilesAndReloadsPortalWithClickedOne() {
        val s = MainScreen()
        val url = "http://127.0.0.1:9/second"
        // insertProfile returns the new profile's id, which is compared below with the ids of the
        // listed profiles.
        val second = s.app.profileRepositoryProvider.get().insertProfile(Profile(name = "Second", portalUrl = url))
        val settings = s.app.settingsRepositoryProvider.get().settings
        val first = settings.currentProfileId
        val menu = s.open(R.id.menu_select_profile)
        val profiles = s.app.profileRepositoryProvider.get().getAllProfiles().map { it as Profile }
        // Titles follow the repository's order.
        assertEquals(profiles.map { it.name }, s.items(menu).map { it.title.toString() })
        assertEquals(profiles.map { it.id == first }, s.items(menu).map { it.isChecked })

        menu.performIdentifierAction(s.items(menu)[profiles.indexOfFirst { it.id == second }].itemId, 0)
        // On failure, the message shows the URL loaded last.
        assertTrue("portal ${s.portal()}", until { s.portal() == url })
        assertEquals(second, settings.currentProfileId)
        // The database keeps the id as text.
        assertEquals(second.toString(), s.app.databaseProvider.get().getSetting("currentProfileId"))
        assertEquals("Second", s.app.configProvider.get().profile!!.name)
    }
}
