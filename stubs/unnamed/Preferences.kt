// Stand-in for androidx.datastore.preferences' Preferences (asMap, Key.name) and SharedPreferencesMigration's "migrate all keys" marker (MigrationKeys.ALL).
package unnamed

class Preferences(private val map: Map<Key<*>, Any>) {
    class Key<T>(val name: String)

    fun asMap(): Map<Key<*>, Any> = map
}

object MigrationKeys {
    /** Compared by identity: this set means every key. */
    val ALL: Set<String> = LinkedHashSet()
}
