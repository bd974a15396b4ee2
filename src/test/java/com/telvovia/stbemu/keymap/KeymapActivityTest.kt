/*
 * Checks KeymapActivity's key list. With its switch off it shows only mappings without the custom
 * flag; with the switch on it shows the custom ones too. A key captured in NewKeymapActivity
 * counts as custom. Mappings are saved through the remote repository before the activity starts.
 * shown reads the list's TextView rows after idling the main looper, because the list changes only
 * after the switch flips or the activity resumes.
 */
package com.telvovia.stbemu.keymap

import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponentHolder
import unnamed.KeymapEntry
import unnamed.Remote
import unnamed.RemoteKey

@RunWith(RobolectricTestRunner::class)
class KeymapActivityTest {
    /**
     * Runs the main looper work that falls due within the next 100 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The rows the key list shows. */
    private fun shown(activity: KeymapActivity): List<String> {
        idle()
        val list = activity.binding.keysList
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun listsMappingsAndSwitchShowsCustomOnes() {
        val repo = AppComponentHolder.appComponent.remoteRepositoryProvider.get()
        // saveRemote and saveKey return the ids that the mappings refer to.
        val remote = repo.saveRemote(Remote(0L, "tv", null))
        val ok = repo.saveKey(RemoteKey(0L, KeyEvent.KEYCODE_DPAD_CENTER, "OK"))
        val red = repo.saveKey(RemoteKey(0L, KeyEvent.KEYCODE_PROG_RED, "RED"))
        // The rows shown below bear out the two flags: the second marks a long press, and the last
        // puts a mapping among the custom ones.
        repo.saveMapping(KeymapEntry(0L, remote, ok, KeyEvent.KEYCODE_DPAD_CENTER, "KEYCODE_DPAD_CENTER", false, false))
        repo.saveMapping(KeymapEntry(0L, remote, ok, KeyEvent.KEYCODE_DPAD_CENTER, "KEYCODE_MENU", true, true))
        // A target that names no key code is never listed. The next mapping, whose target is given
        // as 19, shows as KEYCODE_DPAD_UP.
        repo.saveMapping(KeymapEntry(0L, remote, red, KeyEvent.KEYCODE_PROG_RED, "NO_SUCH_KEY", false, true))
        repo.saveMapping(KeymapEntry(0L, remote, red, KeyEvent.KEYCODE_PROG_RED, "19", false, true))
        val activity = Robolectric.buildActivity(KeymapActivity::class.java).setup().get()

        // While the switch is off, only the mapping without the custom flag is shown.
        assertEquals(listOf("KEYCODE_DPAD_CENTER \u2192 KEYCODE_DPAD_CENTER"), shown(activity))
        activity.binding.mappingSwitch.isChecked = true
        assertEquals(listOf("KEYCODE_DPAD_CENTER \u2192 KEYCODE_DPAD_CENTER",
            "KEYCODE_DPAD_CENTER (long press) \u2192 KEYCODE_MENU", "KEYCODE_PROG_RED \u2192 KEYCODE_DPAD_UP"),
            shown(activity))
        activity.binding.mappingSwitch.isChecked = false
        assertEquals(1, shown(activity).size)
    }

    @Test
    fun addedKeyIsCustomAndFollowsTheSwitch() {
        // The controller is kept so the activity can be paused and resumed as the second screen
        // covers and uncovers it.
        val controller = Robolectric.buildActivity(KeymapActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(emptyList<String>(), shown(activity))

        activity.binding.addKeyButton.performClick()
        // The shadow records the intent the add button started.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewKeymapActivity::class.java.name, intent.component!!.className)
        controller.pause()
        val newKey = Robolectric.buildActivity(NewKeymapActivity::class.java, intent).setup().get()
        // After these two presses the stored mapping sends blue to itself; green adds no row of
        // its own.
        newKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE))
        newKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN))
        // The screen finishes only after work outside these calls, so the loop idles and sleeps
        // until it finishes or ten seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while (!newKey.isFinishing && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(newKey.isFinishing)

        // the user's own key shows only with custom mapping on
        controller.resume()
        assertEquals(emptyList<String>(), shown(activity))
        activity.binding.mappingSwitch.isChecked = true
        assertEquals(listOf("KEYCODE_PROG_BLUE \u2192 KEYCODE_PROG_BLUE"), shown(activity))
    }
}
