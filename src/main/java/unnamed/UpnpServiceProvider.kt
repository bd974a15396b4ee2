package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** Holds the connection to the UPnP service and the binder it gave while bound. */
class UpnpServiceProvider {
    @Volatile
    var binder: IBinder? = null
        private set

    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }
}
