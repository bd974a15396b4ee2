/*
 * Reads and writes the remote-control tables and the settings rows through BaseDao; inserts copy
 * the new row id back into the object saved.
 */
package unnamed

import com.telvovia.stbemu.core.db.room.AppDatabase

/** The key-mapping screen's data: remote keys and their mappings. */
open class RemoteControlDatasource(database: AppDatabase) {
    @JvmField val dao = BaseDao(database)

    fun getRemoteKeys(): List<RemoteKey> = dao.perform(true) { BaseDao.rows(it, RemoteKey::class.java, "SELECT * FROM remote_keys ORDER BY id") }

    /**
     * key then carries the id the insert returned, so the caller can keep using it as the stored
     * row.
     */
    fun saveKey(key: RemoteKey): Long = dao.perform(false) { dao.insert(it, "remote_keys", key) }.also { key.id = it }

    fun saveMapping(mapping: KeymapEntry): Long = dao.perform(false) { dao.insert(it, "key_mappings", mapping) }.also { mapping.id = it }
}

/** The remote controls and the settings rows (remote control and others) of the app database. */
class RemoteRepository(database: AppDatabase) : RemoteControlDatasource(database) {
    fun getRemotes(): List<Remote> = dao.perform(true) { BaseDao.rows(it, Remote::class.java, "SELECT * FROM remotes ORDER BY id") }

    /** Stores remote in place of a stored one of the same name; gives its id. */
    fun saveRemote(remote: Remote): Long = dao.perform(false) { db ->
        remote.id = BaseDao.rows(db, Remote::class.java, "SELECT * FROM remotes WHERE name = ?", remote.name).firstOrNull()?.id ?: 0L
        // Id 0 means no row has that name, so the remote is inserted and takes the new id.
        // Otherwise that row is updated: e.g. saving "tv" while row 4 is named "tv" overwrites row
        // 4 and returns 4, whatever id the remote held. With duplicate names, the first row found
        // wins.
        if (remote.id == 0L) dao.insert(db, "remotes", remote).also { remote.id = it } else remote.id.also { dao.update(db, "remotes", remote) }
    }

    /**
     * Settings go straight to the database, not through dao.perform.
     */
    fun getSetting(key: String): String? = dao.database.getSetting(key)

    fun putSetting(key: String, value: String?) = dao.database.putSetting(key, value)
}
