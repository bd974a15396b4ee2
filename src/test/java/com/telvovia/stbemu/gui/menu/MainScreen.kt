/*
 * Starts MainActivity as a launcher tap would, then waits until a player is active and web view 1
 * has loaded a portal, so tests can drive the main screen at once. open makes a toolbar item's
 * action provider fill its submenu, and items lists a menu in order. play feeds a playlist to the
 * default player and waits for its audio tracks.
 */
package com.telvovia.stbemu.gui.menu

import android.Manifest
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toolbar
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.MainActivity
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponentHolder
import unnamed.FileMetadataImpl
import unnamed.Player
import unnamed.StreamSettings
import unnamed.until

/** The main screen started as a launcher tap starts it, once its player is made and its portal opened. */
internal class MainScreen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    val app = AppComponentHolder.appComponent
    val players = app.playerManagerProvider.get()
    val toolbar: Toolbar = activity.findViewById(R.id.toolbar)

    init {
        // Construction fails unless both are ready, so every MainScreen a test gets is already
        // running.
        assertTrue(until { players.getActivePlayer() != null && portal() != null })
    }

    /**
     * The URL Robolectric last loaded into web view 1, or null while that view does not exist.
     */
    fun portal() = activity.getWebViewManager().getWebView(1)?.let { shadowOf(it).lastLoadedUrl }

    /** A tap on the toolbar item: its action provider prepares the submenu. */
    fun open(id: Int): SubMenu {
        // The action runs first so the provider has filled the submenu before it is read; !! fails
        // for an item without a submenu.
        toolbar.menu.performIdentifierAction(id, 0)
        return toolbar.menu.findItem(id).subMenu!!
    }

    fun items(menu: Menu): List<MenuItem> = (0 until menu.size()).map(menu::getItem)

    /** The current player plays an HLS master playlist (a local file) until it lists [audio] audio tracks. */
    fun play(playlist: String, audio: Int): Player {
        // The playlist is a local file, which the player reads under this permission.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val file = File.createTempFile("master", ".m3u8").apply { deleteOnExit(); writeText(playlist) }
        val player = players.getDefaultPlayer()
        // play suspends, so it runs in the player manager's scope and this call returns before
        // playback starts.
        players.scope.launch { player.play(FileMetadataImpl(file.path), StreamSettings()) }
        assertTrue(until { player.isPlaying && player.audioPIDs.size == audio })
        return player
    }
}

/**
 * Two audio renditions, two subtitle renditions and a single 1280x720 variant. The tests rely on
 * the German audio, the Italian subtitle and the 16:9 size.
 */
internal const val MASTER = """#EXTM3U
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",DEFAULT=YES
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Deutsch",LANGUAGE="de"
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="Francais",LANGUAGE="fr"
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="Italiano",LANGUAGE="it"
#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,AUDIO="a",SUBTITLES="s"
video.m3u8
"""
