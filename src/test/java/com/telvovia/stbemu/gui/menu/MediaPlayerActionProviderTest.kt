/*
 * Checks the media player submenu. It lists every player in PlayerManager.players order, marks the
 * profile's default player and checks the current one. A click hides the toolbar and makes the
 * clicked player current, and the reopened menu moves its check.
 */
package com.telvovia.stbemu.gui.menu

import android.view.View
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.core.player.vlc.impl.VlcPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.until
import unnamed.PlayerManager

@RunWith(RobolectricTestRunner::class)
class MediaPlayerActionProviderTest {
    @Test
    fun listsPlayersMarksProfileDefaultAndSwitches() {
        val s = MainScreen()
        // The profile default is set to VLC, so its title gets the marker while exo stays current.
        s.app.configProvider.get().profile!!.defaultPlayerName = "vlc"
        // The overlay is shown first, so the toolbar going invisible after the click can be seen.
        s.activity.getGuiManager().showOverlay()
        val menu = s.open(R.id.menu_select_media_player)
        val a = s.activity
        // Expected titles come from each id's string resource; an id missing from the map fails at
        // !!.
        val titles = PlayerManager.players.keys.map { id ->
            a.getString(mapOf("internal" to R.string.internal_player_name, "external" to R.string.external_player_name,
                "exo" to R.string.player_name_exo, "vlc" to R.string.player_name_vlc, "mpv" to R.string.player_name_mpv)[id]!!) +
                if (id == "vlc") " [PROFILE DEFAULT]" else ""
        }
        assertEquals(titles, s.items(menu).map { it.title.toString() })
        assertEquals(PlayerManager.players.keys.map { it == "exo" }, s.items(menu).map { it.isChecked })

        menu.performIdentifierAction(s.items(menu)[PlayerManager.players.keys.indexOf("vlc")].itemId, 0)
        // the GUI update hides the toolbar; ChangePlayerTask makes the VLC player current
        assertEquals(View.INVISIBLE, s.toolbar.visibility)
        // Both the current player's name and the default player object must change.
        assertTrue(until { s.players.currentPlayerName == "vlc" && s.players.getDefaultPlayer() is VlcPlayer })
        assertEquals(PlayerManager.players.keys.map { it == "vlc" }, s.items(s.open(R.id.menu_select_media_player)).map { it.isChecked })
    }
}
