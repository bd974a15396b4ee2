/*
 * Provides the web view that portals run in, with a helper that sends keys as a down/up pair and a
 * cleanup block for before destruction. The view sets its own settings at construction.
 * updateLayout makes it fill its FrameLayout parent again. WebViewCleanupBlock returns a suspend
 * block instead of running it, so the caller chooses the scope and the moment.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope

/** A portal web view: JavaScript on, its keys sent through [inputHandler], laid out in its parent. */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AppWebViewImpl(context: Context) : WebView(context) {
    val inputHandler = InputHandlerImpl(this)

    /** The parent the web view is placed in. */
    val parentView: FrameLayout? get() = parent as? FrameLayout

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // window.open and window.close reach the chrome client the web view manager sets.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With a WebViewClient set, the web view loads clicked links itself instead of handing
        // them to another app.
        webViewClient = WebViewClient()
    }

    /** Fills the parent again (after the system bars changed). */
    fun updateLayout() {
        // Match-parent params in both directions replace any earlier ones; requestLayout then
        // measures the view against the parent's current size.
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        requestLayout()
    }
}

typealias EmulatorWebView = AppWebViewImpl
typealias WebViewHandle = AppWebViewImpl
typealias WebViewWrapper = AppWebViewImpl

/** The portal's keys. */
enum class InputKey(val keyCode: Int) {
    /**
     * The page receives these key codes, so BTN_BACK, for example, arrives as the delete key.
     */
    BTN_BACK(KeyEvent.KEYCODE_DEL),
    BTN_EXIT(KeyEvent.KEYCODE_ESCAPE),
    BTN_OK(KeyEvent.KEYCODE_ENTER),
}

/** Sends keys to a web view as a press and a release. */
class InputHandlerImpl(private val view: View) {
    fun sendKey(key: InputKey) {
        // Each KeyEvent carries no meta state and no repeat; sending down before up lets the page
        // see one complete press.
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key.keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key.keyCode))
    }
}

/** The web view stops loading and forgets its pages before it is destroyed. */
fun WebViewCleanupBlock(webView: AppWebViewImpl, continuation: Any?): suspend CoroutineScope.() -> Any? = {
    webView.stopLoading()
    webView.clearHistory()
    webView.onPause()
}
