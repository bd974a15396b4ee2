/*
 * Base for objects exposed to a WebView as JavaScript interfaces. Each instance owns a supervisor
 * coroutine scope on the default dispatcher and keeps its host only through a soft reference. Its
 * lateinit manager fields must be assigned before use. __methods lists the JavaScript-visible
 * method names by reflection, and companion helpers convert between JSON strings and objects
 * through JsonHelper.
 */
package unnamed

import android.content.Context
import android.webkit.JavascriptInterface
import com.fasterxml.jackson.core.JsonProcessingException
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.lang.ref.SoftReference
import timber.log.Timber

abstract class JsApiBridge(host: Host) {

    /**
     * With a SupervisorJob, a failure in one launched coroutine does not cancel the others in this
     * scope.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + CoroutineName("js-api-scope") + SupervisorJob())
    /**
     * The host may be collected under memory pressure, after which host and the getters below
     * return null.
     */
    val hostReference: SoftReference<Host> = SoftReference(host)
    /**
     * Taken once at construction and held strongly, independent of the soft host reference.
     */
    val context: Context = host.context

    // Managers
    lateinit var networkManager: INetworkManager

    /**
     * Reading any of these lateinit managers before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var systemManager: ISystemManager

    lateinit var uiManager: IUiManager

    lateinit var fileSystem: IFileSystem

    lateinit var appSettings: IAppSettings

    lateinit var keyManager: IKeyManager

    lateinit var serviceManager: IServiceManager

    lateinit var fuse: IFuse

    lateinit var portalConfig: IPortalConfig

    lateinit var drmManager: IDrmManager

    lateinit var profileStateProvider: IProfileStateProvider

    lateinit var mediaPlayerHelper: IMediaPlayerHelper

    lateinit var volumeControl: IVolumeControl

    lateinit var webViewConfig: IWebViewConfig

    lateinit var audioController: IComponentProvider

    lateinit var displayManager: IComponentProvider

    lateinit var timeManager: IComponentProvider

    lateinit var hardwareConfiguration: IHardwareConfiguration

    lateinit var firmware: IFirmware


    open fun onAttach() {
    }

    open fun onRelease() {
    }

    /**
     * Open so subclasses can report true, and false by default.
     */
    @JavascriptInterface
    open fun __isStubOrProxy(): Boolean = false

    /** Возвращает список JS‑методов. */
    @JavascriptInterface
    fun __methods(): String {
        val methodNames = mutableListOf<String>()

        // Class.methods includes inherited public methods, so overloads can add the same name more
        // than once.
        for (method in this.javaClass.methods) {
            try {
                val annotation: String? = if (method.isAnnotationPresent(JavascriptInterface::class.java)) {
                    method.name
                } else null

                if (annotation != null) {
                    methodNames += annotation
                }

            } catch (e: NoClassDefFoundError) {
                // If checking the annotation fails to load a class, the name is still listed.
                methodNames.add(method.name)
            } catch (e: Exception) {
                // Any other exception is logged and that method is left out.
                Timber.e(e)
            }
        }
        return toJsonArray(methodNames)
    }

    /** Fallback для неизвестных методов. */
    @JavascriptInterface
    fun __noSuchMethod__(method: String?, defValue: String?): String? {
        // Every unknown call gets back the default it supplied, whatever the method name.
        return defValue
    }

    /**
     * A null host yields null, and a host that is not a HostFragment throws ClassCastException.
     */
    fun getMainActivity(): MainActivity? =
        host?.let { (it as HostFragment).mainActivity }

    fun getMediaPlayer(): IMediaPlayer? =
        host?.let { (it as HostFragment).player as IMediaPlayer? }

    fun getWebViewManager(): WebViewManager? =
        host?.let { (it as HostFragment).webViewManager_2 }

    val host: Host?
        get() = hostReference.get()

    /**
     * Runs the block on the main dispatcher inside the bridge's supervisor scope.
     */
    fun launch(block: suspend () -> Unit) {
        scope.launch(Dispatchers.Main) { block() }
    }

    companion object {
        @JvmStatic
        fun fromJson(module: JsApiModule, raw: String?, type: Class<*>): Any? {
            // Null input returns null without parsing.
            if (raw == null) return null
            return try {
                JsonHelper.mapper.readValue(JsonHelper.prepare(raw), type)
            } catch (e: JsonProcessingException) {
                // Only JsonProcessingException is caught; it is logged and the call returns null.
                Timber.e(e)
                null
            }
        }

        // === утилиты ===
        /** Only checks that [value] is not null. */
        @JvmStatic
        fun require(value: Any, vararg se: Any?) {
        }

        @JvmStatic
        fun toJsonObject(obj: JsonSerializable): String = JsonHelper.toJson(obj, "{}")

        @JvmStatic
        fun toJsonList(list: List<*>): String = JsonHelper.toJson(list, "[]")

        @JvmStatic
        fun toJsonArray(list: List<*>): String = JsonHelper.toJson(list, "[]")

    }
}
