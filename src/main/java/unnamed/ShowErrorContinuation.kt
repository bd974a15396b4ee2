/*
 * Shows an error dialog for the exception after switching to the main dispatcher.
 */
package unnamed

import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.showErrorContinuation(e: Exception) {
    withContext(Dispatchers.Main) {
        showErrorDialog(e)
    }
}
