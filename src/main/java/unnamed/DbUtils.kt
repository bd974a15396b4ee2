/*
 * Every call of these objects ends in AppDatabase.perform with its arguments unchanged, so the
 * rules for choosing connections and transactions live in that one place. BaseDao.perform, for
 * instance, passes inTransaction as the opposite of readOnly: writes run in one transaction that
 * commits when the block returns, while reads run without one.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import com.telvovia.stbemu.core.db.room.AppDatabase

/**
 * Runs a block on the database: readOnly picks the connection, inTransaction wraps the block in a
 * transaction committed when it returns. DatabaseExtensions.performBlocking, DatabaseCalls.perform
 * and DbQueries.runQuery are this one call under other names.
 */
object DbUtils {
    @JvmStatic
    fun <R> runInTransaction(database: AppDatabase, readOnly: Boolean, inTransaction: Boolean, block: (SQLiteDatabase) -> R): R =
        database.perform(readOnly, inTransaction, block)
}

object DatabaseExtensions {
    @JvmStatic
    fun <R> performBlocking(database: AppDatabase, readOnly: Boolean, inTransaction: Boolean, block: (SQLiteDatabase) -> R): R =
        DbUtils.runInTransaction(database, readOnly, inTransaction, block)
}

object DatabaseCalls {
    @JvmStatic
    fun <R> perform(database: AppDatabase, readOnly: Boolean, inTransaction: Boolean, block: (SQLiteDatabase) -> R): R =
        DbUtils.runInTransaction(database, readOnly, inTransaction, block)
}

object DbQueries {
    @JvmStatic
    fun <R> runQuery(database: AppDatabase, readOnly: Boolean, inTransaction: Boolean, block: (SQLiteDatabase) -> R): R =
        DbUtils.runInTransaction(database, readOnly, inTransaction, block)
}
