/*
 * Checks the aspect ratio submenu. It checks the mode the player uses, which comes from the stored
 * settings. A click applies a mode to the player and the video surface and saves it, so the next
 * opening checks it. In full screen on ExoPlayer2, the surface is resized to the chosen ratio or
 * the stream's. MainScreen supplies the running activity, the playing player and the menu helpers.
 */
package com.telvovia.stbemu.gui.menu

import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppComponentHolder
import unnamed.until
import unnamed.SurfaceMode

@RunWith(RobolectricTestRunner::class)
class AspectRatioActionProviderTest {
    @Test
    fun checksStoredModeAppliesClickedOneAndSavesIt() {
        // the ratio stored by an earlier start sizes the first player of this one
        val settings = AppComponentHolder.appComponent.settingsRepositoryProvider.get().settings
        settings.aspectRatio = SurfaceMode.SURFACE_16_10
        val s = MainScreen()
        val player = s.play(MASTER, 3)
        // the portal places the video: a 1280x720 window at the top left of its 1920x1080 space
        player.setViewport(1280, 720, 0, 0)
        assertEquals(SurfaceMode.SURFACE_16_10, player.aspectRatio)
        val size = player.changeSurfaceSize()
        // The size must be 16:10 within one pixel of rounding. A width off by one moves width*10
        // by 10, and a height off by one moves height*16 by 16, both within 16. For example,
        // 1600x1000 gives 16000 on both sides.
        assertTrue("$size", size.height > 0 && Math.abs(size.width * 10 - size.height * 16) <= 16)
        val menu = s.open(R.id.menu_aspect_ratio)
        assertEquals(listOf(R.id.aspect_ratio_16_10), s.items(menu).filter { it.isChecked }.map { it.itemId })

        // performIdentifierAction gives true when the item's action was handled.
        assertTrue(menu.performIdentifierAction(R.id.aspect_ratio_4_3, 0))
        assertEquals(SurfaceMode.SURFACE_4_3, player.aspectRatio)
        val surface = s.activity.findViewById<android.view.View>(R.id.video_surface).layoutParams
        // The same check at 4:3, where one pixel moves the sides by 3 or 4.
        assertTrue("${surface.width}x${surface.height}", surface.height > 0 && Math.abs(surface.width * 3 - surface.height * 4) <= 4)
        assertEquals(listOf(R.id.aspect_ratio_4_3), s.items(menu).filter { it.isChecked }.map { it.itemId })
        // AspectRatioTask stores it in the database, and the menu checks it the next time it opens
        val db = s.app.databaseProvider.get()
        // The mode is stored under its enum name.
        assertTrue(until { db.getSetting("aspectRatio") == "SURFACE_4_3" })
        assertEquals(SurfaceMode.SURFACE_4_3, settings.aspectRatio)
        // Reopening rebuilds the submenu, so the check now comes from the saved mode.
        assertEquals(listOf(R.id.aspect_ratio_4_3), s.items(s.open(R.id.menu_aspect_ratio)).filter { it.isChecked }.map { it.itemId })
    }

    /** In full screen, on ExoPlayer, a fixed mode and Auto fit the surface to that ratio and the stream's. */
    @Test
    fun fullScreenFitsClickedModeOrStream() {
        val s = MainScreen()
        val player = s.play(MASTER, 3)
        assertTrue(player is ExoPlayer2 && player.isFullScreen)
        val surface = s.activity.findViewById<android.view.View>(R.id.video_surface)
        // Generalizes the checks above: a surface of width W and height H fits w:h when |W*h -
        // H*w| is at most w.
        fun fits(w: Int, h: Int) = until { surface.layoutParams.let { it.height > 0 && Math.abs(it.width * h - it.height * w) <= w } }
        assertTrue(s.open(R.id.menu_aspect_ratio).performIdentifierAction(R.id.aspect_ratio_4_3, 0))
        assertTrue(fits(4, 3))
        assertTrue(s.open(R.id.menu_aspect_ratio).performIdentifierAction(R.id.aspect_ratio_auto, 0))
        // Auto takes the stream's ratio: the MASTER variant is 1280x720, which is 16:9.
        assertTrue(fits(16, 9))
    }
}
