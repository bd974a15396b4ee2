/*
 * Models a stored portal profile and fills in the identifiers a new one lacks. Every column is
 * nullable, so a partial restore can leave unset values alone. Only portalUrl is exposed as
 * non-null: it reads "" in place of null while its backing field keeps the null.
 * createDefaultProfile builds the starting profile and runs prepare on it.
 */
package unnamed

import android.content.Context
import java.util.Random
import java.util.UUID

typealias ProfileEntity = Profile

/**
 * A portal profile, one row of the profiles table. The fields after id are in the order of a
 * backup's BackupProfile.Fields a..X; null is "not set".
 */
class Profile(
    var id: Long = 0L,
    var uid: String? = null,
    var name: String? = null,
    var stbModel: String? = null,
    var serialNumber: String? = null,
    var macAddress: String? = null,
    var deviceId: String? = null,
    var deviceId2: String? = null,
    var signature: String? = null,
    var userAgent: String? = null,
    var imageVersion: String? = null,
    var hardwareVersion: String? = null,
    var firmwareVersion: String? = null,
    var language: String? = null,
    var timezone: String? = null,
    var defaultPlayerName: String? = null,
    var login: String? = null,
    var password: String? = null,
    var ntpServer: String? = null,
    var proxyHost: String? = null,
    var udpProxyUrl: String? = null,
    var screenResolution: String? = null,
    var videoResolution: String? = null,
    var audioLanguages: String? = null,
    var subtitleLanguages: String? = null,
    var videoOutputMode: String? = null,
    /** The key a full-screen player's back press maps to: "back", "exit" or "ok". */
    var playerBackKey: String? = null,
    var externalPlayerPackage: String? = null,
    var iconPath: String? = null,
    var comment: String? = null,
    var extraParams: String? = null,
    var proxyPort: Int? = null,
    var bufferSize: Int? = null,
    var portalPageTimeout: Int? = null,
    var sortOrder: Int? = null,
    var subtitlesEnabled: Boolean? = null,
    var useExtendedMac: Boolean? = null,
    var sendDeviceId: Boolean? = null,
    var sendSerial: Boolean? = null,
    var keepAlive: Boolean? = null,
    var showPlayerInfo: Boolean? = null,
    var hdmiEventsEnabled: Boolean? = null,
    var fullScreenOnStart: Boolean? = null,
    var internalPortal: Boolean? = null,
    var upnpEnabled: Boolean? = null,
    var smbEnabled: Boolean? = null,
    /** Whether playerBackKey applies. */
    var keyMapEnabled: Boolean? = null,
    var createdAt: Long? = null,
    var updatedAt: Long? = null,
    var lastUsedAt: Long? = null,
    portalUrl: String? = null,
) {
    /** The stored column; null (not set) lets a restore keep the stored or default URL. */
    private var portalUrlOrNull: String? = portalUrl
    // Reads "" while the column is unset; any assignment stores a non-null value, so once set
    // through this property the column cannot go back to null.
    var portalUrl: String
        get() = portalUrlOrNull ?: ""
        set(value) { portalUrlOrNull = value }

    // Same value as uid; null until prepare or a load fills it.
    fun getUuid(): String? = uid

    /** Fills what a new profile needs and lacks: uid, MAC address, serial number, creation time. */
    fun prepare() {
        val random = Random()
        // Each field is filled only when null or empty, so prepare can run on an existing profile
        // without changing its identifiers.
        if (uid.isNullOrEmpty()) uid = UUID.randomUUID().toString()
        // Gives a colon-separated address: the fixed first octet "02" followed by five random
        // octets, each formatted ":%02X", e.g. "02:0A:FF:3C:01:9B".
        if (macAddress.isNullOrEmpty()) macAddress = "02" + (1..5).joinToString("") { ":%02X".format(random.nextInt(256)) }
        // The mask keeps the low 52 bits, at most 13 hex digits, and %013X zero-pads to exactly 13
        // uppercase digits, e.g. a random value of 0x1F gives "000000000001F".
        if (serialNumber.isNullOrEmpty()) serialNumber = "%013X".format(random.nextLong() and 0xFFFFFFFFFFFFFL)
        // Wall-clock milliseconds; an existing creation time is kept.
        if (createdAt == null) createdAt = System.currentTimeMillis()
    }
}

/** A new, prepared profile with the defaults; not stored. */
fun createDefaultProfile(context: Context): Profile =
    Profile(name = "Default", portalUrl = "about:blank", language = "en", defaultPlayerName = "exo").apply { prepare() }
