/*
 * Checks backing up and restoring settings through the SettingsUtils, profile repository and
 * database taken from the shared AppComponentHolder component. The helpers turn state into plain
 * lists, so one assertEquals compares a profile, its rows or all profiles by value. The first test
 * restores a hand-written file twice. The second backs up data, overwrites it, then restores the
 * backup.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = AppComponentHolder.appComponent
    private val utils = component.settingsUtilsProvider.get()
    private val store = component.profileRepositoryProvider.get()

    /**
     * Each data row of a profile as a [tag, name, value] triple, in the DAO's order, so rows
     * compare by value.
     */
    private fun rows(id: Long) = utils.profileDataDao.getByProfileId(id).map { listOf(it.tag, it.name, it.value) }
    /**
     * Every column value EntityRows lists for Profile, in that column order.
     */
    private fun values(p: Profile) = EntityRows.columns(Profile::class.java).map { it.get(p) }
    /**
     * Every profile's values followed by its rows; this snapshot shows that a second restore
     * changes nothing.
     */
    private fun all() = store.getAllProfiles().map { values(it as Profile) + rows((it as Profile).id) }

    @Test
    fun restoreMergesProfilesByUidAndReplacesTheirRows() = runBlocking {
        // Login and portalUrl are not in the file, so they must survive the merge.
        val id = store.insertProfile(Profile(uid = "u1", name = "Old", login = "keep", proxyPort = 1, portalUrl = "http://127.0.0.1/old"))
        // The file's dataList replaces this profile's rows, so restore must drop this row.
        utils.profileDataDao.insert(ProfileDataEntity(0L, id, "t", "stale", "x"))
        val file = File(app.filesDir, "b.json").apply {
            writeText("""{"profiles":[{"profile":{"a":"u1","b":"New","E":9},
                "dataList":[{"tag":"t","name":"a","value":"1"},{"tag":"t","name":"b","value":"2"}]},
                {"profile":{"a":"u2","b":"Other","I":true},"dataList":[{"tag":"t","name":"c","value":"3"}]}]}""")
        }
        assertTrue(utils.restoreSettingsFromFile(file, app))
        val once = all()
        val merged = store.getProfileByUuid("u1")
        // The id is unchanged, so u1 was updated in place. It takes the name New and port 9 from
        // the file and keeps its login and portal.
        assertEquals(listOf(id, "New", "keep", 9, "http://127.0.0.1/old"),
            listOf(merged.id, merged.name, merged.login, merged.proxyPort, merged.portalUrl))
        assertEquals(listOf(listOf("t", "a", "1"), listOf("t", "b", "2")), rows(id))
        val added = store.getProfileByUuid("u2")
        // u2 had no profile, so the fields the file lacks take createDefaultProfile's values.
        val default = createDefaultProfile(app)
        assertEquals(listOf("Other", true, default.language, default.defaultPlayerName, default.portalUrl),
            listOf(added.name, added.subtitlesEnabled, added.language, added.defaultPlayerName, added.portalUrl))
        assertNotNull(added.macAddress)
        assertEquals(listOf(listOf("t", "c", "3")), rows(added.id))

        // A second restore of the same file must leave profiles and rows as they were, with
        // nothing added twice.
        assertTrue(utils.restoreSettingsFromFile(file, app))
        assertEquals(once, all())
        // A missing file gives false rather than an exception.
        assertEquals(false, utils.restoreSettingsFromFile(File(app.filesDir, "missing.json"), app))
    }

    @Test
    fun backupWrittenWithTheAppsTypesIsReadBack() = runBlocking {
        // Non-default values in many columns make the round trip cover them; id 1 is also the
        // profileId of the row inserted next.
        val p = Profile(1L, "u1", "Name", "MAG250", language = "de", extraParams = "x=1", proxyPort = 3128, sortOrder = 4,
            subtitlesEnabled = true, keyMapEnabled = false, createdAt = 5L, lastUsedAt = 6L, portalUrl = "http://127.0.0.1/p")
        store.insertProfile(p)
        utils.profileDataDao.insert(ProfileDataEntity(0L, 1L, "t", "n", "v"))
        val db = component.databaseProvider.get()
        db.putSetting("pipEnabled", "true")
        // The last enum value is set here and the first after the backup, so only the restore can
        // bring this value back.
        db.putSetting("aspectRatio", SurfaceMode.values().last().name)
        RemoteRepository(db).saveRemote(Remote(0L, "tv", "pw"))
        val before = listOf(values(p), rows(1L), db.settings.toEntity())

        val file = utils.backupSettingsToFile(com.telvovia.stbemu.activities.SaveRestoreSettingsActivity.getBackupDirs(app)[0])
        assertTrue(file.name, Regex("stbemu\\.backup-.*\\.json").matches(file.name))
        // The profile, its rows and the settings are overwritten after the backup, so the restore
        // must supply every compared value.
        store.updateProfile(Profile(1L, "u1", "Changed"))
        utils.profileDataDao.deleteByProfileId(1L)
        db.putSetting("pipEnabled", "false")
        db.putSetting("aspectRatio", SurfaceMode.values().first().name)

        assertTrue(utils.restoreSettingsFromFile(file, app))
        assertEquals(before, listOf(values(store.getProfileByUuid("u1")), rows(1L), db.settings.toEntity()))
        // One entry only: the remote saved before the backup was not added a second time.
        assertEquals(listOf("tv:pw"), RemoteRepository(db).getRemotes().map { it.name + ":" + it.password })
    }
}
