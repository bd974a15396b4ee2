package unnamed

import android.database.sqlite.SQLiteDatabase
import com.telvovia.stbemu.core.db.room.AppDatabase

// The database blocks the code passes to DbUtils.runInTransaction (and its other names), each
// picking its query by a selector int.

private fun unknown(selector: Int): Nothing = throw IllegalArgumentException("Unknown selector $selector")

/** 3: the profile whose uid is [arg], or null. */
class StringArgBlock(private val arg: String, private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        3 -> BaseDao.rows(db, Profile::class.java, "SELECT * FROM profiles WHERE uid = ? LIMIT 1", arg).firstOrNull()
        else -> unknown(selector)
    }
}

/** 0: inserts [profile], giving its new id; 1: updates it by id, giving the changed row count. */
class ProfileDaoBlock(private val dao: ProfileDao, private val profile: Profile, private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        0 -> dao.insert(db, "profiles", profile)
        1 -> dao.update(db, "profiles", profile)
        else -> unknown(selector)
    }
}

/** 5: every profile. */
class SelectorBlock(private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        5 -> BaseDao.rows(db, Profile::class.java, "SELECT * FROM profiles ORDER BY id")
        else -> unknown(selector)
    }
}

/** 8: profiles by name, then by id. */
class SelectorComparator(private val selector: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (selector) {
        8 -> compareValuesBy(a as Profile, b as Profile, { it.name?.lowercase() }, { it.id })
        else -> unknown(selector)
    }
}

/** 8: the mappings of the remote key [keyId], custom ones included; 9: its non-custom mappings only. */
class KeyQueryFunction(private val keyId: Long, private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        8 -> BaseDao.rows(db, KeymapEntry::class.java, "SELECT * FROM key_mappings WHERE keyId = ? ORDER BY id", keyId.toString())
        9 -> BaseDao.rows(db, KeymapEntry::class.java, "SELECT * FROM key_mappings WHERE keyId = ? AND custom = 0 ORDER BY id", keyId.toString())
        else -> unknown(selector)
    }
}

/** 9: every key mapping. */
class QueryLambda(private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        9 -> BaseDao.rows(db, KeymapEntry::class.java, "SELECT * FROM key_mappings ORDER BY id")
        else -> unknown(selector)
    }
}

/** 10: stores [profileId] as the current profile in the settings table. */
class ProfileSelection(private val profileId: Long, private val selector: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = when (selector) {
        10 -> AppDatabase.putSetting(db, "currentProfileId", profileId.toString())
        else -> unknown(selector)
    }
}
