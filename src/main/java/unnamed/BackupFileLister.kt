/*
 * Gathers matching backup files from every directory getBackupDirs returns, logging each directory
 * and file found, and returns them newest first.
 */
package unnamed

import android.content.Context
import com.telvovia.stbemu.activities.RestoreSettingsActivity
import com.telvovia.stbemu.activities.SaveRestoreSettingsActivity
import java.io.File
import timber.log.Timber

// Collects the "stbemu.backup-*.json" files found in the local backup directories.
suspend fun backupFileLister(
    applicationContext: Context,
    activity: RestoreSettingsActivity,
): List<File> {
    val potentialBackupDirs = SaveRestoreSettingsActivity.getBackupDirs(applicationContext)
        .onEach { dirFile ->
            Timber.d("Found potential local backup dir: ${dirFile.absolutePath}")
        }

    // listFiles returns null for a directory that is missing or unreadable, and mapNotNull drops
    // those so one bad directory does not stop the others.
    val potentialBackupFiles = potentialBackupDirs
        .mapNotNull { it.listFiles() }
        .flatMap { it.asList() }

    // Sorting by lastModified ascending and then reversing puts the newest file first.
    return potentialBackupFiles
        .filter { file ->
            val name = file.name
            name.startsWith("stbemu.backup-") && name.endsWith(".json")
        }
        .sortedBy { it.lastModified() }
        .reversed()
        .onEach { file ->
            Timber.d("Found backup file: ${file.absolutePath}")
        }
}
