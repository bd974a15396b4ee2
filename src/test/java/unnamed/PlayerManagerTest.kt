/*
 * Drives the PlayerManager and its engines inside a launched MainActivity: the default engine,
 * playback control, track selection, volume, switching engines mid-stream, fallbacks, URL
 * rewriting and video surface sizing. Before each test the activity is started, storage permission
 * granted, and fake media info registered for a temp HLS playlist with two audio renditions and
 * one subtitle rendition. Setup then waits until a current player and the portal web view exist,
 * and subscribes to the manager's event stream. Suspending player calls go through run() in the
 * manager's own scope, and results are awaited with until(), which keeps the main looper turning.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Environment
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import com.telvovia.stbemu.core.player.mpv.impl.MpvPlayer
import com.telvovia.stbemu.core.player.vlc.impl.VlcPlayer
import java.io.File
import java.util.function.Supplier
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The host's audio output properties, which mpv reads and Robolectric leaves unset. */
@Implements(AudioManager::class)
class ShadowAudioOutput {
    /**
     * Answers the sample-rate key with 48000 and every other key with 256, so no property lookup
     * comes back null.
     */
    @Implementation
    fun getProperty(key: String): String = if (key == AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) "48000" else "256"
}

/**
 * The qualifiers fix a 1280x720 landscape mdpi screen, which is why full-screen sizes come out as
 * 1280x720 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioOutput::class], qualifiers = "w1280dp-h720dp-land-mdpi")
class PlayerManagerTest {
    private lateinit var activity: MainActivity
    private lateinit var pm: PlayerManager
    /**
     * Event codes in arrival order, filled by the subscription made in start(); tests that only
     * care about later events clear it first.
     */
    private val events = mutableListOf<PlayerEvent>()
    /**
     * The master list has two AUDIO renditions in group a (English is the default), one SUBTITLES
     * rendition and one variant, then two 30 s segments and an end tag. deleteOnExit removes the
     * file when the JVM ends.
     */
    private val url = "file://" + File.createTempFile("stream", ".m3u8").apply {
        deleteOnExit()
        writeText("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES\n" +
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",LANGUAGE=\"de\"\n" +
            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"French\",LANGUAGE=\"fr\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,AUDIO=\"a\"\nv.m3u8\n" +
            "#EXTINF:30.0,\na.ts\n#EXTINF:30.0,\nb.ts\n#EXT-X-ENDLIST\n")
    }.path
    /**
     * Reads the current player on every access, so after a switch it returns the new engine; it
     * throws if no player is set.
     */
    private val player get() = pm.currentPlayer!!

    @Before
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // ShadowMediaPlayer needs this entry before the internal engine can prepare this URL: 60 s
        // of duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 10))
        pm = AppComponentHolder.appComponent.playerManagerProvider.get()
        val webViews = AppComponentHolder.appComponent.webViewManagerProvider.get()
        // The first player and the portal web view with id 1 are created asynchronously during
        // startup.
        assertTrue(until { pm.currentPlayer != null && webViews.getWebView(1) != null })
        // The cast means any non-StatusEvent value on the stream would throw inside the
        // subscriber.
        pm.events.subscribe(object : StreamObserver<Any?> {
            override fun onNext(value: Any?) { events += (value as StatusEvent).event }
        })
    }

    /**
     * Runs the block as async in the manager's scope and waits through until(). assertTrue fails
     * if it doesn't finish within 10 s, and getCompleted rethrows any failure from the block.
     */
    private fun <T> run(block: suspend () -> T): T {
        val job = pm.scope.async { block() }
        assertTrue(until { job.isCompleted })
        return job.getCompleted()
    }

    /**
     * Selects the engine and makes it current in one manager-scope call, returning the engine.
     */
    private fun switchTo(id: String) = run { pm.selectPlayer(id).also { it.setAsCurrent() } }

    private fun names(tracks: List<Track>) = tracks.map { it.name }

    @Test
    fun exoIsTheDefaultAndPlaysPausesSeeksAndSelectsTracks() {
        assertEquals(listOf("internal", "external", "exo", "vlc", "mpv"), PlayerManager.players.keys.toList())
        // The portal's bridge reaches the current player, made by setMediaPlayer in the video container.
        val portal = AppComponentHolder.appComponent.webViewManagerProvider.get().getWebView(1)!!
        // The bridge object registered under StbJsApi.NAME hands back the very instance the
        // manager holds as current.
        val p = (shadowOf(portal).getJavascriptInterface(StbJsApi.NAME) as StbJsApi).getMediaPlayer() as BasePlayer
        assertTrue(p is ExoPlayer2 && p === pm.currentPlayer)
        assertSame(activity.findViewById(R.id.video_surface), p.surfaceView.get())
        run { p.play(FileMetadataImpl(url), StreamSettings()) }
        // Three audio entries: a Disabled pseudo-track plus the two renditions.
        assertTrue(until { p.isPlaying && p.audioPIDs.size == 3 })
        // Until playback starts, exactly these three events arrive, in this order.
        assertEquals(listOf(PlayerEvent.EVENT_PREPARING, PlayerEvent.EVENT_BUFFERING, PlayerEvent.EVENT_PLAY_START), events)
        // Names pair the rendition name with the language's display name, e.g. "en" gives "English
        // - English" and "de" gives "Deutsch - German".
        assertEquals(listOf("Disabled", "English - English", "Deutsch - German"), names(p.audioPIDs))
        assertEquals(listOf("Disabled", "French - French"), names(p.subtitlePIDs))
        assertEquals("English - English", p.audioPID!!.name)
        // No subtitle is chosen by default, so the current subtitle is the disabled pseudo-track.
        assertEquals(p.disabledTrackId, p.subtitlePID!!.id)

        // Index 2 is Deutsch in the list Disabled, English, Deutsch.
        p.selectTrackForType(TrackType.AUDIO, p.audioPIDs[2].id, TrackSelectReason.USER)
        assertTrue(until { p.audioPID?.name == "Deutsch - German" })
        // Offset +1 from Deutsch, the last of three entries, wraps to index 0, the disabled track.
        p.setAudioLangOffset(1)
        assertTrue(until { p.audioPID?.id == p.disabledTrackId })
        // Offset -1 from Disabled at index 0 wraps to the last of the two entries, French.
        p.setSubtitleOffset(-1)
        assertTrue(until { p.subtitlePID?.name == "French - French" })
        // The side-loaded file adds a third subtitle entry once it is parsed.
        p.loadExternalSubtitles("$url.vtt")
        assertTrue(until { p.subtitlePIDs.size == 3 })
        // the side-loaded subtitles are the first track of the second text group
        p.selectTrackForType(TrackType.SUBTITLES, p.subtitlePIDs[2].id, TrackSelectReason.USER)
        assertTrue(until { p.subtitlePID?.id == p.subtitlePIDs[2].id })

        run { p.pause() }
        // Pause takes effect asynchronously, so poll until isPlaying drops and the state changes.
        assertTrue(until { !p.isPlaying && p.state == 1 })
        run { p.resume() }
        assertTrue(until { p.isPlaying })
        p.seekTo(20_000)
        // Seeking completes asynchronously, so poll until the position reaches the target.
        assertTrue(until { p.getCurrentPosition() >= 20_000 })
        p.setVolume(0.3f)
        // After setVolume this engine reports itself muted; unmuting then reports volume 1 rather
        // than 0.3.
        assertTrue(until { p.getVolume() == 0.3f } && p.getMuted())
        p.setMuted(false)
        assertTrue(until { p.getVolume() == 1f } && !p.getMuted())
        run { p.stop() }
        // No polling is needed: the stopped event has already arrived by the time run() returns.
        assertTrue(PlayerEvent.EVENT_STOPPED in events && !p.isPlaying)
        run { p.play(FileMetadataImpl("$url.missing"), StreamSettings()) }
        // A missing file ends in an error state and an HTTP error event.
        assertTrue(until { p.state == 6 } && PlayerEvent.EVENT_HTTP_ERROR in events)
    }

    @Test
    fun switchingPlayersKeepsTheStreamAndItsState() {
        run { player.play(FileMetadataImpl(url), StreamSettings()) }
        assertTrue(until { player.isPlaying })
        // Set before switching, so each new engine must carry it over together with the URL.
        player.aspectRatio = SurfaceMode.SURFACE_4_3
        // Pairs each engine id with the class switchTo must return for it; the loop ends on the
        // internal engine.
        for ((id, type) in listOf("vlc" to VlcPlayer::class, "mpv" to MpvPlayer::class, "internal" to AndroidMediaPlayerEngine::class)) {
            val p = switchTo(id)
            assertTrue(id, type.isInstance(p) && pm.currentPlayer === p && pm.currentPlayerName == id)
            assertTrue(id, until { p.isPlaying && p.state == 2 })
            assertEquals(url, p.videoUrl)
            assertEquals(SurfaceMode.SURFACE_4_3, p.aspectRatio)
            // Names are cut to their first word because the engines label tracks differently. The
            // internal engine's tracks are not checked.
            if (p !is AndroidMediaPlayerEngine) assertEquals(listOf("Disabled", "English", "Deutsch"), names(p.audioPIDs).map { it!!.trim().substringBefore(' ') })
            run { p.pause() }
            assertTrue(id, until { !p.isPlaying && p.state == 1 })
            run { p.resume() }
            assertTrue(id, until { p.isPlaying && p.state == 2 })
            p.seekTo(20_000)
            // The 20–21 s window allows for playback advancing after the seek.
            assertTrue(id, until { p.getCurrentPosition() in 20_000..21_000 })
            if (p.supportsNativeVolume()) p.setVolume(0.5f)
            if (p.supportsMute) p.setMuted(true)
            // Engines without native volume report 0, and engines without mute report unmuted,
            // whatever was requested.
            assertEquals(id, (if (p.supportsNativeVolume()) 0.5f else 0f) to p.supportsMute, p.getVolume() to p.getMuted())
            run { p.stop() }
            assertFalse(id, p.isPlaying)
            run { p.play(FileMetadataImpl(url), StreamSettings()) }
            assertTrue(id, until { p.isPlaying && p.state == 2 })
        }
        // the internal player reports a source it can't open
        val unreachable = "$url.unreachable"
        // ShadowMediaPlayer throws this IOException when the internal engine, still current after
        // the loop, sets that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), java.io.IOException("unreachable"))
        events.clear()
        run { player.play(FileMetadataImpl(unreachable), StreamSettings()) }
        // The error event is already present when run() returns.
        assertTrue(PlayerEvent.EVENT_ERROR in events)
        run { player.play(FileMetadataImpl(url), StreamSettings()) }
        assertTrue(until { player.isPlaying })
        // The external engine starts an ACTION_VIEW activity carrying the stream URL, checked
        // next.
        assertTrue(switchTo("external") is ExternalPlayer)
        val view = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
        // Refreshing the config stores the current engine's id in the player repository.
        run { pm.refreshPlayerConfig() }
        assertEquals("external", AppComponentHolder.appComponent.playerRepositoryProvider.get().playerId)
    }

    @Test
    fun unknownOrBrokenPlayersFallBack() {
        // An unknown id falls back to the exo engine.
        assertTrue(switchTo("nope") is ExoPlayer2)
        // The supplier returns Any::class.java instead of an engine class, and switching to it
        // ends on the internal engine with a toast.
        pm.registerPlayer("broken", R.string.player_name_exo, Supplier { Any::class.java }, true)
        try {
            assertTrue(switchTo("broken") is AndroidMediaPlayerEngine)
            assertEquals("Cannot load fallback player", ShadowToast.getTextOfLatestToast())
        } finally {
            // The registry is shared statically, so the bogus entry is removed even if an
            // assertion fails.
            PlayerManager.players.remove("broken")
        }
    }

    @Test
    fun urlsAreRewrittenBeforeTheyPlay() {
        // With the external engine current, each rewritten URL can be read from the intent it
        // starts.
        switchTo("external")
        fun played(address: String): String? {
            run { player.play(FileMetadataImpl(address), StreamSettings()) }
            return shadowOf(activity.application).nextStartedActivity.dataString
        }
        // The pseudo USB prefix maps to the external storage directory, and the double slash
        // collapses to one.
        assertEquals("file://" + Environment.getExternalStorageDirectory().absolutePath + "/a.ts",
            played("/media/USB-pseudo-1//a.ts"))
        // UDP addresses gain an '@' before the host, and playing one leaves the multicast lock
        // held.
        assertEquals("udp://@127.0.0.1:1234", played("udp://127.0.0.1:1234"))
        assertTrue(MulticastLockHolder.lock!!.isHeld)
        (AppComponentHolder.appComponent.playerConfigProvider.get() as PlayerConfigImpl).proxyState =
            ProxyState(true, "http://127.0.0.1:4022")
        // With the proxy enabled, rtp addresses become proxy URL + "/rtp/" + host:port.
        assertEquals("http://127.0.0.1:4022/rtp/127.0.0.1:1234", played("rtp://127.0.0.1:1234"))
        // HTTP addresses pass through unchanged.
        assertEquals("http://127.0.0.1:8080/live.m3u8", played("http://127.0.0.1:8080/live.m3u8"))
    }

    @Test
    fun viewportFullScreenAndAspectRatioSizing() {
        val p = player
        val state = p.playerState as PlayerStateImpl
        val surface = activity.findViewById<android.view.View>(R.id.video_surface)
        val container = activity.findViewById<android.view.View>(R.id.video_container)
        // The viewport values are scaled by 2/3: 960x540 at (480,270) becomes a 640x360 container
        // at (320,180).
        p.setViewport(960, 540, 480, 270)
        // Only idles the main looper for about 100 ms so that posted layout changes apply.
        until(100) { false }
        assertFalse(p.isFullScreen)
        assertEquals(listOf(640, 360, 320, 180), container.layoutParams.let {
            listOf(it.width, it.height, (it as android.widget.FrameLayout.LayoutParams).leftMargin, it.topMargin) })

        // 720x576 with a 16:15 sample aspect ratio shows as 4:3 in the 640x360 window.
        state.videoWidth = 720; state.videoHeight = 576; state.displayWidth = 720; state.displayHeight = 576
        state.sarNum = 16; state.sarDen = 15
        // Worked sizes: 720x576 with 16:15 SAR displays as 768x576, which is 4:3. AUTO fits it
        // height-limited to 480x360, FIT_HORIZONTAL takes the width and gives 640x480, FILL uses
        // the whole 640x360, 1:1 gives 360x360, 2:1 gives 640x320, and 21:9 gives 640*9/21, about
        // 274.
        val sizes = mapOf(
            SurfaceMode.SURFACE_AUTO to SurfaceSize(480, 360, 640, 360),
            SurfaceMode.SURFACE_FIT_HORIZONTAL to SurfaceSize(640, 480, 640, 360),
            SurfaceMode.SURFACE_FILL to SurfaceSize(640, 360, 640, 360),
            SurfaceMode.SURFACE_1_1 to SurfaceSize(360, 360, 640, 360),
            SurfaceMode.SURFACE_2_1 to SurfaceSize(640, 320, 640, 360),
            SurfaceMode.SURFACE_21_9 to SurfaceSize(640, 274, 640, 360),
        )
        for ((mode, size) in sizes) {
            p.aspectRatio = mode
            assertEquals(mode.name, size, p.changeSurfaceSize())
        }
        // After the last mode, 21:9, the surface view is 640x274 with no left margin and a top
        // margin of 42.
        assertEquals(listOf(640, 274, 0, 42), surface.layoutParams.let {
            listOf(it.width, it.height, (it as android.widget.FrameLayout.LayoutParams).leftMargin, it.topMargin) })
        // an unknown sample aspect ratio (0:1) counts as 1:1
        p.aspectRatio = SurfaceMode.SURFACE_AUTO
        state.sarNum = 0; state.sarDen = 1
        // Treated as 1:1, 720x576 is 1.25 wide per unit of height, so 360 high gives 450 wide.
        assertEquals(SurfaceSize(450, 360, 640, 360), p.changeSurfaceSize())

        p.setPipMode(true)
        // Picture-in-picture shrinks the view width to two thirds of the container's width.
        assertEquals(container.width * 2 / 3, state.viewWidth)
        p.setPipMode(false)
        assertEquals(640, state.viewWidth)
        // Full screen ignores the viewport and takes the whole 1280x720 screen.
        p.isFullScreen = true
        p.updateVideoSize()
        until(100) { false }
        assertEquals(1280 to 720, state.viewWidth to state.viewHeight)
        // Restores the 640x360 window before switching to mpv.
        p.setViewport(960, 540, 480, 270)
        // mpv keeps the whole window for a fixed ratio (its core applies it).
        assertEquals(SurfaceSize(640, 360, 640, 360), switchTo("mpv").changeSurfaceSize())
        // With no video width known, every dimension comes back as 0.
        state.videoWidth = 0
        assertEquals(SurfaceSize(0, 0, 0, 0), player.changeSurfaceSize())
    }
}
