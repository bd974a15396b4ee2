/*
 * Keeps the app settings as typed fields and moves them to and from text rows by reflection.
 * toEntity turns every column that EntityRows.columns finds into a name and text pair, and set
 * parses one row back into its field. SettingsRepository writes the database's own Settings object
 * back with save, one putSetting per row inside a single dao.perform call.
 */
package unnamed

import com.telvovia.stbemu.core.db.room.AppDatabase

typealias SettingsRepositoryImpl = SettingsRepository

/** The app settings; each field is a row (its name, its value as text) of the settings table. */
class Settings {
    /** "landscape", "reverse_landscape", ... */
    @JvmField var orientation: String = "landscape"
    @JvmField var pipEnabled: Boolean = false
    @JvmField var currentProfileId: Long = 0L
    @JvmField var pauseOnStop: Boolean = false
    @JvmField var skipVolumeReset: Boolean = false
    /**
     * Stored as the constant's name, such as SURFACE_AUTO, and read back only by an exact match on
     * that name.
     */
    @JvmField var aspectRatio: SurfaceMode = SurfaceMode.SURFACE_AUTO
    /** Media session on: handed to the players as PlayerArgs. */
    @JvmField var playerFlag: Boolean = false

    /** The settings table's rows for these fields. */
    fun toEntity(): Map<String, String?> =
        EntityRows.columns(javaClass).associate { f -> f.name to f.get(this)?.let { (it as? Enum<*>)?.name ?: it.toString() } }

    /** Sets the field named key from its text; other keys and null values leave the fields alone. */
    fun set(key: String, value: String?) {
        val field = EntityRows.columns(javaClass).find { it.name == key } ?: return
        if (value == null) return
        // Primitive field types are boxed first so they match the wrapper classes. "true" in any
        // case gives true and any other text gives false, and "42" gives 42L for a Long. A number
        // that does not parse throws NumberFormatException, and an enum name with no match throws
        // NoSuchElementException.
        field.set(this, when (field.type.kotlin.javaObjectType) {
            String::class.java -> value
            Boolean::class.javaObjectType -> value.toBoolean()
            Long::class.javaObjectType -> value.toLong()
            Int::class.javaObjectType -> value.toInt()
            else -> field.type.enumConstants.first { (it as Enum<*>).name == value }
        })
    }
}

/** The settings kept in the app database; `store` is the same settings. */
class SettingsRepository(database: AppDatabase) {
    @JvmField val dao = BaseDao(database)
    /**
     * This is the database's own object, so edits made through settings or store are exactly what
     * save writes.
     */
    @JvmField val settings: Settings = database.settings

    val store: Settings get() = settings

    /** Writes every field of settings to the database. */
    fun save() {
        dao.perform(false) { db -> settings.toEntity().forEach { (key, value) -> AppDatabase.putSetting(db, key, value) } }
    }
}
