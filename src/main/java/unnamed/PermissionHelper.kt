/*
 * Checks for the external storage read permission. If it is missing, a toast explains why and the
 * system request is started, and false tells the caller to wait for the result callback.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast

object PermissionHelper {
    /**
     * True when storage may be read; otherwise shows [messageId], asks for the permission with
     * [requestCode] (the answer reaches onRequestPermissionsResult) and returns false.
     */
    @JvmStatic
    fun checkPermission(requestCode: Int, activity: Activity, messageId: Int): Boolean {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        // When the permission is already granted, no toast or request is made.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show()
        // The request is asynchronous; the caller's requestCode is how the answer in
        // onRequestPermissionsResult is matched.
        activity.requestPermissions(arrayOf(permission), requestCode)
        return false
    }
}
