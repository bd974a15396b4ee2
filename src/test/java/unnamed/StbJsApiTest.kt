/*
 * Drives the portal bridge as the portal's JavaScript would. It runs against a MainActivity under
 * Robolectric and a local HTTP server that serves as portal, UPnP media server and HLS source.
 * start() stores a profile that points at the served page and launches the activity on it. It
 * returns the activity with the StbJsApi registered on web view 1. Each test calls bridge methods
 * directly and then waits with until for the effect: the JavaScript the app evaluates back into
 * the web view, the current player's fields, or which view is last in its parent. Every test
 * instance creates and starts its own server, and @After stops it.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.omnotv.app.omno.globe.R
import com.sun.net.httpserver.HttpServer
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.gui.menu.MASTER
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import jcifs.CloseableIterator
import jcifs.ResourceFilter
import jcifs.SmbResource
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bridge (gSTB) the app adds to the portal's web view, called as the portal's JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class StbJsApiTest {
    /**
     * Port 0 makes the system pick a free loopback port, read back through server.address for
     * base.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Routes by path. Any other path, such as the /ctl control URL named in DESC, is treated
        // as a SOAP Browse. A body asking for ObjectID 0 gets the two-entry result; anything else
        // gets a 500 fault carrying UPnP error 701.
        createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/portal.html" -> 200 to "<script>gSTB.SetTopWin(0)</script>"
                "/desc.xml" -> 200 to DESC
                "/cds.xml" -> 200 to SCPD
                "/a.m3u8", "/b.m3u8" -> 200 to MASTER + "#EXTINF:60.0,\na.ts\n#EXT-X-ENDLIST\n"
                else -> if ("<ObjectID>0</ObjectID>" in ex.requestBody.readBytes().decodeToString())
                    // The DIDL travels as text inside the Result element, so it is escaped. & goes
                    // first, or the &lt; and &gt; made next would become &amp;lt; and &amp;gt;.
                    200 to soap("<u:BrowseResponse xmlns:u=\"$CD\"><Result>${DIDL.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}" +
                        "</Result><NumberReturned>2</NumberReturned><TotalMatches>2</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse>")
                else 500 to soap("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError " +
                    "xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault>")
            }
            val bytes = body.replace("BASE", base).toByteArray()
            // Every response, the playlists included, is labelled as XML.
            ex.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
            // The length is the byte count of the UTF-8 body, not its character count.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Advances the main looper by 20 ms so view changes posted to the main thread run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The main screen on a profile whose portal is the served page, and the portal's gSTB. */
    private fun start(profile: Profile = Profile(name = "p")): Pair<MainActivity, StbJsApi> {
        // Any profile passed in has its portal replaced by the served page.
        profile.portalUrl = "$base/portal.html"
        val id = AppComponentHolder.appComponent.profileRepositoryProvider.get().insertProfile(profile)
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("profile-id", id)).setup().get()
        // Waits until web view 1 has loaded the portal and a player exists, before the bridge is
        // fetched.
        assertTrue(until { a.getWebViewManager().getWebView(1)?.let { shadowOf(it).lastLoadedUrl } == "$base/portal.html" && a.getCurrentPlayer() != null })
        return a to shadowOf(a.getWebViewManager().getWebView(1)).getJavascriptInterface(StbJsApi.NAME) as StbJsApi
    }

    /**
     * The last child of a view's parent, which a ViewGroup draws over the others by default.
     */
    private fun top(v: View) = (v.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    @Test
    fun methodsDefaultsJsonAndVideoOnFront() {
        val (a, api) = start()
        val mapper = JsonHelper.mapper
        // __methods returns a JSON list of names; containsAll allows names beyond these.
        assertTrue(mapper.readValue(api.__methods(), List::class.java).containsAll(listOf("__isStubOrProxy", "__methods",
            "__noSuchMethod__", "SetTopWin", "upnpConnect", "upnpOpenContext", "Play", "Pause", "Continue", "Stop", "SetVolume")))
        // A case-sensitive substring test on the raw JSON, so GetAudioPIDs does not match.
        assertFalse("pids" in api.__methods())
        // The unknown method's name is given with a value, and that value comes back unchanged.
        assertEquals("7", api.__noSuchMethod__("getVolume", "7"))
        // Leading and trailing whitespace around the JSON is accepted.
        assertEquals(mapOf("a" to listOf(1, "b")), JsApiBridge.fromJson(api, " {\"a\":[1,\"b\"]}\n", Map::class.java))
        // Malformed or null JSON gives null instead of throwing.
        assertNull(JsApiBridge.fromJson(api, "{a", Map::class.java))
        assertNull(JsApiBridge.fromJson(api, null, Map::class.java))
        // Comparing trees makes key order irrelevant; unset url and mimeType must appear as JSON
        // null.
        assertEquals(mapper.readTree("""{"id":"1","parentId":"0","title":"T","container":true,"url":null,"mimeType":null}"""),
            mapper.readTree(JsApiBridge.toJsonObject(UpnpItem("1", "0", "T", true, null, null))))
        // Reading x throws, so serializing this object fails. toJsonObject then gives {} and
        // toJsonArray gives [].
        val bad = object : JsonSerializable { val x: Int get() = error("x") }
        assertEquals("{}", JsApiBridge.toJsonObject(bad))
        assertEquals("[1,\"a\"]", JsApiBridge.toJsonList(listOf(1, "a")))
        assertEquals("[]", JsApiBridge.toJsonArray(listOf(bad)))
        // video on front (1) and back (0): the player's flag at once, the views on the main thread
        assertTrue(until { a.getCurrentPlayer() != null })
        val player = a.getCurrentPlayer()!!
        val video = a.findViewById<View>(R.id.video_container)
        val content = a.findViewById<View>(R.id.view_pager_content)
        val toolbar = a.findViewById<View>(R.id.toolbar_container)
        // isOnFront flips during the call, but the views are reordered only after the looper is
        // idled. The toolbar stays last in both orders.
        api.SetTopWin(1)
        assertTrue(player.isOnFront)
        idle()
        assertSame(video, top(video))
        assertSame(toolbar, top(toolbar))
        api.SetTopWin(0)
        assertFalse(player.isOnFront)
        idle()
        assertSame(content, top(content))
        assertSame(toolbar, top(toolbar))
    }

    @Test
    fun upnpOpenContextCallsThePortalBack() {
        val (a, api) = start()
        val web = shadowOf(a.getWebViewManager().getActiveWebView())
        // Reads the device description and then the service description at its SCPDURL, both from
        // this server.
        api.upnpConnect("$base/desc.xml")
        // Browsing 0 takes the server's ObjectID 0 branch.
        api.upnpOpenContext("0")
        assertTrue(until { web.lastEvaluatedJavascript != null })
        val js = web.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("onOpenContext(0, "))
        // The call has the form onOpenContext(status, array). The text after the first comma and
        // space, minus the closing parenthesis, is the JSON array.
        val items = JsonHelper.mapper.readTree(js.substringAfter(", ").dropLast(1))
        assertEquals(listOf("Movies", "Clip"), items.map { it["title"].asText() })
        assertEquals(listOf(true, false), items.map { it["container"].asBoolean() })
        // The res URL has had BASE replaced by the server's address.
        assertEquals("$base/clip.mp4", items[1]["url"].asText())
        assertEquals("video/mp4", items[1]["mimeType"].asText())
        // the server answers a UPnP error: status 1 with an empty array
        api.upnpOpenContext("9")
        assertTrue(web.lastEvaluatedJavascript, until { web.lastEvaluatedJavascript == "onOpenContext(1, [])" })
    }

    @Test
    fun smbNamesCloseEachChildAndReportFailures() {
        val closed = ArrayList<String>()
        // Records its own name when closed, so the order of closing can be checked.
        class Child(name: String) : SmbFile("smb://127.0.0.1/share/$name") {
            override fun close() { closed += name }
        }
        val dir = object : SmbFile("smb://127.0.0.1/share/") {
            override fun children(filter: ResourceFilter): CloseableIterator<SmbResource> {
                // Both children are passed through the caller's filter, so the expected names show
                // that both pass it.
                val list = mutableListOf<SmbResource>(Child("a.ts"), Child("b/")).filter { filter.accept(it) }.toMutableList()
                return object : CloseableIterator<SmbResource>, MutableIterator<SmbResource> by list.iterator() {
                    override fun close() { closed += "iterator" }
                }
            }
        }
        assertArrayEquals(arrayOf("a.ts", "b/"), runBlocking { listSmbNamesContinuation(dir) })
        // Each child is closed in listing order, and the iterator after them.
        assertEquals(listOf("a.ts", "b/", "iterator"), closed)
        // no server on the port: jcifs' failure comes out as an SmbException
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The connection failure reaches the caller of the suspend function as an SmbException.
        assertThrows(SmbException::class.java) { runBlocking { listSmbNamesContinuation(SmbFile("smb://127.0.0.1:$port/share/")) } }
        // through the portal's bridge: the error status and an empty array
        val (a, api) = start()
        val web = shadowOf(a.getWebViewManager().getActiveWebView())
        // The same failure through the bridge gives status 1 and an empty array instead of an
        // exception.
        api.smbOpenContext("smb://127.0.0.1:$port/share/")
        assertTrue(until { web.lastEvaluatedJavascript == "onSmbOpenContext(1, [])" })
    }

    @Test
    fun destroyedWebViewLeavesAndTheNextComesToFront() {
        val (a, _) = start()
        val m = a.getWebViewManager()
        val two = m.createWebView(2)
        val three = m.createWebView(3)
        // Web view 1 is brought to front after 2 and 3 exist. The assertions below expect 2, not
        // 1, to become active and top once 3 is gone.
        m.bringToFront(m.getWebView(1)!!)
        m.destroyWebView(3)
        // Destruction happens later, so the test waits for it; onPause must have come before it.
        assertTrue(until { shadowOf(three).wasDestroyCalled() })
        assertTrue(shadowOf(three).wasOnPauseCalled())
        assertNull(m.getWebView(3))
        assertSame(two, m.getActiveWebView())
        assertNull(three.parent)
        assertSame(two, top(two))
    }

    /** The portal plays, pauses, resumes, seeks and stops streams through gSTB, and hears each state as stbEvent.onEvent. */
    @Test
    fun portalDrivesThePlayerAndHearsItsStates() {
        val (a, api) = start()
        val web = shadowOf(a.getWebViewManager().getActiveWebView())
        // Waits for an exact last script, and puts the last script seen in the failure message.
        fun heard(js: String) = assertTrue(web.lastEvaluatedJavascript, until { web.lastEvaluatedJavascript == "stbEvent.onEvent($js)" })
        // The auto prefix is not part of the URL the player gets.
        api.Play("auto $base/a.m3u8")
        heard("4, \"EVENT_PLAY_START\"")
        val player = a.getCurrentPlayer()!!
        assertEquals("$base/a.m3u8", player.videoUrl)
        assertTrue(api.IsPlaying())
        // The served playlist has one 60-second segment.
        assertEquals(60, api.GetMediaLen())
        api.Pause()
        heard("0, \"EVENT_PAUSED\"")
        assertFalse(api.IsPlaying())
        api.Continue()
        heard("4, \"EVENT_PLAY_START\"")
        api.SetPosTime(30)
        // Greater or equal, because the position can move past 30 before it is read.
        assertTrue(until { api.GetPosTime() >= 30 })
        // A URL without a prefix; the same player object switches to it.
        api.Play("$base/b.m3u8")
        assertTrue(until { player.videoUrl == "$base/b.m3u8" && api.IsPlaying() })
        api.Stop()
        assertTrue(until { !api.IsPlaying() })
        // a source that can't be opened: an unknown scheme, a refused RTSP connection
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        for (url in listOf("htp://nowhere.invalid/clip.ts", "rtsp://127.0.0.1:$port/live")) {
            // Evaluating an empty script overwrites the last script seen. Otherwise the second URL
            // would pass on the first URL's EVENT_HTTP_ERROR.
            a.getWebViewManager().getActiveWebView()!!.evaluateJavascript("", null)
            api.Play(url)
            heard("5, \"EVENT_HTTP_ERROR\"")
            assertFalse(api.IsPlaying())
        }
    }

    /** Volume, mute, the video window, the aspect ratio and the tracks, set by the portal on the current player. */
    @Test
    fun portalSetsVolumeWindowAspectAndTracks() {
        val (a, api) = start()
        val surface = a.findViewById<View>(R.id.video_surface)
        // The surface fits w:h when |width*h - height*w| <= w, so the height may be off by one
        // pixel. For 16:9 at width 720, heights 404 to 406 pass, since 720*9 = 6480 and 404*16 =
        // 6464, and 403 fails.
        fun fits(w: Int, h: Int, margin: FrameLayout.LayoutParams.() -> Boolean) = until {
            (surface.layoutParams as FrameLayout.LayoutParams).run { height > 0 && Math.abs(width * h - height * w) <= w && margin() }
        }
        // the first viewport, a 4:3 window, is filled before the stream's size is known...
        api.SetViewport(720, 540, 480, 270)
        // 720*3 - 540*4 = 0, so a 720 by 540 surface passes as 4:3.
        assertTrue(fits(4, 3) { topMargin == 0 })
        // the portal's subtitle languages pick French, the first track of its group, at the start
        api.SetSubtitles(true)
        api.SetSubtitleLangs("fra", "ita")
        api.Play("auto $base/a.m3u8")
        // Waits for the stream's tracks to be known before the player and its subtitle pick are
        // read.
        assertTrue(until { api.IsPlaying() && api.GetAudioPIDs().contains("de") })
        val player = a.getCurrentPlayer()!!
        assertTrue(until { player.subtitlePID?.languages?.contains("fr") == true })
        assertFalse(player.isFullScreen)
        // ...then the 16:9 stream fits its width, centred
        assertTrue(fits(16, 9) { topMargin > 0 && leftMargin == 0 })
        api.SetVolume(40)
        assertTrue(until { api.GetVolume() == 40 })
        api.SetMute(1)
        assertTrue(until { api.GetMute() == 1 })
        // With 1 as its first argument, SetPIG leaves the player in full screen.
        api.SetPIG(1, 256, 0, 0)
        assertTrue(until { player.isFullScreen })
        // SetAspect takes the ordinal of a SurfaceMode.
        api.SetAspect(SurfaceMode.SURFACE_16_10.ordinal)
        assertTrue(until { player.aspectRatio == SurfaceMode.SURFACE_16_10 })
        val audio = JsonHelper.mapper.readTree(api.GetAudioPIDs())
        // Entries with pid -1 are skipped, leaving the stream's two audio languages in order.
        assertEquals(listOf("en", "de"), audio.filter { it["pid"].asInt() != -1 }.map { it["lang"][0].asText() })
        val de = audio.first { it["lang"][0].asText() == "de" }["pid"].asInt()
        api.SetAudioPID(de)
        assertTrue(until { api.GetAudioPID() == de })
        val it = JsonHelper.mapper.readTree(api.GetSubtitlePIDs()).first { it["lang"][0].asText() == "it" }["pid"].asInt()
        api.SetSubtitlePID(it)
        assertTrue(until { api.GetSubtitlePID() == it })
    }

    /** The profile's UDP proxy rewrites a multicast URL the portal plays. */
    @Test
    fun profileProxyRewritesMulticast() {
        val (a, api) = start(Profile(name = "p", udpProxyUrl = "http://127.0.0.1:4022"))
        api.Play("udp://239.0.0.1:1234")
        assertTrue(until { a.getCurrentPlayer()?.videoUrl == "http://127.0.0.1:4022/udp/239.0.0.1:1234" })
    }

    companion object {
        /**
         * The ContentDirectory service type, named in DESC and used as the namespace of the Browse
         * response.
         */
        const val CD = "urn:schemas-upnp-org:service:ContentDirectory:1"
        /**
         * Wraps a body in a SOAP envelope, for both the Browse result and the fault.
         */
        fun soap(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"
        /**
         * The device description lists one ContentDirectory service. Its description and control
         * URLs are paths on this server, and /ctl falls to the handler's SOAP branch.
         */
        val DESC = """<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
            <device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>t</friendlyName><manufacturer>t</manufacturer>
            <modelName>t</modelName><UDN>uuid:00000000-0000-0000-0000-000000000001</UDN><serviceList><service><serviceType>$CD</serviceType>
            <serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>/cds.xml</SCPDURL><controlURL>/ctl</controlURL>
            <eventSubURL>/evt</eventSubURL></service></serviceList></device></root>"""
        private fun arg(name: String, dir: String, v: String) = "<argument><name>$name</name><direction>$dir</direction><relatedStateVariable>$v</relatedStateVariable></argument>"
        private fun v(name: String, type: String) = "<stateVariable sendEvents=\"no\"><name>$name</name><dataType>$type</dataType></stateVariable>"
        /**
         * Declares the Browse action with its arguments and state variables, which the UPnP client
         * needs before it can send Browse.
         */
        val SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>" +
            "<actionList><action><name>Browse</name><argumentList>" + arg("ObjectID", "in", "A_ARG_TYPE_ObjectID") +
            arg("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag") + arg("Filter", "in", "A_ARG_TYPE_Filter") + arg("StartingIndex", "in", "A_ARG_TYPE_Index") +
            arg("RequestedCount", "in", "A_ARG_TYPE_Count") + arg("SortCriteria", "in", "A_ARG_TYPE_SortCriteria") + arg("Result", "out", "A_ARG_TYPE_Result") +
            arg("NumberReturned", "out", "A_ARG_TYPE_Count") + arg("TotalMatches", "out", "A_ARG_TYPE_Count") + arg("UpdateID", "out", "A_ARG_TYPE_UpdateID") +
            "</argumentList></action></actionList><serviceStateTable>" + v("A_ARG_TYPE_ObjectID", "string") +
            "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_BrowseFlag</name><dataType>string</dataType><allowedValueList>" +
            "<allowedValue>BrowseMetadata</allowedValue><allowedValue>BrowseDirectChildren</allowedValue></allowedValueList></stateVariable>" +
            v("A_ARG_TYPE_Filter", "string") + v("A_ARG_TYPE_Index", "ui4") + v("A_ARG_TYPE_Count", "ui4") + v("A_ARG_TYPE_SortCriteria", "string") +
            v("A_ARG_TYPE_Result", "string") + v("A_ARG_TYPE_UpdateID", "ui4") + "</serviceStateTable></scpd>"
        /**
         * One container, id 1 titled Movies, and one item, id 2 titled Clip, whose res carries the
         * video/mp4 protocol info and a BASE URL. The tests read the titles, the container flags
         * and the URL back from this.
         */
        const val DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><container id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Movies</dc:title>" +
            "<upnp:class>object.container.storageFolder</upnp:class></container><item id=\"2\" parentID=\"0\" restricted=\"1\"><dc:title>Clip</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\">BASE/clip.mp4</res></item></DIDL-Lite>"
    }
}
