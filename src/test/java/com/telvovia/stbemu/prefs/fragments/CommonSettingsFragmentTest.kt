/*
 * Holds clickRow and enter, which other settings tests share, and checks the common settings
 * screen. Its remote control rows stop, start and restart the server with a toast each, and report
 * each change to BackupManager. Its language row sets the app locales and shows locales set
 * elsewhere.
 */
package com.telvovia.stbemu.prefs.fragments

import android.app.AlertDialog
import android.app.LocaleManager
import android.app.backup.BackupManager
import android.os.Looper
import android.os.LocaleList
import android.widget.EditText
import androidx.preference.ListPreference
import androidx.recyclerview.widget.RecyclerView
import com.telvovia.stbemu.activities.openSettings
import com.telvovia.stbemu.activities.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Clicks the screen's [row]-th preference; gives the dialog it opens, if any. */
fun clickRow(screen: android.app.Fragment, row: Int): AlertDialog? {
    (screen.view as RecyclerView).getChildAt(row).performClick()
    // Idling lets the click handler run and any dialog appear before it is fetched.
    shadowOf(Looper.getMainLooper()).idle()
    // The latest alert dialog of the test, which is null only if none has been shown.
    return ShadowAlertDialog.getLatestAlertDialog()
}

/**
 * Types text into a dialog whose view is a single EditText, then confirms it.
 */
fun AlertDialog.enter(text: String) {
    (shadowOf(this).view as EditText).setText(text)
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class CommonSettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun open() = openSettings(0).screen as CommonSettingsFragment
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun remoteControlKeysRestartTheServerWithToasts() {
        val screen = open()
        val manager = screen.remoteControlManager
        // The count of BackupManager data changes before the clicks.
        val backups = shadowOf(BackupManager(app)).dataChangedCount
        try {
            // The server runs when the screen opens, so the first click on row 0 stops it.
            clickRow(screen, 0)
            assertEquals("Stopping remote control service" to null, toast() to manager.server)
            clickRow(screen, 0)
            assertEquals("Starting remote control service", toast())
            val first = manager.server!!
            // Rows 1 and 2 set the device name and the password; each change restarts the server.
            clickRow(screen, 1)!!.enter("Box")
            clickRow(screen, 2)!!.enter("pw")
            assertEquals("Restarting remote control service", toast())
            assertTrue(first.job!!.isCancelled)
            assertEquals("Box" to "pw", manager.server!!.run { deviceName to password })
            // Two toggles, the name and the password make four changes.
            assertEquals(backups + 4, shadowOf(BackupManager(app)).dataChangedCount)
        } finally {
            // Cancels the session so the server does not outlive the test.
            manager.session?.cancel()
        }
    }

    @Test
    fun appLanguageIsAppliedAndShown() {
        val locales = app.getSystemService(LocaleManager::class.java)
        // Row 3 is the language list, where item 2 sets German.
        shadowOf(clickRow(open(), 3)).clickOnItem(2)
        assertEquals("de", locales.applicationLocales.toLanguageTags())
        // A locale set outside the screen shows as the preference's value when the screen reopens.
        locales.applicationLocales = LocaleList.forLanguageTags("ru-RU")
        val screen = open()
        assertEquals("ru-RU", (screen.findPreference("app_language") as ListPreference).value)
        shadowOf(clickRow(screen, 3)).clickOnItem(0)
        // Item 0 clears the app locales, leaving the system's in force.
        assertTrue(locales.applicationLocales.isEmpty)
    }
}
