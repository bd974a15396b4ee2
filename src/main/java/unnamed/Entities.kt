/*
 * Plain entity classes whose fields become table columns by reflection. Every constructor
 * parameter has a default, which gives the no-argument constructor that reading rows needs, and an
 * id of 0 marks a row not yet inserted.
 */
package unnamed

/**
 * The same class, under the name other code uses.
 */
typealias KeyMappingEntity = KeymapEntry

/** A data row of a profile (a tagged name and value). */
class ProfileDataEntity(
    var id: Long = 0L,
    var profileId: Long = 0L,
    var tag: String? = null,
    var name: String? = null,
    var value: String? = null,
)

/** A remote control allowed to send keys. */
class Remote(
    @JvmField var id: Long = 0L,
    @JvmField var name: String = "",
    @JvmField var password: String? = null,
)

/** A key added to the key-mapping screen. */
class RemoteKey(
    @JvmField var id: Long = 0L,
    @JvmField var keyCode: Int = 0,
    @JvmField var name: String? = null,
)

/** A key mapping: on remote remoteId, key keyCode (of remote key keyId) does action; custom if the user made it. */
class KeymapEntry(
    @JvmField var id: Long = 0L,
    @JvmField var remoteId: Long = 0L,
    @JvmField var keyId: Long = 0L,
    @JvmField var keyCode: Int = 0,
    @JvmField var action: String? = null,
    @JvmField var longPress: Boolean = false,
    @JvmField var custom: Boolean = false,
)
