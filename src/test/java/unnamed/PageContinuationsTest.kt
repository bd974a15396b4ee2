/*
 * Exercises small continuation and coroutine helpers: scrolling and layout of a page view, a
 * toast, a quick-menu list filled by a coroutine, URI handling, SQL blocks on a shared database
 * holder, and MainActivity's error and player-start helpers. Background work runs on
 * Dispatchers.IO or GlobalScope while the test thread keeps idling the paused main looper.
 * Anything those helpers post to the main thread only runs while that looper is advanced. Each
 * test builds its own objects from the Robolectric application, and the SQL test closes its
 * database at the end.
 */
package unnamed

import android.content.Intent
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.omnotv.app.omno.globe.R
import com.telvovia.stb.emu.core.ui.impl.ActivityQuickMenu
import com.telvovia.stb.emu.core.ui.impl.QuickMenuButton
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.core.db.room.AppDatabase
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PageContinuationsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Launches the block on the IO dispatcher and keeps idling the main looper for up to 10 s. Any
     * step the block hands to Dispatchers.Main can run meanwhile, which a plain runBlocking on
     * this thread would not allow.
     */
    private fun onIo(block: suspend () -> Unit) {
        val job = GlobalScope.launch(Dispatchers.IO) { block() }
        val end = System.currentTimeMillis() + 10_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
        // A block still running after the timeout shows up here as an assertion failure.
        assertTrue(job.isCompleted)
    }

    @Test
    fun pageScrollLayoutAndQuickMenu() {
        val container = ScrollContainer(app)
        container.scrollToPositionContinuation(5, 5) // no page: nothing happens
        val page = PageView(app).also { container.addView(it) }
        // With a page child present, the continuation moves it to the given coordinates, as the
        // x/y check confirms.
        container.scrollToPositionContinuation(10, 20)
        assertEquals(10f to 20f, page.x to page.y)
        // Measuring and laying out first clears any pending layout request, so the next assertion
        // proves the continuation set a new one.
        page.measure(0, 0); page.layout(0, 0, 10, 10)
        page.layoutRequestContinuation()
        assertTrue(page.isLayoutRequested)
        page.showOpenErrorToastContinuation()
        assertEquals(app.getString(R.string.cannot_open_page), ShadowToast.getTextOfLatestToast())

        val menu = ActivityQuickMenu(app)
        val button = QuickMenuButton(app)
        // The coroutine is invoked off the main thread. Afterwards the list holds the supplier's
        // items in order and is visible.
        onIo { QuickMenuDynamicListCoroutine({ listOf("one", "two") }, menu, button).invoke() }
        val list = menu.binding.dynamicList
        assertEquals(2, list.adapter.count)
        assertEquals("two", list.adapter.getItem(1))
        assertEquals(View.VISIBLE, list.visibility)

        val calls = mutableListOf<String>()
        // Records the thread that run() executes on and every URI handled, so the order of calls
        // can be checked.
        val handler = object : UriHandler {
            override fun run() { calls += "load on main: " + (Looper.myLooper() == Looper.getMainLooper()) }
            override fun handleUri(uri: Uri) { calls += "$uri" }
        }
        onIo { uriHandlingContinuation(handler, Uri.parse("http://127.0.0.1/x")) }
        // run() happens first and on the main looper, then handleUri receives the parsed URI.
        assertEquals(listOf("load on main: true", "http://127.0.0.1/x"), calls)
    }

    @Test
    fun sqlBlocksCloseTheStatementAndTakeTurns() {
        val holder = DatabaseHolder(AppDatabase(app, null))
        var statement: SQLiteStatement? = null
        // The block inserts a row and then throws. The exception escapes unchanged, the row stays
        // readable through getSetting, and the statement is closed afterwards, so reusing it
        // throws IllegalStateException.
        val e = runCatching {
            runBlocking {
                sqlTransactionBlock(holder, "INSERT INTO settings(key, value) VALUES (?, ?)") {
                    statement = (it as SQLiteStatement).apply { bindString(1, "k"); bindString(2, "v"); executeInsert() }
                    throw IOException("after insert")
                }
            }
        }.exceptionOrNull()
        assertTrue(e is IOException)
        assertEquals("v", holder.database.getSetting("k"))
        assertThrows(IllegalStateException::class.java) { statement!!.executeInsert() }

        // inside counts the blocks running at once and most keeps the peak. Four WRITE blocks on
        // Dispatchers.Default each hold for 20 ms, so a peak of 1 shows they took turns instead of
        // overlapping.
        val inside = AtomicInteger()
        val most = AtomicInteger()
        runBlocking(Dispatchers.Default) {
            List(4) {
                launch {
                    typedBlockContinuation(holder, MutexType.WRITE) {
                        most.accumulateAndGet(inside.incrementAndGet(), ::maxOf); delay(20); inside.decrementAndGet()
                    }
                }
            }.joinAll()
            // A READ block returns whatever its lambda returns, here the database it was handed.
            assertSame(holder.database, typedBlockContinuation(holder, MutexType.READ) { it })
        }
        assertEquals(1, most.get())
        holder.database.close()
    }

    @Test
    fun mainActivityHelpers() {
        // A launcher intent plus setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // The error continuation is awaited on IO; the alert dialog it leaves carries the
        // exception's message.
        onIo { activity.showErrorContinuation(IOException("boom")) }
        assertEquals("boom", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        InvalidUrlToast(HostFragment(activity)).show()
        assertEquals(app.getString(R.string.err_msg_web_invalid_url), ShadowToast.getTextOfLatestToast())

        val pm = AppComponentHolder.appComponent.playerManagerProvider.get()
        val states = mutableListOf<Any?>()
        // Collects every player state the starter forwards; the starter itself runs on the main
        // dispatcher and is cancelled after the check.
        val owner = object : MediaPlayerStarterOwner {
            override val mediaPlayerHelper: Any = AppComponentHolder.appComponent.mediaPlayerHelperProvider.get()
            override suspend fun onPlayerState(state: Any?) { states += state }
        }
        val job = GlobalScope.launch(Dispatchers.Main) { MediaPlayerStarter(owner).run() }
        shadowOf(Looper.getMainLooper()).idle() // the starter subscribes
        // A minimal playlist in a temp file gives the current player a local source to open.
        val f = File.createTempFile("hls", ".m3u8").apply { writeText("#EXTM3U\n#EXTINF:10,\nv.ts\n") }
        onIo {
            // The current player may appear asynchronously, so wait for it before calling play on
            // the main thread.
            while (pm.currentPlayer == null) delay(20)
            withContext(Dispatchers.Main) { pm.currentPlayer!!.play(FileMetadataImpl("file://" + f.path), StreamSettings()) }
        }
        // Idles the main looper for up to 5 s until the starter has forwarded at least one state.
        val end = System.currentTimeMillis() + 5_000
        while (states.isEmpty() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        job.cancel()
        // The failure message lists every collected state.
        assertTrue(states.toString(), StatusEvent(PlayerEvent.EVENT_PREPARING) in states)
    }
}
