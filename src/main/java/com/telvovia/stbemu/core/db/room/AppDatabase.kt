/*
 * Opens the app's SQLite database, creates its tables and gives access to them. onCreate builds
 * one table for each entity class in TABLES, plus a key-value settings table. perform is the one
 * path to a database handle and can wrap the work in a transaction. getSetting and putSetting go
 * through it, and putSetting also keeps the lazily loaded Settings object in step with the table.
 */
package com.telvovia.stbemu.core.db.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import unnamed.EntityRows
import unnamed.KeymapEntry
import unnamed.Profile
import unnamed.ProfileDao
import unnamed.ProfileDataDao
import unnamed.ProfileDataEntity
import unnamed.Remote
import unnamed.RemoteKey
import unnamed.Settings

/**
 * The app's own database on the framework's SQLite: profiles and their data rows, settings (key and
 * value as text), remotes, remote keys and key mappings. A null name keeps it in memory.
 */
class AppDatabase(context: Context, name: String? = "stbemu.db") : SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // TABLES keeps its insertion order, so the tables are created with profiles first and
        // key_mappings last.
        for ((table, type) in TABLES) db.execSQL(EntityRows.createSql(table, type))
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun profileDao() = ProfileDao(this)

    fun profileDataDao() = ProfileDataDao(this)

    /** The settings, read once from the settings table; putSetting keeps them current. */
    val settings: Settings by lazy {
        Settings().apply {
            perform(true, false) { db ->
                db.rawQuery("SELECT key, value FROM settings", null).use { c ->
                    while (c.moveToNext()) set(c.getString(0), c.getString(1))
                }
            }
        }
    }

    /** Runs block on the database, in a transaction when asked: DbUtils.runInTransaction and its other names. */
    fun <R> perform(readOnly: Boolean, inTransaction: Boolean, block: (SQLiteDatabase) -> R): R {
        val db = if (readOnly) readableDatabase else writableDatabase
        // Without a transaction, each statement in the block commits on its own.
        if (!inTransaction) return block(db)
        db.beginTransaction()
        try {
            // The transaction is marked successful only when block returns; if block throws,
            // endTransaction in finally rolls every change back and the exception propagates.
            return block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** sql compiled on the writable database; the caller closes it. */
    fun openTransaction(sql: String): SQLiteStatement = writableDatabase.compileStatement(sql)

    fun getSetting(key: String): String? = perform(true, false) { db ->
        db.rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** Stores a setting row; a key naming a Settings field sets that field too. */
    fun putSetting(key: String, value: String?) {
        // The row is written first, then the in-memory field: if settings was never read, the lazy
        // load already sees the new row, and set just repeats it.
        perform(false, true) { putSetting(it, key, value) }
        settings.set(key, value)
    }

    companion object {
        @JvmField
        val TABLES = mapOf(
            "profiles" to Profile::class.java,
            "profile_data" to ProfileDataEntity::class.java,
            "remotes" to Remote::class.java,
            "remote_keys" to RemoteKey::class.java,
            "key_mappings" to KeymapEntry::class.java,
        )

        @JvmStatic
        fun putSetting(db: SQLiteDatabase, key: String, value: String?) =
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", arrayOf(key, value))
    }
}
