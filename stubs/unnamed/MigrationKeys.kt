// Stand-in for datastore's SharedPreferencesMigration "migrate all keys" marker (MigrationKeys.ALL), internal to that library.
package unnamed

object MigrationKeys {
    /** Compared by identity: this set means every key. */
    val ALL: Set<String> = LinkedHashSet()
}
