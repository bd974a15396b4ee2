/*
 * Decides whether prefs need migrating: true for the MigrationKeys.ALL set itself, false for no
 * keys, else true if any key is absent.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences

fun migrationKeysCheck(keysToMigrate: Set<String>, prefs: Preferences): Boolean {
    val keysFromPrefs = prefs.asMap().keys.map { key -> key.name }
    return when {
        (keysToMigrate === MigrationKeys.ALL) -> true
        keysToMigrate.isEmpty() -> false
        else -> {
            val anyKeyMissing = keysToMigrate.any { it !in keysFromPrefs }
            anyKeyMissing
        }
    }
}
