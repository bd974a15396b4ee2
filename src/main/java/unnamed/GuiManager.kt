/*
 * Tracks which overlay is shown in the overlay parent and swaps fragments to match. Selecting by
 * id (currentOverlayId) and selecting by entry (selectOverlay) feed into each other, and the shown
 * field stops that from looping. Entry 0's fragment is the splash screen: progress texts from a
 * stream go into its binding state, and hideSplash resets it. The toolbar is found through the
 * overlay parent's root view and toggled between visible and invisible.
 */
package unnamed

import android.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import kotlinx.coroutines.CoroutineScope

/**
 * The main screen's overlays: the current one's fragment in the overlay parent (the splash screen
 * at start, with the progress texts), and the toolbar shown and hidden over the content.
 */
class GuiManager {
    /** A new activity's manager: its overlays are set up again. */
    var fragmentManager: FragmentManager? = null
        set(value) {
            field = value
            // Fragments of the old manager cannot be reused, so the entries and the shown marker
            // are dropped. Otherwise the next selectOverlay could return early, believing the
            // overlay is already shown.
            overlays.clear()
            shown = null
        }
    var overlayParent: ViewGroup? = null
    val overlays = ArrayList<OverlayEntry>()
    lateinit var scope: CoroutineScope
    private var shown: OverlayEntry? = null

    /** Setting the id selects that overlay. */
    var currentOverlayId = -1
        set(value) {
            field = value
            // An id with no matching entry only stores the id; nothing is shown or hidden.
            overlays.firstOrNull { it.getId() == value }?.let { selectOverlay(it, false) }
        }

    /** Progress texts for the splash screen. */
    var progress: Stream<String>? = null
        set(value) {
            field = value
            // Each stream set is subscribed; a stream set earlier is not unsubscribed here. Errors
            // go to Callbacks.onErrorMissing.
            value?.subscribe(ResultSubscriber({ showProgress(it as String) }, Callbacks.onErrorMissing, Callbacks.emptyAction))
        }

    /**
     * Looked up on every access, so it is null until the overlay parent is attached to a view tree
     * that has the toolbar.
     */
    private val toolbar: View? get() = overlayParent?.rootView?.findViewById(R.id.toolbar)

    private val splash: SplashScreenFragment? get() = overlays.firstOrNull { it.getId() == 0 }?.fragment as SplashScreenFragment?

    /** Shows [overlay]'s fragment in the overlay parent, or none; selecting the shown one does nothing. */
    @Suppress("DEPRECATION")
    fun selectOverlay(overlay: OverlayEntry, animate: Boolean) {
        // shown is set before currentOverlayId so the setter's own call back into selectOverlay
        // returns at the identity check. For example, selectOverlay(entry0) sets shown to entry0,
        // the setter finds entry0 again and returns at once.
        if (shown === overlay) return
        shown = overlay
        currentOverlayId = overlay.getId()
        // Without a manager or a parent the overlay still counts as shown, but no fragment
        // transaction is made.
        val manager = fragmentManager ?: return
        val parentId = overlayParent?.id ?: return
        val transaction = manager.beginTransaction()
        val fragment = overlay.fragment
        if (fragment != null) {
            transaction.replace(parentId, fragment)
        } else {
            // An overlay without a fragment, like the toolbar entry, clears whatever fragment sits
            // in the parent.
            manager.findFragmentById(parentId)?.let { transaction.remove(it) }
        }
        // Allowing state loss lets the change be committed even after the activity has saved its
        // state; the change is then not restored if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    fun showOverlay() {
        toolbar?.visibility = View.VISIBLE
    }

    /** Hides the toolbar ([pip]: on entering picture-in-picture). */
    fun hideOverlay(pip: Boolean) {
        // INVISIBLE keeps the toolbar's layout space, so the content below does not move.
        toolbar?.visibility = View.INVISIBLE
    }

    /** Brings the screen in line after a change chosen in the menu: the toolbar goes away. */
    fun update(force: Boolean) = hideOverlay(false)

    /** The GUI button toggles the toolbar. */
    fun onButtonClick() {
        if (toolbar?.visibility == View.VISIBLE) hideOverlay(false) else showOverlay()
    }

    /** Shows [text] on the splash screen once its view is there. */
    fun showProgress(text: String) {
        // Text that arrives before the splash fragment has its binding and state is dropped, not
        // queued.
        val state = splash?.dataBinding?.state ?: return
        state.text = text
        // Notifying the state's observers lets the registered binding mark itself dirty and show
        // the new text on its next pass.
        state.notifyPropertyChanged(0)
    }

    /** The portal is up: the splash screen's state is reset, which hides it. */
    fun hideSplash() {
        splash?.takeIf { it.dataBinding != null }?.resetState()
    }
}
