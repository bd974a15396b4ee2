/*
 * Robolectric tests for the settings activity. openSettings builds it, clicks one header row and
 * idles the main looper, and the screen extension reads the fragment added last, which the tests
 * check by class and visibility. A further run follows the player screen's button into a second
 * AppSettings, built from the intent that the button started.
 */
package com.telvovia.stbemu.activities

import android.app.Fragment
import android.content.Intent
import android.os.Looper
import android.view.View
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.prefs.fragments.MpvPlayerSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppSettings as the side menu opens it ([intent], no extras), then its [header]'s screen clicked. */
fun openSettings(header: Int, intent: Intent? = null): AppSettings {
    val settings = Robolectric.buildActivity(AppSettings::class.java, intent).setup().get()
    // The header index serves as both the row position and the row id.
    settings.listView.performItemClick(null, header, header.toLong())
    // Idling runs the fragment transaction that the click queued, so screen then returns the new
    // fragment.
    shadowOf(Looper.getMainLooper()).idle()
    return settings
}

/**
 * The platform fragment API used here is deprecated.
 */
@Suppress("DEPRECATION")
val AppSettings.screen: Fragment get() = fragmentManager.fragments.last()

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun headersOpenTheirScreensAndPlayerSettingsOpenMpvSettings() {
        // Listed in header order, so index i is the row that gets clicked.
        val names = listOf("CommonSettings", "PlayerSettings", "Profiles", "UpdateSettings", "Debug", "About")
        for ((i, name) in names.withIndex()) {
            val screen = openSettings(i).screen
            assertEquals(name + "Fragment", screen.javaClass.simpleName)
            // isShown holds only when the view and all its ancestors are visible and attached.
            assertTrue(screen.view!!.isShown)
        }

        val player = openSettings(1)
        player.screen.view!!.findViewById<View>(R.id.mpv_settings_button).performClick()
        val intent = shadowOf(player).nextStartedActivity
        // The started intent is replayed into a new AppSettings, which shows only the mpv
        // fragment, with its own title and no header list.
        val mpv = Robolectric.buildActivity(AppSettings::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MpvPlayerSettingsFragment::class.java, mpv.screen.javaClass)
        assertEquals("MPV player settings", mpv.title)
        assertFalse(mpv.hasHeaders())
    }
}
