/*
 * Defines the blocks that runInTransaction receives, each a function from the open SQLiteDatabase
 * to its result, plus a comparator for profiles. Profiles, key mappings and the current-profile
 * setting are read or written through BaseDao or AppDatabase.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import com.telvovia.stbemu.core.db.room.AppDatabase

// The database blocks the code passes to DbUtils.runInTransaction (and its other names), each
// picking its query by a selector int.

/** 3: the profile whose uid is [arg], or null. */
class StringArgBlock(private val arg: String, selector: Int) : (SQLiteDatabase) -> Any? {
    /**
     * LIMIT 1 with firstOrNull gives null when no row has that uid.
     */
    override fun invoke(db: SQLiteDatabase): Any? =
        BaseDao.rows(db, Profile::class.java, "SELECT * FROM profiles WHERE uid = ? LIMIT 1", arg).firstOrNull()
}

/** 0: inserts [profile], giving its new id; 1: updates it by id, giving the changed row count. */
class ProfileDaoBlock(private val dao: ProfileDao, private val profile: Profile, private val selector: Int) : (SQLiteDatabase) -> Any? {
    /**
     * Any selector other than 0 updates.
     */
    override fun invoke(db: SQLiteDatabase): Any? =
        if (selector == 0) dao.insert(db, "profiles", profile) else dao.update(db, "profiles", profile)
}

/** 5: every profile. */
class SelectorBlock(selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = BaseDao.rows(db, Profile::class.java, "SELECT * FROM profiles ORDER BY id")
}

/** 8: profiles by name, then by id. */
class SelectorComparator(selector: Int) : Comparator<Any?> {
    /**
     * Names are compared lowercased, a null name first, and ties fall to the id, e.g. "alpha"
     * before "Beta"; an argument that is not a Profile throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValuesBy(a as Profile, b as Profile, { it.name?.lowercase() }, { it.id })
}

/** 8: the mappings of the remote key [keyId], custom ones included; 9: its non-custom mappings only. */
class KeyQueryFunction(private val keyId: Long, private val selector: Int) : (SQLiteDatabase) -> Any? {
    /**
     * Any selector other than 9 returns all of the key's mappings; the id is bound as a string
     * argument.
     */
    override fun invoke(db: SQLiteDatabase): Any? = BaseDao.rows(db, KeymapEntry::class.java,
        "SELECT * FROM key_mappings WHERE keyId = ?" + (if (selector == 9) " AND custom = 0" else "") + " ORDER BY id", keyId.toString())
}

/** 9: every key mapping. */
class QueryLambda(selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = BaseDao.rows(db, KeymapEntry::class.java, "SELECT * FROM key_mappings ORDER BY id")
}

/** 10: stores [profileId] as the current profile in the settings table. */
class ProfileSelection(private val profileId: Long, selector: Int) : (SQLiteDatabase) -> Any? {
    /**
     * The id is stored as text, e.g. 12 as "12".
     */
    override fun invoke(db: SQLiteDatabase): Any? = AppDatabase.putSetting(db, "currentProfileId", profileId.toString())
}
