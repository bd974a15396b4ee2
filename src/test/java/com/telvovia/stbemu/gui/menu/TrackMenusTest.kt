/*
 * Checks the audio and subtitle submenus of the current player. Titles come from TrackLabels in
 * track order, checks follow each track's selected flag, and subtitle items are enabled only for
 * supported tracks. A click selects the track on the player. Both tests play MASTER through
 * MainScreen.
 */
package com.telvovia.stbemu.gui.menu

import com.omnotv.app.omno.globe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.until
import unnamed.BasePlayer
import unnamed.SubtitleTrackInfo
import unnamed.TrackLabels
import unnamed.TrackSupport

/** AudioLanguageActionProvider and SubtitleLanguageActionProvider on the current player's tracks. */
@RunWith(RobolectricTestRunner::class)
class TrackMenusTest {
    @Test
    fun audioMenuListsTracksAndSelectsClickedOne() {
        val s = MainScreen()
        val player = s.play(MASTER, 3)
        val menu = s.open(R.id.menu_select_audio_lang)
        val tracks = player.audioPIDs
        assertEquals(tracks.map { TrackLabels.getLabel(s.activity, it) }, s.items(menu).map { it.title.toString() })
        assertEquals(tracks.map { it.selected }, s.items(menu).map { it.isChecked })
        // The German track comes from the Deutsch rendition in MASTER.
        val german = tracks.indexOfFirst { it.languages.contains("de") }
        // It must start unselected, so the click makes a visible change.
        assertFalse(tracks[german].selected)
        menu.performIdentifierAction(s.items(menu)[german].itemId, 0)
        assertTrue(until { player.audioPID?.trackId == tracks[german].trackId })
    }

    @Test
    fun subtitleMenuDisablesUnsupportedAndSelectsClickedOne() {
        val s = MainScreen()
        val player = s.play(MASTER, 3)
        // a track the player cannot show (as a teletext stream would be)
        (player as BasePlayer).trackHolder.add(
            SubtitleTrackInfo(9, "Teletext", null, "it", listOf("it"), false, TrackSupport.NOT_SUPPORTED, null))
        val menu = s.open(R.id.menu_select_subtitle)
        val tracks = player.subtitlePIDs
        assertEquals(tracks.map { TrackLabels.getLabel(s.activity, it) }, s.items(menu).map { it.title.toString() })
        assertEquals(tracks.map { it.support == TrackSupport.SUPPORTED }, s.items(menu).map { it.isEnabled })
        val teletext = s.items(menu)[tracks.indexOfFirst { it.trackId == 9 }]
        // A disabled item's action is not performed, so this gives false and the subtitle choice
        // stays as it was.
        assertFalse(menu.performIdentifierAction(teletext.itemId, 0))
        // Compared by prefix, since the name may carry more than the rendition name; a null name
        // does not match.
        val italian = tracks.first { it.name?.startsWith("Italiano") == true }
        menu.performIdentifierAction(s.items(menu)[tracks.indexOf(italian)].itemId, 0)
        assertTrue(until { player.subtitlePID?.trackId == italian.trackId })
    }
}
