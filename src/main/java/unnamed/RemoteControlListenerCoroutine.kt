/*
 * Listens for remote-control key packets on UDP port 9999 at the owner's address and passes each
 * decoded KeyAction to onKeyDown. A Wi-Fi multicast lock named after the owner's id is held for
 * the whole run and released in finally. Each receive runs on the IO dispatcher, a null result is
 * skipped, and the loop ends once the scope is no longer active.
 */
package unnamed

import android.content.Context
import android.net.wifi.WifiManager
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import timber.log.Timber

class RemoteControlListenerCoroutine(
    private val context: Context,
    private val onKeyDown: (KeyAction) -> Unit,
    private val owner: RemoteControlServer
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val multicastLockHolder = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        val multicastLock = multicastLockHolder.createMulticastLock(
            "ptclock" + owner.id
        )
        multicastLock.acquire()
        try {
            DatagramChannel.open().use { channel ->
                channel.socket().use { socket ->
                    socket.reuseAddress = true
                    socket.bind(
                        InetSocketAddress(owner.address, 9999)
                    )
                    // A 100 ms timeout keeps a receive from blocking longer than that while no
                    // packets arrive.
                    socket.soTimeout = 100
                    while (scope.isActive) {
                        // The block is a compiled suspend lambda; the cast lets withContext run it
                        val value = withContext(
                            Dispatchers.IO,
                            ReceiveKeyActionBlock(socket, owner, null) as (suspend CoroutineScope.() -> KeyAction?)
                        )
                        if (value != null) {
                            onKeyDown(value)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope sees it; the finally block still releases the
            // lock.
            throw e
        } catch (e: Exception) {
            // Bind failures end here, and are logged instead of rethrown.
            Timber.e("Cannot start remote control listener: %s", e.message)
        } finally {
            if (multicastLock.isHeld) {
                multicastLock.release()
            }
        }
    }
}
