/*
 * Checks that the update URL preference's summary shows the stored value when the screen opens,
 * and the new value once one is entered in its dialog.
 */
package com.telvovia.stbemu.prefs.fragments

import android.os.Looper
import com.telvovia.stbemu.activities.openSettings
import com.telvovia.stbemu.activities.screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponentHolder

@RunWith(RobolectricTestRunner::class)
class UpdateSettingsFragmentTest {
    @Test
    fun summariesShowStoredValues() {
        // The value is stored before the screen opens, so the first pass reads it from storage.
        AppComponentHolder.appComponent.remoteRepositoryProvider.get().putSetting("update_url", "http://127.0.0.1/a")
        val screen = openSettings(3).screen as UpdateSettingsFragment
        val pref = screen.findPreference("update_url")!!
        for (url in listOf("http://127.0.0.1/a", "http://127.0.0.1/b")) {
            // Only the second pass enters a value, through the dialog of row 0.
            if (url.endsWith("b")) clickRow(screen, 0)!!.enter(url)
            // The summary changes after work outside the click, so the loop idles and polls for up
            // to five seconds.
            val end = System.currentTimeMillis() + 5_000
            while (pref.summary != url && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(url, pref.summary)
        }
    }
}
