/*
 * Shows a long toast with the invalid-URL error message, using the host fragment's context.
 */
package unnamed

import android.widget.Toast
import com.omnotv.app.omno.globe.R

class InvalidUrlToast(
    private val hostFragment: HostFragment
) {

    fun show() {
        Toast.makeText(
            hostFragment.context,
            R.string.err_msg_web_invalid_url,
            Toast.LENGTH_LONG
        ).show()
    }
}
