/*
 * Shows a long toast saying the page cannot be opened.
 */
package unnamed

import android.widget.Toast
import com.omnotv.app.omno.globe.R

fun PageView.showOpenErrorToastContinuation() {
    Toast.makeText(context, R.string.cannot_open_page, Toast.LENGTH_LONG).show()
}
