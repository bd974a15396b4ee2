/*
 * Tests the remote-control server end to end. Datagrams from a loopback socket must become key
 * presses on the portal web view, through key mappings stored per remote. The settings screen must
 * restart, rename, password-protect, stop and start the server. startPortal swaps the web view's
 * internal provider for a proxy whose view delegate records key-down codes, so delivered keys can
 * be compared in order. Discovery replies show whether the server is up and under which name, and
 * change() waits for the previous listener session to complete before the restarted server is
 * probed.
 */
package unnamed

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewProvider
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreference
import com.telvovia.stbemu.activities.AppSettings
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.prefs.fragments.CommonSettingsFragment
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Datagrams go to the remote-control server on 127.0.0.1:9999; the portal's web view records the keys it gets. */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * The 300 ms receive timeout lets discovery return null quickly when no server answers.
     */
    private val socket = DatagramSocket(0, loopback).apply { soTimeout = 300 }
    /**
     * A thread-safe list for the key-down codes the recorder captures; awaitKeys compares it and
     * then clears it.
     */
    private val keys = CopyOnWriteArrayList<Int>()

    @After fun close() = socket.close()

    /**
     * Every datagram goes to port 9999 on the loopback address.
     */
    private fun send(json: String) = json.toByteArray().let { socket.send(DatagramPacket(it, it.size, loopback, 9999)) }

    private fun key(remote: String, keyCode: Int, press: Int = 0, password: String = "") =
        send("""{"remote":"$remote","password":"$password","keyCode":$keyCode,"press":$press}""")

    /** The name the server answers discovery with, null when none answers. */
    private fun discover(): String? {
        send("""{"discover":true}""")
        val packet = DatagramPacket(ByteArray(256), 256)
        // receive blocks for at most the socket's 300 ms timeout; a timeout means no server
        // answered.
        return try { socket.receive(packet); String(packet.data, 0, packet.length) } catch (e: SocketTimeoutException) { null }
    }

    private fun awaitName(name: String?) {
        // The exact JSON reply expected; a null name means no reply at all.
        val expected = name?.let { """{"name":"$it"}""" }
        var got: String? = "?"
        // Discovery is re-sent on every poll, so a server that starts late is still found; the
        // assert then reports the last answer.
        until { got = discover(); got == expected }
        assertEquals(expected, got)
    }

    /** Starts the app as a launcher tap and records the key-down codes its portal web view receives. */
    private fun startPortal() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val manager = AppComponentHolder.appComponent.webViewManagerProvider.get()
        until { manager.getActiveWebView() != null }
        val view: WebView = manager.getActiveWebView()!!
        // Replaces the web view's private provider field with a proxy that routes its view
        // delegate through the recorder.
        val field = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
        val provider = field.get(view) as WebViewProvider
        val delegate = provider.viewDelegate
        val loader = WebViewProvider::class.java.classLoader
        // The recorder keeps the key code of each ACTION_DOWN and returns true for every key
        // event, so the real delegate never sees them. All other calls go to the original
        // delegate, with a null argument array passed as empty.
        val recorder = Proxy.newProxyInstance(loader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, m, a ->
            if (m.name == "dispatchKeyEvent") (a[0] as KeyEvent).run { if (action == KeyEvent.ACTION_DOWN) keys += keyCode; true }
            else m.invoke(delegate, *(a ?: emptyArray()))
        }
        // Only getViewDelegate is redirected to the recorder; all other provider calls reach the
        // original provider.
        field.set(view, Proxy.newProxyInstance(loader, arrayOf(WebViewProvider::class.java)) { _, m, a ->
            if (m.name == "getViewDelegate") recorder else m.invoke(provider, *(a ?: emptyArray()))
        })
    }

    /** Changes a setting, checks the toast, then waits until the listener running before has stopped. */
    private fun change(toast: String, block: () -> Unit) {
        // The session running before the change; null means no listener was running, and the wait
        // below then passes at once.
        val old = AppComponentHolder.appComponent.remoteControlManagerProvider.get().session
        block()
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // True once the old session has completed, or at once if there was none.
        assertTrue(until { old?.isCompleted != false })
    }

    private fun awaitKeys(vararg expected: Int) {
        // Waits until enough keys have arrived, then idles another 300 ms so any extra key would
        // show up before the exact comparison.
        until { keys.size >= expected.size }
        until(300) { false }
        assertEquals(expected.toList(), keys.toList())
        keys.clear()
    }

    @Test
    fun remoteKeysReachPortalThroughStoredMappings() {
        val repo = AppComponentHolder.appComponent.remoteRepositoryProvider.get()
        // saveRemote returns the id that the mappings below refer to.
        val tv = repo.saveRemote(Remote(0L, "tv", null))
        val other = repo.saveRemote(Remote(0L, "other", null))
        fun map(remote: Long, keyCode: Int, action: String, long: Boolean = false) =
            repo.saveMapping(KeymapEntry(0L, remote, 0L, keyCode, action, long, false))
        map(tv, 23, "KEYCODE_DPAD_UP")
        map(other, 21, "KEYCODE_MENU")
        // Keys 7 and 8 each have a short and a long mapping, saved in opposite orders.
        map(tv, 7, "KEYCODE_INFO"); map(tv, 7, "KEYCODE_PROG_RED", true)
        map(tv, 8, "KEYCODE_PROG_GREEN", true); map(tv, 8, "KEYCODE_GUIDE")
        // A mapping whose action names no known key.
        map(tv, 9, "NO_SUCH_KEY")
        startPortal()
        awaitName("robolectric")

        key("tv", 23); key("tv", 23, press = 1)
        key("tv", 7); key("tv", 7, 1); key("tv", 7, 2)
        key("tv", 8); key("tv", 8, 1); key("tv", 8, 2)
        key("tv", 9); key("tv", 21); key("nobody", 23)
        // A malformed datagram is dropped, and later datagrams are still handled.
        send("not json")
        key("tv", 22)
        // The two datagrams for 23 yield one DPAD_UP. The three for 7 yield INFO then PROG_RED,
        // and the three for 8 yield GUIDE then PROG_GREEN: delivery follows the datagrams, not the
        // order the mappings were saved. The unknown action (9), another remote's mapping (21), an
        // unknown remote (23) and an unmapped code (22) all pass through as their raw codes.
        awaitKeys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_RED,
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN, 9, 21, 23, 22)
    }

    @Test
    fun commonSettingsRestartServer() {
        startPortal()
        awaitName("robolectric")
        // Opens the settings activity straight on CommonSettingsFragment, with headers hidden.
        val settings = Robolectric.buildActivity(AppSettings::class.java, Intent()
            .putExtra(":android:show_fragment", CommonSettingsFragment::class.java.name)
            .putExtra(":android:no_headers", true)).setup().get()
        @Suppress("DEPRECATION")
        val fragment = settings.fragmentManager.fragments.filterIsInstance<CommonSettingsFragment>().single()

        val restarting = "Restarting remote control service"
        // Setting a password restarts the server and shows the restarting toast.
        change(restarting) { (fragment.findPreference("rc_password") as EditTextPreference).text = "secret" }
        awaitName("robolectric")
        // Only the datagram with the matching password gets through, so 20 alone is delivered.
        key("x", 22); key("x", 21, password = "wrong"); key("x", 20, password = "secret")
        awaitKeys(20)

        // Renaming restarts the server, and discovery then answers with the new name.
        change(restarting) { (fragment.findPreference("rc_device_name") as EditTextPreference).text = "Living room" }
        awaitName("Living room")

        val enabled = fragment.findPreference("rc_enabled") as SwitchPreference
        change("Stopping remote control service") { enabled.isChecked = false }
        // Once the server is disabled, discovery gets no reply.
        awaitName(null)
        change("Starting remote control service") { enabled.isChecked = true }
        awaitName("Living room")
        // The password still applies after the server is stopped and started again.
        key("x", 19, password = "secret")
        awaitKeys(19)
    }
}
