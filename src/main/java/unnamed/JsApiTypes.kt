/*
 * Types the JavaScript bridge is built on. Host and HostFragment give the bridge the activity and,
 * on each read, its current player and web view manager. The I-prefixed names are either aliases
 * of the app's own managers or marker interfaces with no members. JsonHelper shares one Jackson
 * mapper and turns any serialization failure into a logged error plus a default string.
 */
package unnamed

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.telvovia.stbemu.activities.MainActivity
import timber.log.Timber

/** What a JS API bridge is attached to. */
interface Host {
    val context: Context
}

/** The main screen as the portal's bridge sees it: the activity, its current player and its web views. */
class HostFragment(val mainActivity: MainActivity) : Host {
    override val context: Context get() = mainActivity
    /**
     * A getter rather than a stored value, so a player switch is seen on the next read.
     */
    val player: Player? get() = mainActivity.getCurrentPlayer()
    val webViewManager_2: WebViewManager get() = mainActivity.getWebViewManager()
}

// The bridge's managers under the names JsApiBridge gives them; the ones a job calls are the app's own.
typealias IUiManager = UiManager
typealias IMediaPlayer = Player
/**
 * These declare no members; they only give the bridge distinct types.
 */
interface INetworkManager
interface ISystemManager
interface IFileSystem
interface IAppSettings
interface IKeyManager
interface IServiceManager
interface IFuse
interface IPortalConfig
interface IDrmManager
interface IVolumeControl
interface IWebViewConfig
interface IComponentProvider
interface IHardwareConfiguration
interface IFirmware

/** A module of the JS API (the first argument of JsApiBridge.fromJson). */
interface JsApiModule

/** A value the bridge hands to JavaScript as a JSON object. */
interface JsonSerializable

/** JSON for the bridge: one Jackson mapper; toJson falls back to the given default. */
object JsonHelper {
    @JvmField
    val mapper = ObjectMapper()

    /** Text from JavaScript made ready for parsing. */
    @JvmStatic
    fun prepare(raw: String): String = raw.trim()

    @JvmStatic
    fun toJson(value: Any?, default: String): String = try {
        mapper.writeValueAsString(value)
    } catch (e: Exception) {
        // A failed write is logged and the caller's default is returned, so toJson always yields a
        // string.
        Timber.e(e)
        default
    }
}

/** The bridge's JSON helpers (toJsonArray, ...) under the name the UPnP callback uses. */
typealias JsonConverter = JsApiBridge.Companion
