/*
 * Keeps the portal's web views in a map by id and in a stack of soft references whose top is the
 * active view. createWebView adds a full-size view to the current parent and gives it the
 * JavaScript API when the parent belongs to the main activity. It also routes window.open and
 * window.close through one chrome client. Swapping the parent destroys every view, and
 * destroyWebView runs WebViewDestroyCoroutine on scope, so scope and webViewParent must be set
 * before use.
 */
package unnamed

import android.os.Message
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.telvovia.stbemu.activities.MainActivity
import android.widget.FrameLayout
import java.lang.ref.SoftReference
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The portal's web views by id (1 is the portal's), in [webViewParent], the last made on top of
 * [webViewStack].
 */
class WebViewManagerImpl {
    lateinit var scope: CoroutineScope

    /** A new parent (a new main screen) drops the web views of the old one. */
    var webViewParent: FrameLayout? = null
        set(value) {
            // Compared by identity, so setting the same parent again keeps the views; each old
            // view is destroyed before the map and stack are emptied.
            if (field !== value) {
                webViews.values.forEach { it.destroy() }
                webViews.clear()
                webViewStack.clear()
            }
            field = value
        }
    /**
     * Throws NullPointerException while no parent is set.
     */
    val mWebViewParentView: FrameLayout get() = webViewParent!!
    /**
     * Only the top entry is read by getActiveWebView, so a cleared top reference makes it return
     * null even when live views lie below.
     */
    val webViewStack = Stack<SoftReference<AppWebViewImpl>>()
    /**
     * Insertion order keeps getWebViews in creation order.
     */
    private val webViews = LinkedHashMap<Int, AppWebViewImpl>()

    fun getWebView(id: Int): AppWebViewImpl? = webViews[id]

    fun getWebViews(): List<AppWebViewImpl> = webViews.values.toList()

    /** The web view on top of the stack. */
    fun getActiveWebView(): AppWebViewImpl? = webViewStack.lastOrNull()?.get()

    /** The web view [id], made in the parent and put on top of the stack if there is none. */
    fun createWebView(id: Int): AppWebViewImpl {
        // An existing id is returned as it is, without being pushed onto the stack again.
        webViews[id]?.let { return it }
        val parent = mWebViewParentView
        val webView = AppWebViewImpl(parent.context)
        parent.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        (parent.context as? MainActivity)?.let {
            // The JavaScript API is added only when the parent's context is the main activity.
            val api = StbJsApi(HostFragment(it))
            webView.addJavascriptInterface(api, StbJsApi.NAME)
            // The portal's own web view hears the players' states.
            if (id == 1) api.onAttach()
        }
        webView.webChromeClient = windowClient
        webViews[id] = webView
        // The newest view becomes the active one.
        webViewStack.push(SoftReference(webView))
        return webView
    }

    /** Loads [url] into the portal's web view. */
    fun loadPortal(url: String) {
        val webView = createWebView(1)
        webView.loadUrl(url)
        webView.requestFocus()
    }

    /**
     * Changes only drawing order and focus; the stack, and so getActiveWebView, is left as it is.
     */
    fun bringToFront(webView: AppWebViewImpl) {
        webView.bringToFront()
        webView.requestFocus()
    }

    /** Forgets [webView]; the caller takes it out of the parent. */
    fun removeWebView(webView: AppWebViewImpl) {
        // Drops the map entry that holds this view and prunes cleared references from the stack;
        // it neither detaches nor destroys the view.
        webViews.values.remove(webView)
        webViewStack.removeAll { it.get() == null || it.get() === webView }
    }

    /** Removes and destroys web view [id], bringing the next one to front. */
    fun destroyWebView(id: Int): Job = scope.launch { WebViewDestroyCoroutine(this@WebViewManagerImpl, id)() }

    /** A window a page opens gets the web view of the next free id; a window closed is destroyed. */
    private val windowClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Takes the lowest id not in use, so with ids 1 and 3 taken the new window gets 2.
            val id = generateSequence(1) { it + 1 }.first { it !in webViews }
            (resultMsg.obj as WebView.WebViewTransport).webView = createWebView(id)
            resultMsg.sendToTarget()
            // Returning true after sending the transport tells the engine that the window was
            // created.
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Windows are matched by identity, and a window this manager did not make is ignored.
            webViews.entries.find { it.value === window }?.let { destroyWebView(it.key) }
        }
    }
}

typealias WebViewManager = WebViewManagerImpl
