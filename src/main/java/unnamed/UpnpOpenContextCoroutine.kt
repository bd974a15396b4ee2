/*
 * Browses a UPnP container by id and maps each item to a DTO. The list goes as a JSON array to the
 * onOpenContext callback with code 0, returning true. On UpnpException it logs, sends an empty
 * array with code 1 and returns false.
 */
package unnamed

import timber.log.Timber

/**
 * Get files from UPNP
 */
class UpnpOpenContextCoroutine (
    private val browser: UpnpBrowserHost,
    private val id: String
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return try {
            val upnpBrowser = browser.upnpBrowser.get() as UpnpBrowser
            val contents = upnpBrowser.browse(upnpBrowser.service, id)
            val dtoList = contents.map { UpnpItemMapper.toDto(it) }
            browser.invokeCallback(0, "onOpenContext", JsonConverter.toJsonArray(dtoList))
            true
        } catch (e: UpnpException) {
            Timber.e(e, "Upnp exception happened")
            browser.invokeCallback(1, "onOpenContext", JsonConverter.toJsonArray(emptyList<Any>()))
            false
        }
    }
}
