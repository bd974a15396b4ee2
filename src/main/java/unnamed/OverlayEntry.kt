/*
 * One overlay slot. Id 0 lazily makes a single SplashScreenFragment and reuses it every time;
 * other ids have no fragment.
 */
package unnamed

import android.app.Fragment
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment

/** An overlay of the main screen: 0 is the splash screen (a fragment), 1 the toolbar. */
class OverlayEntry(private val id: Int) {
    fun getId(): Int = id

    /** What is shown in the overlay parent for this overlay, made on first use. */
    val fragment: Fragment? by lazy { if (id == 0) SplashScreenFragment() else null }
}
