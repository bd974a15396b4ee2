/*
 * Runs under Robolectric with native graphics, so the drawn screen has real pixels. webViews walks
 * the view tree depth-first to gather every web view, which the polling loop checks for a loaded
 * URL. printTree walks the tree the same way to print each view's class, resource name, size and
 * visibility.
 */
package com.telvovia.stbemu

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.telvovia.stbemu.activities.MainActivity
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.time.Duration

/**
 * The host's part of a start: MainActivity is started as a tap on the launcher icon would, the main
 * looper runs until the portal is opened in a web view, then the screen is written to
 * target/screen.png and the view tree is printed; it fails when no portal opened.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        var portal: String? = null
        // Polling stops at the first loaded URL, or after 20 seconds of wall time.
        val end = System.currentTimeMillis() + 20_000
        while (portal == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // idleFor advances virtual time and runs the main-looper tasks that fall due; the real
            // sleep gives background threads time to progress.
            Thread.sleep(50)
            // lastLoadedUrl stays null until loadUrl has been called on a web view.
            portal = webViews(root).firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }
        }
        println("Portal opened: $portal")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // createBitmap rejects a zero size, which a root that was never laid out would give, hence
        // the minimum of 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, whose target folder must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
        printTree(root, "")
        // Asserting last means the screenshot and the tree are written even when no portal opened.
        assertNotNull("no portal opened", portal)
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTree(view: View, indent: String) {
        // NO_ID is negative, and generated ids have no resource entry, so a lookup that throws
        // leaves the view without a name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // A line reads like FrameLayout #video_container 1080x1920, with (hidden) added for
        // INVISIBLE or GONE views.
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} " +
            "${view.width}x${view.height}${if (view.visibility == View.VISIBLE) "" else " (hidden)"}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it), "$indent  ") }
    }
}
