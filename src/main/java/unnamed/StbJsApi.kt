package unnamed

import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

/** The bridge the app adds to the portal's web views as window.gSTB. */
class StbJsApi(host: Host) : JsApiBridge(host), JsApiModule, UpnpBrowserHost {
    override val upnpBrowser: LazyProvider<UpnpBrowser> = LazyProviders.of(AppComponentHolder.appComponent.upnpBrowserProvider)

    init {
        uiManager = AppComponentHolder.appComponent.uiManagerProvider.get()
    }

    /** The video in front of the portal's page (1) or behind it (0). */
    @JavascriptInterface
    fun SetTopWin(win: Int) {
        VideoOnFrontTask(win, this).run()
    }

    /** The video view in front of the web views. */
    fun attachVideo(parent: FrameLayout) {
        parent.bringToFront()
    }

    /** The web views in front of the video view. */
    fun detachVideo() {
        uiManager.getContentView()?.bringToFront()
    }

    /** Takes the media server described at [location] for the UPnP calls below; returns once connected (on the JS thread). */
    @JavascriptInterface
    fun upnpConnect(location: String) {
        try {
            upnpBrowser.get().connect(URL(location))
        } catch (e: Exception) {
            ER0.a.b(e)
        }
    }

    /** Lists UPnP container [id]; the portal gets the items through onOpenContext. */
    @JavascriptInterface
    fun upnpOpenContext(id: String) {
        launch { UpnpOpenContextCoroutine(this, id)() }
    }

    /** Calls the portal's JavaScript function [method] with the status and a JSON value. */
    override fun invokeCallback(status: Int, method: String, json: String) {
        scope.launch(Dispatchers.Main) {
            getWebViewManager()?.getActiveWebView()?.evaluateJavascript("$method($status, $json)", null)
        }
    }

    companion object {
        /** The name the portal's JavaScript calls the bridge by. */
        const val NAME = "gSTB"
    }
}
