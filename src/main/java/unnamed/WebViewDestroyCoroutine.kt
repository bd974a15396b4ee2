/*
 * Tears down the web view with the given id. It is removed from the owner and the view now on top
 * of the stack is brought forward. It is then cleaned up on the main dispatcher, detached from its
 * parent and destroyed.
 */
package unnamed

import android.view.View
import java.lang.ref.SoftReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebViewDestroyCoroutine(
    private val owner: WebViewManager,
    private val id: Int
) {

    suspend operator fun invoke() {
        // An unknown id returns with nothing changed.
        val webView = owner.getWebView(id) ?: return

        owner.removeWebView(webView)

        val nextViewId = owner.webViewStack
        if (! nextViewId.isEmpty()) {

            val ref = nextViewId.peek() as SoftReference<*>?

            val nextWebView = ref?.get() as WebViewHandle?
            if (nextWebView != null) {
                owner.bringToFront(nextWebView)
            }
        }

        (webView as EmulatorWebView).setWebChromeClient(null)
        // The block is a compiled suspend lambda; the cast lets withContext run it
        withContext(
            Dispatchers.Main,
            WebViewCleanupBlock(webView, null) as (suspend CoroutineScope.() -> Any?)
        )

        val parent = owner.mWebViewParentView
        parent.removeView(webView as View)

        webView.destroy()
    }
}
