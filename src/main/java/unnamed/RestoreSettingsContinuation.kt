/*
 * Restores settings from the file on the IO dispatcher. It then shows, on the main dispatcher,
 * whether the restore succeeded.
 */
package unnamed

import com.telvovia.stbemu.activities.RestoreSettingsActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RestoreSettingsActivity.restoreSettingsContinuation(file: File) {
    val settingsUtils = settingsUtilsLazy.get()
    val restored: Boolean = withContext(Dispatchers.IO) {
        settingsUtils.restoreSettingsFromFile(file, this@restoreSettingsContinuation)
    }
    withContext(Dispatchers.Main) {
        showRestoreResult(restored)
    }
}
