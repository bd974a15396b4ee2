/*
 * Robolectric tests that start MainActivity through an ActivityController, add profiles and change
 * settings through the app component, and poll conditions with until. portal reads the last URL
 * loaded into web view 1 and loaded asserts on it. touch sends a single ACTION_DOWN with a chosen
 * tool type, and the KeyWebView shadow records the keys that reach the active web view. The tests
 * follow start-up, intents, errors, side-menu results, permissions, pop-up windows, input,
 * picture-in-picture and clean-up across the lifecycle.
 */
package com.telvovia.stbemu.activities

import android.Manifest
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toolbar
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.prefs.fragments.clickRow
import com.telvovia.stbemu.wizards.CreateProfileStep1Fragment
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import unnamed.AppComponentHolder
import unnamed.PlayerManager
import unnamed.Profile
import unnamed.ProfileWizard
import unnamed.StbJsApi
import unnamed.until

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = AppComponentHolder.appComponent
    /**
     * Fetched through the provider on every access rather than cached in the test.
     */
    private val settings get() = component.settingsRepositoryProvider.get().settings

    /**
     * Runs the main-looper tasks that fall due within the next 20 ms of virtual time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * The name is derived from the URL and edit runs before the insert; the returned value is what
     * the tests compare with a profile's id and with the current profile id.
     */
    private fun addProfile(url: String, edit: Profile.() -> Unit = {}) =
        component.profileRepositoryProvider.get().insertProfile(Profile(name = "p$url", portalUrl = url).apply(edit))

    /**
     * The default intent is what a launcher tap sends; setup takes the activity through create,
     * start and resume, and the controller is returned so tests can drive later lifecycle steps.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Null when there is no web view 1 or nothing has been loaded into it yet.
     */
    private fun portal(a: MainActivity) = a.getWebViewManager().getWebView(1)?.let { shadowOf(it).lastLoadedUrl }

    /**
     * The failure message shows the URL that was actually loaded.
     */
    private fun loaded(a: MainActivity, url: String) = assertTrue("portal $url, got ${portal(a)}", until { portal(a) == url })

    private fun touch(a: Activity, y: Float, tool: Int, buttons: Int = 0) {
        val p = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
        val c = MotionEvent.PointerCoords().apply { x = 100f; this.y = y }
        // Sends one pointer at x 100 and the given y as a down event only; the tool type decides
        // between finger and mouse handling, and buttons gives the pressed state.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(p), arrayOf(c), 0, buttons, 1f, 1f, 0, 0, 0, 0))
    }

    /** Robolectric's web view drops keys; this one records the pressed ones. */
    @Implements(WebView::class)
    class KeyWebView : ShadowWebView() {
        val keys = ArrayList<Int>()

        @Implementation
        protected fun dispatchKeyEvent(e: KeyEvent): Boolean {
            // Only down events are recorded, so each key press appears once, in press order.
            if (e.action == KeyEvent.ACTION_DOWN) keys += e.keyCode
            return true
        }
    }

    /**
     * Works only in tests whose Config installs KeyWebView as the WebView shadow; the returned
     * list is live, so keys pressed later show up in it.
     */
    private fun keys(a: MainActivity) = Shadow.extract<KeyWebView>(a.getWebViewManager().getActiveWebView()).keys

    @Test
    fun startsLikeLauncherTap() {
        val a = start().get()
        // With no stored profile, the first start loads about:blank as the portal.
        loaded(a, "about:blank")
        // The last player, mpv, is expected only when the device reports 64-bit ABIs.
        assertEquals(listOf("internal", "external", "exo", "vlc", "mpv").take(if (android.os.Build.SUPPORTED_64_BIT_ABIS.isEmpty()) 4 else 5),
            PlayerManager.players.keys.toList())
        // The first start creates a single profile and makes it current.
        val profiles = component.profileRepositoryProvider.get().getAllProfiles()
        assertEquals(1, profiles.size)
        assertEquals((profiles[0] as Profile).id, settings.currentProfileId)
        // the splash took each progress text and was reset once the portal was up
        val state = (a.getGuiManager().overlays[0].fragment as SplashScreenFragment).dataBinding.state
        assertEquals(a.getString(R.string.splash_screen_progress_starting_portal), state.text)
        assertTrue(until { !state.enabled })
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // The title is formatted from the toolbar_text resource with the application name and the
        // version string.
        assertEquals(a.getString(R.string.toolbar_text, a.getString(R.string.application_name), "v2.0.17.05"), toolbar.title)
        for (id in listOf(R.id.menu_select_profile, R.id.menu_select_media_player, R.id.menu_select_subtitle, R.id.menu_select_audio_lang))
            assertTrue(toolbar.menu.findItem(id).isVisible)
        val audio = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // the side menu opens what its entries name
        val list = a.findViewById<ListView>(R.id.layout_main_list)
        // The side menu has five entries, and entry 1 starts KeymapActivity for a result under
        // request code 1002.
        assertEquals(5, list.adapter.count)
        list.performItemClick(null, 1, 1)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(KeymapActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1002, started.requestCode)
    }

    @Test
    fun profileIdExtraAndInitIntentAndSkipReload() {
        addProfile("http://127.0.0.1:9/one")
        // The spaces, tab and newline around the URL are stripped before loading, as the loaded
        // check below shows.
        val two = addProfile(" \thttp://127.0.0.1:9/two \n")
        // The profile-id extra picks the profile to open, and that profile becomes the current
        // one.
        val c = start(Intent(app, MainActivity::class.java).putExtra("profile-id", two))
        val a = c.get()
        loaded(a, "http://127.0.0.1:9/two")
        assertEquals(two, settings.currentProfileId)
        // action=init reloads the portal with the profile as stored now
        val store = component.profileRepositoryProvider.get()
        // The query string is expected to load unchanged, separators included.
        val new = "http://127.0.0.1:9/c/index.html?macs=00:1A:79:00:00:01|00:1A:79:00:00:02"
        // The profile is changed only in storage; the running screen learns of the change from the
        // init intent.
        store.updateProfile((store.getAllProfiles() as List<Profile>).first { it.id == two }.apply { portalUrl = new })
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("action", "init"))
        loaded(a, new)

        // With skip_reload the start-up still runs, as the orientation shows, but no portal loads
        // during the ten rounds that follow.
        val skip = start(Intent(app, MainActivity::class.java).putExtra("skip_reload", "1")).get()
        assertTrue(until { skip.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
        repeat(10) { idle(); Thread.sleep(20) }
        assertNull(portal(skip))
    }

    @Test
    fun badUrlIsReported() {
        // A space in the host part makes this URL invalid.
        addProfile("http://127.0.0.1 9/portal") { prepare() }
        val a = start().get()
        // Instead of loading, the main screen shows an alert whose message begins with the
        // invalid-URL string.
        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertNull(portal(a))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith(a.getString(R.string.err_msg_web_invalid_url)))
        // the button opens the profile's wizard, where the URL is corrected
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // wizard returns the main screen started after step 1, and that screen must load the
        // corrected URL.
        loaded(wizard(shadowOf(a).nextStartedActivity, "http://127.0.0.1:9/fixed"), "http://127.0.0.1:9/fixed")
    }

    /** The wizard [opened] takes [url] (and [name]) and continues; gives the main screen it opens. */
    private fun wizard(opened: Intent, url: String, name: String? = null): MainActivity {
        // Built from the intent captured from the previous screen.
        val w = Robolectric.buildActivity(ProfileWizard::class.java, opened).setup().get()
        idle()
        // Step 1 is the fragment in the content frame.
        val step = w.fragmentManager.findFragmentById(android.R.id.content) as CreateProfileStep1Fragment
        name?.let(step.nameField::setText)
        step.urlField.setText(url)
        (step.view as LinearLayout).getChildAt(2).performClick()
        assertTrue(w.isFinishing)
        // The finished wizard has started the main screen, and that intent is replayed here.
        return start(shadowOf(w).nextStartedActivity).get()
    }

    @Test
    fun addedProfileOpensItsPortal() {
        val a = start().get()
        loaded(a, "about:blank")
        // Entry 0 starts the settings screen for a result, and its intent is used to open header
        // 2, the profile list.
        a.findViewById<ListView>(R.id.layout_main_list).performItemClick(null, 0, 0)
        val settings = openSettings(2, shadowOf(a).nextStartedActivityForResult.intent)
        val list = settings.findViewById<ListView>(R.id.stb_profile_list)
        list.performItemClick(null, 0, 0)
        // Clicking a profile starts an activity that carries the profile's uid in the profile-uuid
        // extra.
        assertEquals((list.adapter.getItem(0) as Profile).uid, shadowOf(settings).nextStartedActivity.getStringExtra("profile-uuid"))
        // Adding a profile grows the list to two, sets RESULT_OK for the main screen and starts
        // the wizard for the new profile.
        settings.findViewById<View>(R.id.add_profile_button).performClick()
        assertEquals(2, list.adapter.count)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        loaded(wizard(shadowOf(settings).nextStartedActivity, "http://127.0.0.1:9/home", "Home"), "http://127.0.0.1:9/home")
        // The name typed into the wizard is stored with the profile.
        assertTrue(settings.profileRepository.getAllProfiles().any { (it as Profile).name == "Home" })
    }

    @Test
    fun languageChangeAndRestoreReloadTheMainScreen() {
        val saved = "http://127.0.0.1:9/saved"
        val id = addProfile(saved) { prepare() }
        val c = start()
        loaded(c.get(), saved)
        /** Opens the side menu's [entry] for a result; [use] gives the screen whose result the main screen gets. */
        fun reloadsAfter(entry: Int, use: (Intent) -> Activity): Boolean {
            val a = c.get()
            a.findViewById<ListView>(R.id.layout_main_list).performItemClick(null, entry, entry.toLong())
            val started = shadowOf(a).nextStartedActivityForResult
            // Both menu entries used here start their screen for a result under request code 1003.
            assertEquals(1003, started.requestCode)
            // The result code set by the opened screen is delivered to the main screen as its
            // activity result.
            shadowOf(a).receiveResult(started.intent, shadowOf(use(started.intent)).resultCode, null)
            // True when the controller's activity is replaced within the limit of 1000 given to
            // until; either way, the saved portal must be loaded afterwards.
            return until(1000) { c.get() !== a }.also { loaded(c.get(), saved) }
        }
        // Leaving the common settings unchanged does not recreate the main screen.
        assertFalse(reloadsAfter(0) { openSettings(0, it) })
        // Picking item 2 in the list dialog of the fourth row of the common settings does recreate
        // it.
        assertTrue(reloadsAfter(0) { openSettings(0, it).also { s -> shadowOf(clickRow(s.screen, 3)).clickOnItem(2) } })
        assertTrue(reloadsAfter(2) { intent ->
            val backup = Robolectric.buildActivity(SaveRestoreSettingsActivity::class.java, intent).setup().get()
            val buttons = backup.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            // The first button saves a backup, which a toast announces.
            buttons.getChildAt(0).performClick()
            assertTrue(until { ShadowToast.getTextOfLatestToast()?.startsWith("Saved stbemu.backup-") == true })
            val store = component.profileRepositoryProvider.get()
            // The URL is changed after the backup, so loading the saved URL afterwards proves that
            // the restore took the backup's value.
            store.updateProfile((store.getAllProfiles() as List<Profile>).first { it.id == id }.apply { portalUrl = "http://127.0.0.1:9/changed" })
            buttons.getChildAt(1).performClick()
            val forwarded = shadowOf(backup).nextStartedActivity
            // The restore screen is started with FLAG_ACTIVITY_FORWARD_RESULT, so its result
            // passes the backup screen and reaches the main screen.
            assertTrue(forwarded.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
            val restore = Robolectric.buildActivity(RestoreSettingsActivity::class.java, forwarded).setup().get()
            val list = restore.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            // The list shows the one backup that was just saved.
            assertTrue(until { list.adapter?.count == 1 })
            list.performItemClick(null, 0, 0)
            assertTrue(until { ShadowToast.getTextOfLatestToast() == "Settings restored" })
            // Its result code is the one handed to the main screen.
            restore
        })
    }

    @Test
    fun filePortalAsksForStorageFirst() {
        // A plain path, here with a leading space, makes this a local file portal.
        addProfile(" /sdcard/portal.html")
        val a = start().get()
        assertTrue(until { shadowOf(a).lastRequestedPermission != null })
        // The storage permission is requested under request code 2, with a toast explaining why,
        // before anything loads.
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        assertEquals(a.getString(R.string.permission_to_load_local_portal_required), ShadowToast.getTextOfLatestToast())
        assertNull(portal(a))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A grant that arrives under another request code is ignored.
        a.onRequestPermissionsResult(5, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertNull(portal(a))
        // Only the grant under code 2 loads the portal, with the path turned into a file URL.
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        loaded(a, "file:///sdcard/portal.html")
    }

    @Test
    fun portalWindowsOpenAndCloseThroughTheChromeClient() {
        val a = start().get()
        loaded(a, "about:blank")
        val m = a.getWebViewManager()
        val portal = m.getWebView(1)!!
        // what the web view engine does on window.open and window.close
        val transport = portal.WebViewTransport()
        // The chrome client is called directly with a message aimed at the main looper, and it
        // must return true.
        assertTrue(shadowOf(portal).webChromeClient.onCreateWindow(portal, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val window = transport.webView
        // Id 1 belongs to the portal, so the window gets id 2 and goes on top of the stack.
        assertSame(window, m.getWebView(2))
        assertSame(window, m.getActiveWebView())
        // Closing destroys the window in a coroutine, hence the wait; afterwards id 2 is free and
        // the portal is active again.
        shadowOf(window).webChromeClient.onCloseWindow(window)
        assertTrue(until { shadowOf(window).wasDestroyCalled() })
        assertNull(m.getWebView(2))
        assertSame(portal, m.getActiveWebView())
    }

    @Test
    @Config(shadows = [KeyWebView::class])
    fun touchMouseAndResults() {
        // Key mapping is turned on, and the player back key is set to exit.
        addProfile("about:blank") { keyMapEnabled = true; playerBackKey = "exit" }
        val c = start()
        val a = c.get()
        loaded(a, "about:blank")
        val toolbar = a.findViewById<View>(R.id.toolbar)
        val gui = a.getGuiManager()
        gui.hideOverlay(false)
        touch(a, 20f, MotionEvent.TOOL_TYPE_FINGER) // inside the toolbar strip
        // A finger touch in the toolbar strip leaves the toolbar invisible, while a touch lower
        // down shows it.
        assertEquals(View.INVISIBLE, toolbar.visibility)
        touch(a, 300f, MotionEvent.TOOL_TYPE_FINGER)
        assertEquals(View.VISIBLE, toolbar.visibility)
        // a mouse press sends BTN_BACK to the active web view
        val keys = keys(a)
        touch(a, 300f, MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.BUTTON_PRIMARY)
        assertEquals(listOf(KeyEvent.KEYCODE_DEL), keys)
        // 1002 maps the back press of a full-screen player behind the portal
        assertTrue(until { a.getCurrentPlayer() != null })
        // While the player is not on front, a cancelled 1002 result sends KEYCODE_ESCAPE to the
        // web view.
        shadowOf(a).callOnActivityResult(1002, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE), keys)
        a.getCurrentPlayer()!!.isOnFront = true
        shadowOf(a).callOnActivityResult(1002, Activity.RESULT_OK, null)
        // With the player on front and RESULT_OK, no further key is sent.
        assertEquals(2, keys.size)
    }

    @Test
    fun pictureInPictureOnPause() {
        // Picture-in-picture is switched on in the settings before the start.
        settings.pipEnabled = true
        val c = start()
        val a = c.get()
        loaded(a, "about:blank")
        assertTrue(until { a.getCurrentPlayer() != null })
        val player = a.getCurrentPlayer()!!
        // Pausing enters picture-in-picture mode.
        c.pause()
        assertTrue(a.isInPictureInPictureMode)
        // The test reports the mode change itself.
        a.onPictureInPictureModeChanged(true)
        assertTrue(player.getPipMode())
        val toolbar = a.findViewById<View>(R.id.toolbar)
        // The toolbar stays invisible in this mode, even after a touch that would otherwise show
        // it.
        assertEquals(View.INVISIBLE, toolbar.visibility)
        touch(a, 300f, MotionEvent.TOOL_TYPE_FINGER)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        a.onPictureInPictureModeChanged(false)
        assertFalse(player.getPipMode())
        val content = a.findViewById<View>(R.id.view_pager_content)
        val parent = content.parent as ViewGroup
        // After leaving the mode with the player not on front, the content view is the last child,
        // so it is drawn above the video.
        assertSame(content, parent.getChildAt(parent.childCount - 1))
        player.isOnFront = true
        a.onPictureInPictureModeChanged(true)
        a.onPictureInPictureModeChanged(false)
        // With the player on front, leaving the mode puts the video container last instead.
        assertSame(a.findViewById(R.id.video_container), parent.getChildAt(parent.childCount - 1))
    }

    @Test
    fun hdmiStopAndDestroy() {
        val c = start()
        val a = c.get()
        loaded(a, "about:blank")
        val monitor = component.hdmiMonitorProvider.get()
        // The screen-off broadcast marks the display inactive, and an HDMI plug broadcast with
        // state true marks it active again.
        app.sendBroadcast(Intent("android.intent.action.SCREEN_OFF"))
        assertTrue(until { !monitor.displayActive })
        app.sendBroadcast(Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true))
        assertTrue(until { monitor.displayActive })
        // pause on stop only when set
        assertTrue(until { a.getCurrentPlayer() != null })
        val exo = (a.getCurrentPlayer() as ExoPlayer2).exoPlayer
        exo.play()
        // With pauseOnStop off, stopping leaves the player's playWhenReady set.
        c.pause().stop()
        idle()
        assertTrue(exo.playWhenReady)
        settings.pauseOnStop = true
        // With pauseOnStop on, a stop clears playWhenReady.
        c.restart().stop()
        assertTrue(until { !exo.playWhenReady })
        // the player's events are heard again after a restart
        c.restart()
        // The logs are cleared so that only events logged after the restart count.
        ShadowLog.clear()
        (shadowOf(a.getWebViewManager().getWebView(1)).getJavascriptInterface(StbJsApi.NAME) as StbJsApi).Play("/missing.m3u8")
        // Playing a missing file through the JavaScript interface must log the event, which shows
        // the listener is attached again after the restart.
        assertTrue(until { ShadowLog.getLogs().any { it.msg.startsWith("Event 27") } })
        c.stop()
        // clean-up on destroy: receivers gone, backup asked for
        val hdmi = { shadowOf(app).registeredReceivers.any { it.broadcastReceiver === component.hdmiControllerProvider.get() } }
        assertTrue(hdmi())
        c.destroy()
        assertFalse(hdmi())
        // Destroying the activity also tells BackupManager that data has changed.
        assertTrue(shadowOf(BackupManager(app)).isDataChanged)
    }
}
