/*
 * Reads a profile configuration as JSON from the stream and imports its settings, profiles and
 * remote controls, in that order, returning true on success. IO and SQLite errors are logged and
 * give false.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteException
import kotlinx.coroutines.CoroutineScope

import java.io.IOException
import java.io.InputStream
import timber.log.Timber

class ProfileImportCoroutine(
    private val importer: ProfileImporter,
    private val inputStream: InputStream,
    private val context: Context
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        try {
            // Any other mapper type fails this cast with a ClassCastException, which neither catch
            // handles.
            val mapper = importer.mapperProvider.get() as JsonConfigMapper
            // Malformed JSON raises a Jackson exception that is an IOException, so it lands in the
            // first catch.
            val profileConfig = mapper.objectMapper.readValue(inputStream, ProfileConfig::class.java)

            importer.importSettings(profileConfig.settings.toEntity())
            importer.importProfiles(context, profileConfig.profiles)
            importer.importRemoteControls(profileConfig.remoteControls)
            return true
        } catch (e: IOException) {
            Timber.e(e)
            return false
        } catch (e2: SQLiteException) {
            Timber.e(e2)
            return false
        }
    }
}
