/*
 * Reads a media server's description and its ContentDirectory's, then browses containers by
 * sending the SOAP Browse request itself over HttpURLConnection on the IO dispatcher. connect
 * stores the service and the description URL against which browse resolves the control URI. The
 * jupnp Browse callback only parses the reply: its received and failure hooks fill locals that
 * browse turns into a list or an exception. UpnpItemMapper then flattens each DIDL object for the
 * portal.
 */
package unnamed

import dagger.Lazy
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderImpl
import org.jupnp.binding.xml.UDA10ServiceDescriptorBinderImpl
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.message.control.IncomingActionResponseMessage
import org.jupnp.model.message.control.OutgoingActionRequestMessage
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.RemoteDeviceIdentity
import org.jupnp.model.meta.RemoteService
import org.jupnp.model.types.UDAServiceType
import org.jupnp.model.types.UDN
import org.jupnp.support.contentdirectory.callback.Browse
import org.jupnp.support.model.BrowseFlag
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.DIDLObject
import org.jupnp.support.model.container.Container
import org.jupnp.transport.impl.SOAPActionProcessorImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * browse wraps every failure into this type, keeping the original exception as the cause.
 */
class UpnpException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** Who runs a UPnP browse for the portal: the browser, and the portal's callback. */
interface UpnpBrowserHost {
    /**
     * Dagger's Lazy makes the browser on the first get() and returns that same instance
     * afterwards.
     */
    val upnpBrowser: Lazy<UpnpBrowser>

    fun invokeCallback(status: Int, method: String, json: String)
}

/** Browses a media server's ContentDirectory with jupnp: SOAP Browse over HTTP, DIDL-Lite parsed. */
class UpnpBrowser {
    /** The ContentDirectory of the media server taken by [connect]. */
    @Volatile
    var service: RemoteService? = null
    /**
     * Base URL that browse resolves the service's control URI against; connect writes it once a
     * ContentDirectory has been found.
     */
    private var location: URL? = null

    /** Reads the media server's description at [location] and its ContentDirectory's. */
    fun connect(location: URL) {
        // The UDN is a name-based UUID of the location string, so the same location always yields
        // the same device identity.
        val identity = RemoteDeviceIdentity(UDN(UUID.nameUUIDFromBytes(location.toString().toByteArray())), 1800, location, null, null)
        // readText blocks on the network, and connect does not switch threads itself.
        val device = UDA10DeviceDescriptorBinderImpl().describe(RemoteDevice(identity), location.readText())
        val directory = device.findService(UDAServiceType("ContentDirectory"))
            ?: throw UpnpException("No ContentDirectory at $location")
        this.location = location
        // The service descriptor URI is made absolute against the device before its description is
        // fetched and bound to the service.
        service = UDA10ServiceDescriptorBinderImpl().describe(directory, device.normalizeURI(directory.descriptorURI).readText())
    }

    /** The children of container [id]. */
    suspend fun browse(service: RemoteService?, id: String): List<DIDLObject> = withContext(Dispatchers.IO) {
        if (service == null) throw UpnpException("No media server")
        // content stays null unless received ran; then the result is containers followed by items,
        // so 2 folders and 3 tracks give 5 entries with the folders first; otherwise the failure
        // message, or "No result", is thrown.
        var content: DIDLContent? = null
        var error: String? = null
        // No control point executes this Browse; its hooks only collect the outcome once
        // call.success runs below.
        val call = object : Browse(service, id, BrowseFlag.DIRECT_CHILDREN) {
            override fun received(invocation: ActionInvocation<*>, didl: DIDLContent) {
                content = didl
            }

            // Browse reports progress statuses here; they are not needed, so this does nothing.
            override fun updateStatus(status: Status) {}

            override fun failure(invocation: ActionInvocation<*>, response: UpnpResponse?, message: String?) {
                error = message
            }
        }
        try {
            val invocation = call.actionInvocation
            // A relative control path resolves to the same host and port as the description that
            // connect read.
            val url = URL(location, service.controlURI.toString())
            val request = OutgoingActionRequestMessage(invocation, url)
            val soap = SOAPActionProcessorImpl()
            soap.writeBody(request, invocation)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Headers with several values are added one value at a time.
            request.headers.forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
            connection.outputStream.use { it.write(request.bodyBytes) }
            val code = connection.responseCode
            val response = IncomingActionResponseMessage(UpnpResponse(code, connection.responseMessage ?: ""))
            // UPnP reports action errors as HTTP 500 with a SOAP fault body, so the error stream
            // is parsed too; only a missing stream ends in "HTTP code".
            val body = (if (code < 400) connection.inputStream else connection.errorStream) ?: throw UpnpException("HTTP $code")
            response.setBody(body.use { it.readBytes() }.toString(Charsets.UTF_8))
            connection.disconnect()
            soap.readBody(response, invocation)
            invocation.failure?.let { throw UpnpException(it.message, it) }
            // Browse.success parses the DIDL-Lite result and hands it to received; a parse error
            // goes to failure and leaves content null.
            call.success(invocation)
        } catch (e: UpnpException) {
            throw e
        } catch (e: Exception) {
            throw UpnpException(e.message, e)
        }
        (content ?: throw UpnpException(error ?: "No result")).let { it.containers + it.items }
    }
}

/** A UPnP entry as the portal receives it. */
class UpnpItem(
    val id: String?,
    val parentId: String?,
    val title: String?,
    val container: Boolean,
    val url: String?,
    val mimeType: String?,
) : JsonSerializable

/**
 * container is true for Container subclasses; url and mimeType come from the first resource and
 * are both null when there is none.
 */
object UpnpItemMapper {
    @JvmStatic
    fun toDto(item: DIDLObject) = UpnpItem(
        item.id, item.parentID, item.title, item is Container,
        item.firstResource?.value, item.firstResource?.protocolInfo?.contentFormat,
    )
}
