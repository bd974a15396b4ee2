/*
 * Checks that RestoreSettingsActivity lists backup files and restores one on a click, and that it
 * imports a JSON configuration handed to it by a view intent. Both paths are judged the same way:
 * stored() reads the settings, the restored profile with its data rows and the remote controls
 * back through the app component's repositories, and the result must equal expected. Files are
 * written with chosen modification times, because the list is ordered by them.
 */
package com.telvovia.stbemu.activities

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ListView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.until
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.AppComponentHolder

@RunWith(RobolectricTestRunner::class)
class RestoreSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = """{"settings":{"pipEnabled":true,"orientation":"portrait"},
        "profiles":[{"profile":{"a":"u1","b":"Restored","E":8080,"X":"http://127.0.0.1/p"},
        "dataList":[{"tag":"t","name":"n1","value":"v1"},{"tag":"t","name":"n2","value":"v2"}]}],
        "remoteControls":[{"name":"tv","password":"pw"}]}"""

    /**
     * Creates the directory if needed, writes the text, sets the modification time in milliseconds
     * and returns the file.
     */
    private fun file(dir: File, name: String, text: String, time: Long) =
        File(dir.apply { mkdirs() }, name).apply { writeText(text); setLastModified(time) }

    /** What the stored data holds of config: settings, the profile with its rows, the remotes. */
    private fun stored(): List<Any?> {
        val c = AppComponentHolder.appComponent
        val p = c.profileRepositoryProvider.get().getProfileByUuid("u1")
        // The profile's data rows as name=value strings, so the two rows of config give n1=v1 and
        // n2=v2.
        val rows = c.databaseProvider.get().profileDataDao().getByProfileId(p.id).map { it.name + "=" + it.value }
        val s = c.settingsRepositoryProvider.get().settings
        return listOf(s.pipEnabled, s.orientation, p.name, p.proxyPort, p.portalUrl, rows,
            c.remoteRepositoryProvider.get().getRemotes().map { it.name + ":" + it.password })
    }

    /**
     * The values config yields, in stored() order: pip on, portrait, the profile's name, proxy
     * port and portal URL, its two rows, and one remote as name:password.
     */
    private val expected = listOf(true, "portrait", "Restored", 8080, "http://127.0.0.1/p", listOf("n1=v1", "n2=v2"), listOf("tv:pw"))

    @Test
    fun listsBackupsNewestFirstAndRestoresTheClickedOne() {
        val dirs = SaveRestoreSettingsActivity.getBackupDirs(app)
        // The times 3,000,000 for backup-2, 2,000,000 for backup-3 and 1,000,000 for backup-1 set
        // the expected order. Only backup-2 holds config; the others hold an empty object.
        file(dirs[0], "stbemu.backup-1.json", "{}", 1_000_000)
        file(dirs[1], "stbemu.backup-2.json", config, 3_000_000)
        file(dirs[0], "stbemu.backup-3.json", "{}", 2_000_000)
        // These two files are newer still but must not be listed: one lacks the backup name, the
        // other the .json ending.
        file(dirs[0], "notes.json", "{}", 4_000_000)
        file(dirs[0], "stbemu.backup-4.txt", "{}", 4_000_000)
        val activity = Robolectric.buildActivity(RestoreSettingsActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The adapter need not be set when setup returns, so the check goes through until.
        assertTrue(until { list.adapter != null })
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        assertEquals(listOf("stbemu.backup-2.json", "stbemu.backup-3.json", "stbemu.backup-1.json"), names)

        // Position 0 is backup-2, the newest file, so the restore writes config.
        list.performItemClick(null, 0, 0)
        assertTrue(until { ShadowToast.shownToastCount() == 1 })
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast())
        assertEquals(expected, stored())
    }

    @Test
    fun importsAViewedProfileConfigurationAndRefusesAMalformedOrMissingOne() {
        fun import(uri: Uri): String {
            // Toasts are counted before the import, so the wait below ends on the toast this
            // import shows rather than an earlier one.
            val count = ShadowToast.shownToastCount()
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/json")
            // The manifest must route a JSON view intent to this activity.
            assertEquals(RestoreSettingsActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            Robolectric.buildActivity(RestoreSettingsActivity::class.java, view).setup()
            assertTrue(until { ShadowToast.shownToastCount() > count })
            return ShadowToast.getTextOfLatestToast()
        }
        // Every call rewrites the same config.json before importing it.
        fun import(text: String) = import(Uri.fromFile(file(app.filesDir, "config.json", text, 1_000_000)))
        assertEquals("Settings restored", import(config))
        assertEquals(expected, stored())
        // Empty text, cut-off JSON, profiles given as a string, a top-level array and a
        // non-boolean pipEnabled must each be refused. The assertion labels a failure with the bad
        // input.
        for (bad in listOf("", "{\"profiles\":[{\"profile\":", "{\"profiles\":\"u2\"}", "[1]", "{\"settings\":{\"pipEnabled\":\"maybe\"}}")) {
            assertEquals(bad, "Cannot restore settings", import(bad))
        }
        assertEquals("Cannot restore settings", import(Uri.fromFile(File(app.filesDir, "missing.json"))))
        // None of the refused imports changed what the first import stored.
        assertEquals(expected, stored())
    }
}
