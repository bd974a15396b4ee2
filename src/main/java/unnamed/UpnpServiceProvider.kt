/*
 * Holds a ServiceConnection for binding the UPnP service; both callbacks are empty, so connecting
 * or losing the service changes no state here.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** Holds the connection to the UPnP service. */
class UpnpServiceProvider {
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
}
