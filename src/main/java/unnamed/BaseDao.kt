/*
 * Maps entity classes to SQLite rows by reflection and runs the DAOs' queries. EntityRows turns an
 * entity's instance fields into columns for create, insert and update, and reads cursor rows back
 * into new instances. BaseDao wraps insert, update and raw queries. Its perform passes
 * inTransaction as the opposite of readOnly, so every write block runs in one transaction and
 * reads take none.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.telvovia.stbemu.core.db.room.AppDatabase
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** Rows of the entity tables: a column for each field of the entity class, `id` the key. */
object EntityRows {
    fun columns(type: Class<*>): List<Field> =
        type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

    fun createSql(table: String, type: Class<*>) = columns(type).joinToString(", ", "CREATE TABLE $table (", ")") {
        when {
            // Example: ProfileDataEntity gives id INTEGER PRIMARY KEY AUTOINCREMENT, profileId
            // INTEGER, tag TEXT, name TEXT and value TEXT, in whatever order declaredFields
            // returns them.
            it.name == "id" -> "id INTEGER PRIMARY KEY AUTOINCREMENT"
            it.type == String::class.java -> it.name + " TEXT"
            else -> it.name + " INTEGER"
        }
    }

    /** The entity's columns; an id of 0 is left out so that an insert assigns one. */
    fun values(entity: Any) = ContentValues().apply {
        for (field in columns(entity.javaClass)) {
            when (val value = field.get(entity)) {
                // Booleans are stored as 1 or 0 and every number as a long; values of any other
                // type get no column at all.
                null -> putNull(field.name)
                is String -> put(field.name, value)
                is Boolean -> put(field.name, if (value) 1L else 0L)
                is Number -> if (field.name != "id" || value.toLong() != 0L) put(field.name, value.toLong())
            }
        }
    }

    fun <T> read(cursor: Cursor, type: Class<T>): T {
        // This needs a no-argument constructor; Kotlin classes whose parameters all have defaults,
        // like the entities, get one.
        val entity = type.getDeclaredConstructor().newInstance()
        for (field in columns(type)) {
            val i = cursor.getColumnIndex(field.name)
            // A column the cursor lacks, or a null in it, leaves the constructor's default in
            // place.
            if (i < 0 || cursor.isNull(i)) continue
            // Primitive field types are boxed first, so long and Long fields both match here;
            // fields of any other type are skipped.
            field.set(entity, when (field.type.kotlin.javaObjectType) {
                String::class.java -> cursor.getString(i)
                Long::class.javaObjectType -> cursor.getLong(i)
                Int::class.javaObjectType -> cursor.getInt(i)
                // This reads back the 1 or 0 that values writes for booleans.
                Boolean::class.javaObjectType -> cursor.getLong(i) != 0L
                else -> continue
            })
        }
        return entity
    }
}

/** A DAO: its database, and the row operations its queries run on a connection. */
open class BaseDao(@JvmField val database: AppDatabase) {
    /**
     * insertOrThrow throws on a constraint failure instead of returning -1; on success it returns
     * the new row id.
     */
    fun insert(db: SQLiteDatabase, table: String, entity: Any): Long = db.insertOrThrow(table, null, EntityRows.values(entity))

    /**
     * Updates the row whose id equals the entity's id and returns how many rows changed.
     */
    fun update(db: SQLiteDatabase, table: String, entity: Any): Int {
        val values = EntityRows.values(entity)
        return db.update(table, values, "id = ?", arrayOf(values.getAsString("id")))
    }

    /** Runs block in a transaction, or as a plain read. */
    fun <R> perform(readOnly: Boolean, block: (SQLiteDatabase) -> R): R = DbUtils.runInTransaction(database, readOnly, !readOnly, block)

    companion object {
        // Reads every row of the query into a new entity; use closes the cursor even when reading
        // throws.
        @JvmStatic
        fun <T> rows(db: SQLiteDatabase, type: Class<T>, sql: String, vararg args: String): List<T> =
            db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(EntityRows.read(c, type)) } }
    }
}

interface DaoHolder {
    fun getDao(): BaseDao
}

class ProfileDao(database: AppDatabase) : BaseDao(database) {
    /** The profile with this uid, or null. */
    fun findProfile(uid: String?): Profile? = perform(true, StringArgBlock(uid ?: "", 3)) as Profile?

    fun insertProfile(profile: Profile): Long = perform(false, ProfileDaoBlock(this, profile, 0)) as Long

    /**
     * Runs in a write transaction; perform returns the result untyped, so it is cast to Int.
     */
    fun updateProfile(profile: Profile): Int = perform(false, ProfileDaoBlock(this, profile, 1)) as Int
}

class ProfileDataDao(database: AppDatabase) : BaseDao(database) {
    /**
     * Returns one profile's rows in id order, which with AUTOINCREMENT keys is the order they were
     * inserted.
     */
    fun getByProfileId(profileId: Long) = perform(true) {
        rows(it, ProfileDataEntity::class.java, "SELECT * FROM profile_data WHERE profileId = ? ORDER BY id", profileId.toString())
    }

    /**
     * Returns the number of rows deleted. Deleting a profile's rows and inserting new ones are
     * separate calls, so each one commits on its own.
     */
    fun deleteByProfileId(profileId: Long) = perform(false) { it.delete("profile_data", "profileId = ?", arrayOf(profileId.toString())) }

    /**
     * The value of perform is the new row id that BaseDao.insert returns.
     */
    fun insert(data: ProfileDataEntity) = perform(false) { insert(it, "profile_data", data) }
}
