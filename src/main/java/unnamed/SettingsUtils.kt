/*
 * Backs up and restores settings, profiles and remote controls as JSON through Jackson.
 * ProfileConfig is the file's shape and JsonConfigMapper supplies a lenient ObjectMapper.
 * SettingsUtils writes a timestamped file from the database, or reads a stream back through
 * ProfileImportCoroutine. The import helpers write settings rows, profiles and remotes one by one,
 * and restoreSettingsBlock lists the backup files off the main thread for the restore screen.
 */
package unnamed

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.telvovia.stbemu.activities.RestoreSettingsActivity
import com.telvovia.stbemu.core.db.room.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Provider
import timber.log.Timber

typealias ProfileImporter = SettingsUtils

/** A profile configuration, also the shape of a backup file. */
class ProfileConfig(
    var settings: Settings = Settings(),
    var profiles: List<BackupProfile> = emptyList(),
    var remoteControls: List<Remote> = emptyList(),
)

class JsonConfigMapper {
    /**
     * Properties the classes lack are skipped instead of failing the read, so a backup carrying
     * extra fields still loads.
     */
    @JvmField val objectMapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}

/** Backup, restore and import of settings, profiles and remote controls (ProfileImporter is this class). */
class SettingsUtils(private val database: AppDatabase, @JvmField val mapperProvider: Provider<JsonConfigMapper>) {
    @JvmField val profileDao = database.profileDao()
    @JvmField val profileDataDao = database.profileDataDao()
    private val remotes = RemoteRepository(database)

    /**
     * Rows go in as given, null values included, with one putSetting call each.
     */
    fun importSettings(rows: Map<String, String?>) = rows.forEach { (key, value) -> database.putSetting(key, value) }

    suspend fun importProfiles(context: Context, profiles: List<BackupProfile>) = restoreProfilesContinuation(profiles, context)

    fun importRemoteControls(remoteControls: List<Remote>) = remoteControls.forEach { remotes.saveRemote(it) }

    /** Imports a profile configuration (settings, profiles, remote controls); false if it is malformed. */
    suspend fun importConfig(input: InputStream, context: Context): Boolean =
        coroutineScope { ProfileImportCoroutine(this@SettingsUtils, input, context)(this) }

    /** Restores settings, profiles and remote controls from a backup file; false if it cannot be read. */
    suspend fun restoreSettingsFromFile(file: File, context: Context): Boolean = try {
        // use closes the stream even when the import throws. Only IOException becomes false; other
        // exceptions reach the caller.
        file.inputStream().use { importConfig(it, context) }
    } catch (e: IOException) {
        Timber.e(e)
        false
    }

    /** Writes settings, profiles with their data rows, and remote controls to a new backup file in dir. */
    fun backupSettingsToFile(dir: File): File {
        @Suppress("UNCHECKED_CAST")
        val profiles = (ProfileStore(database).getAllProfiles() as List<Profile>).map { p ->
            BackupProfile().apply {
                // Profile's columns without id are paired by position with BackupProfile.Fields'
                // columns, so both must list the same fields in the same order. zip stops at the
                // end of the shorter list.
                val from = EntityRows.columns(Profile::class.java).filter { it.name != "id" }
                from.zip(EntityRows.columns(BackupProfile.Fields::class.java)).forEach { (f, t) -> t.set(profile, f.get(p)) }
                dataList = profileDataDao.getByProfileId(p.id)
            }
        }
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale, and the
        // year-first pattern makes the file names sort by time.
        val name = "stbemu.backup-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".json"
        val file = File(dir.apply { mkdirs() }, name)
        // The whole ProfileConfig is written in one call, and a write failure throws to the
        // caller.
        mapperProvider.get().objectMapper.writeValue(file, ProfileConfig(database.settings, profiles, remotes.getRemotes()))
        return file
    }
}

/** Lists the backup files on the restore screen, newest first. */
suspend fun restoreSettingsBlock(activity: RestoreSettingsActivity) {
    // The listing runs on the IO dispatcher. showBackups then runs back in the caller's context,
    // which must be one that may touch the activity's views.
    val files = withContext(Dispatchers.IO) { backupFileLister(activity.applicationContext, activity) }
    activity.showBackups(files)
}
