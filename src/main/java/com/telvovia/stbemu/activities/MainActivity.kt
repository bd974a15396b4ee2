/*
 * Runs the main screen that hosts the portal web views, the media players and the overlay GUI.
 * onCreate fetches managers from AppComponentHolder.appComponent, registers the players, inflates
 * the layout and loads the portal URL in a coroutine. onStart does the one-time browser,
 * side-menu, drawer and overlay setup, guarded by initialized, and then starts the portal.
 * onResume applies a profile id from the launch intent and starts the remote-control session.
 * onPause either enters picture-in-picture or cancels that session, and when finishing it releases
 * the HTTP cache and the UPnP binding. Many methods cast the manager interfaces to their Impl
 * classes, so the component must supply those implementations.
 */
package com.telvovia.stbemu.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.http.HttpResponseCache
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.omnotv.app.omno.globe.R

import dagger.Lazy
import dagger.internal.DoubleCheck
import java.lang.ref.SoftReference
import java.util.Optional

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.i.n.i

import timber.log.Timber
import unnamed.ActivityCallback
import unnamed.ActivityMainBinding
import unnamed.AppComponentHolder
import unnamed.AppEvents
import unnamed.AppWebViewImpl
import unnamed.BaseActivity
import unnamed.BasePlayer
import unnamed.Callbacks
import unnamed.CommonUtils
import unnamed.ConfigurationReceiver
import unnamed.CookiesRemovedCallback
import unnamed.DbUtils
import unnamed.DisposableBag
import unnamed.DisposableUtils
import unnamed.DrawerToggle
import unnamed.GuiManager
import unnamed.HdmiController
import unnamed.HdmiReceiver
import unnamed.InputHandlerImpl
import unnamed.InputKey
import unnamed.KnownDevices
import unnamed.MediaPlayerHelper
import unnamed.MediaPlayerHelperImpl
import unnamed.MenuHelper
import unnamed.OverlayEntry
import unnamed.PasswordUtils
import unnamed.PermissionResult
import unnamed.PlayerFactory
import unnamed.PortalManager
import unnamed.ProfileStore
import unnamed.ProfileSelection
import unnamed.ProfileStateProvider
import unnamed.ProfileStateProviderImpl
import unnamed.RemoteControlManager
import unnamed.ResultSubscriber
import unnamed.ResumeEventHandler
import unnamed.SchedulerProvider
import unnamed.SettingsRepository
import unnamed.SettingsRepositoryImpl
import unnamed.SideMenuAdapter
import unnamed.SideMenuClickListener
import unnamed.SimpleCallback
import unnamed.StatePublisher
import unnamed.SurfacePlayer
import unnamed.UiManager
import unnamed.UpnpServiceProvider
import unnamed.WebViewManager
import unnamed.WebViewManagerImpl

/**
 * Main activity of the application.
 */
class MainActivity : BaseActivity(), View.OnSystemUiVisibilityChangeListener, ActivityCallback {
    companion object {
        const val DEFAULT_ID = 0
    }

    private lateinit var helperLazy: Lazy<*>
    private lateinit var dataBinder: ActivityMainBinding

    // Managers
    private lateinit var hdmiController: HdmiController
    private lateinit var menuHelper: MenuHelper
    private lateinit var guiManager: GuiManager
    /**
     * Only resolved in onPause while finishing, to unbind the UPnP service connection;
     * DoubleCheck.lazy creates the instance on first get() and returns that same instance
     * afterwards.
     */
    private lateinit var upnpServiceProviderLazy: Lazy<UpnpServiceProvider>

    // Providers
    internal lateinit var config: ProfileStateProvider
    /**
     * Lazy, so the repository is built on first get(); it is read for the orientation override,
     * the PiP switch, pauseOnStop and the profile id from the launch intent.
     */
    internal lateinit var settingsRepository: Lazy<SettingsRepository>
    private lateinit var drawerToggle: DrawerToggle
    private lateinit var passwordUtils: PasswordUtils
    private lateinit var mediaPlayerHelper: MediaPlayerHelper
    private lateinit var uiManager: UiManager

    // Workers
    private lateinit var workerLazy: Lazy<*>
    /**
     * Resolved only in onDestroy, where the instance is cast to BroadcastReceiver and
     * unregistered; the first get() there may create it.
     */
    private lateinit var usbDeviceManagerLazy: Lazy<*>
    /**
     * The session is cancelled in onPause, except in the PiP path, and start(this) is called on
     * every onResume.
     */
    private lateinit var remoteControlManagerLazy: Lazy<RemoteControlManager>
    private lateinit var portalManager: PortalManager
    private lateinit var webViewManager: WebViewManager

    // Flags
    private var firstResume = true
    /**
     * Null until the first onResume of this instance finishes, so intent profile handling and
     * portalManager.startOrResume run only once; afterwards it is true after resume and false
     * after a non-PiP pause.
     */
    private var resumeState: Boolean? = null
    private var forceTouchInput = false
    /**
     * Makes the heavy setup in onStart run once per activity instance; recreate() builds a new
     * instance, so the setup runs again there.
     */
    private var initialized = false
    /**
     * Cleared while in picture-in-picture so that finger taps do not bring up the overlay in the
     * small window.
     */
    private var notInPip: Boolean = true
    /**
     * Evaluated on first access and then frozen, so later rotations are not seen by
     * dispatchTouchEvent.
     */
    private val screenOrientation: Int by lazy { resources.configuration.orientation }

    // Others
    private var portalSubscription: ResultSubscriber? = null

    // Rx Subjects
    private val progressSubject = StatePublisher<String>()
    private val touchSubject = StatePublisher<MotionEvent>()
    private val permissionSubject = StatePublisher<PermissionResult>()
    /**
     * Exposes permission results pushed by onRequestPermissionsResult.
     */
    internal val events get() = permissionSubject
    lateinit var profileRepositoryLazy: Lazy<ProfileStore>

    // Rx Disposables
    internal val disposables = DisposableBag(0)

    // Broadcast receivers
    private val configurationReceiver = ConfigurationReceiver()

    private var pendingTouchFlag = false

    /**
     * Send a progress message that is displayed on the splash screen if it is on the front.
     *
     * @param messageId The ID of the text message resource to be shown
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun showSplashProgress(messageId: Int) {
        // The resource id is resolved to text here, so subscribers receive the final string on the
        // calling thread.
        progressSubject.onNext(getString(messageId))
    }

    /**
     * Loads the portal address in the background and opens it on the main thread.
     */
    private suspend fun initialize() {
        // The URL is loaded off the main thread; openPortal then runs on Main, so it cannot run
        // before onCreate returns, because onCreate occupies the main thread.
        val portalUrl = withContext(Dispatchers.Default) {
            portalManager.loadPortalUrl()
        }
        withContext(Dispatchers.Main) {
            portalManager.openPortal(portalUrl)
        }
    }

    /**
     * Starts the portal on the main thread.
     */
    private suspend fun startPortal() {
        withContext(Dispatchers.Main) {
            portalManager.startPortal()
        }
    }

    /**
     * Listens touch events and leaves normal processing.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is filtered; every other action goes straight to touchSubject, and
        // super is always called so normal view dispatch goes on.
        if(event.action == MotionEvent.ACTION_DOWN) {
            var forward = true
            // Because && binds tighter than ||, this reads as (finger and not landscape) or
            // forceTouchInput; a finger in landscape takes the else branch.
            if(event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER &&
                screenOrientation != Configuration.ORIENTATION_LANDSCAPE || forceTouchInput) {
                val hasMargin = dataBinder.toolbarContainer.root.visibility == View.VISIBLE
                val y = event.y
                // Taps on the visible toolbar strip are not forwarded; e.g. with a 56 px toolbar,
                // y=30 is swallowed, y=80 is forwarded, and y=0 is forwarded because the check is
                // strict.
                if(hasMargin && y > 0 && y < dataBinder.toolbarContainer.root.measuredHeight) {
                    forward = false
                }

                if(forward) {
                    touchSubject.onNext(event)
                }

                if(forward && notInPip) {
                    guiManager.showOverlay()
                }
            } else {
                // Exact equality, so a press with the primary plus another button sends no key; in
                // both cases the overlay is still shown.
                if(event.buttonState == MotionEvent.BUTTON_PRIMARY) {
                    // If there is no active web view or no input handler, the Optional is empty
                    // and the back key is skipped.
                    val webView = (webViewManager as WebViewManagerImpl).getActiveWebView()
                    Optional.ofNullable(if (webView != null) (webView as AppWebViewImpl).inputHandler else null)
                        .ifPresent { handler -> (handler as InputHandlerImpl).sendKey(InputKey.BTN_BACK) }
                }
                guiManager.showOverlay()
            }
        } else {
            touchSubject.onNext(event)
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Relays the result from lower activities.
     *
     * @param requestCode The code of requested activity
     * @param resultCode The code of result from the requested activity
     * @param data Additional information from the requested activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request codes are matched literally; only codes not listed below reach super.
        when(requestCode) {
            1002 -> {
                // Any RuntimeException, including a failed cast, is logged so the result callback
                // never crashes the activity.
                try {
                    (webViewManager as WebViewManagerImpl).getWebView(1)?.let { wv ->
                        wv.settings?.javaScriptEnabled = true
                    }
                    // handleBackPress runs only when the active player is a SurfacePlayer.
                    val player = (mediaPlayerHelper as MediaPlayerHelperImpl).getActivePlayer()
                    if (player is SurfacePlayer) {
                        handleBackPress(player)
                    }
                } catch (e: RuntimeException) {
                    Timber.e(e, "Cannot get activity result")
                }
            }
            // A non-OK result for 1003 is dropped here and is not passed to super.
            1003 -> if(resultCode == Activity.RESULT_OK) {
                restartAfterActivityResult()
            }
            else -> {
                    super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Catches orientation change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The configured orientation replaces the reported one before super sees it; any value
        // other than the two landscape strings, null included, becomes portrait regardless of
        // physical rotation.
        val orientation = (settingsRepository.get() as SettingsRepositoryImpl).settings.orientation
        if("reverse_landscape" == orientation ||
            "landscape" == orientation) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE
        } else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT
        }

        super.onConfigurationChanged(newConfig)
        // Needs drawerToggle, which is first assigned in onStart.
        drawerToggle.delegate.refresh()
        drawerToggle.syncState()
    }

    /**
     * Initializes the managers, binds the events and initializes the User Interface.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        i.onCreate(this)
        System.currentTimeMillis()
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView; setTheme likewise comes before super.onCreate so the theme applies.
        window.requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY)
        setTheme(R.style.Theme_STBMainActivity_NoActionBar)
        super.onCreate(savedInstanceState)

        // Initialize managers and providers
        val appComponent = AppComponentHolder.appComponent
        // Providers marked get() produce instances now, and DoubleCheck.lazy wraps the others so
        // they are created on their first get() and then reused.
        mediaPlayerHelper = appComponent.mediaPlayerHelperProvider.get()
        settingsRepository = DoubleCheck.lazy(appComponent.settingsRepositoryProvider)
        helperLazy = DoubleCheck.lazy(appComponent.helperProvider)
        config = appComponent.configProvider.get()
        webViewManager = appComponent.webViewManagerProvider.get()
        remoteControlManagerLazy = DoubleCheck.lazy(appComponent.remoteControlManagerProvider)
        DoubleCheck.lazy(appComponent.warmupProvider)
        portalManager = appComponent.portalManagerProvider.get()
        usbDeviceManagerLazy = DoubleCheck.lazy(appComponent.usbDeviceManagerProvider)
        upnpServiceProviderLazy = DoubleCheck.lazy(appComponent.upnpServiceProviderProvider)
        uiManager = appComponent.uiManagerProvider.get()
        hdmiController = appComponent.hdmiControllerProvider.get()
        workerLazy = DoubleCheck.lazy(appComponent.workerProvider)
        DoubleCheck.lazy(appComponent.prefetchProvider)
        DoubleCheck.lazy(appComponent.preloadProvider)
        DoubleCheck.lazy(appComponent.backgroundProvider)
        guiManager = appComponent.guiManagerProvider.get()
        passwordUtils = appComponent.passwordUtilsProvider.get()
        profileRepositoryLazy = DoubleCheck.lazy(appComponent.profileRepositoryProvider)

        // Back-references are wired before any coroutine that uses them is launched; uiManager and
        // the player helper hold SoftReferences, which the GC may clear, so their users must
        // handle a null target.
        portalManager.activityCallback = this
        guiManager.scope = lifecycleScope
        uiManager.activityRef = SoftReference(this)
        (mediaPlayerHelper as MediaPlayerHelperImpl).scope = lifecycleScope

        val playerHelper = mediaPlayerHelper as MediaPlayerHelperImpl
        // Players are registered under string keys with a name resource and a factory; exo goes
        // through registerPlayer with an extra flag, the others through addPlayer.
        playerHelper.addPlayer(
            "internal",
            R.string.internal_player_name,
            PlayerFactory(2)
        )
        playerHelper.addPlayer(
            "external",
            R.string.external_player_name,
            PlayerFactory(3)
        )
        playerHelper.registerPlayer(
            "exo",
            R.string.player_name_exo,
            PlayerFactory(4),
            true
        )
        (mediaPlayerHelper as MediaPlayerHelperImpl).addPlayer(
            "vlc",
            R.string.player_name_vlc,
            PlayerFactory(5)
        )

        // Enable MPV only on devices with 64-bit support
        if(Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) {
            (mediaPlayerHelper as MediaPlayerHelperImpl).addPlayer(
                "mpv",
                R.string.player_name_mpv,
                PlayerFactory(6)
            )
        }

        // Configure user interface
        dataBinder = DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)
        // Runs concurrently with the rest of onCreate; loading switches to Dispatchers.Default and
        // opening switches to Main.
        this.lifecycleScope.launch(Dispatchers.IO) {
            initialize()
        }
        // Fullscreen plus keep-screen-on holds the display awake while this window is visible.
        window.apply {
            setFormat(PixelFormat.RGBA_8888)
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        // A layout without video_container aborts onCreate with an exception instead of leaving
        // the player without a surface.
        val videoContainer = findViewById<View>(R.id.video_container)
            ?: throw IllegalArgumentException("Video container not found")
        (mediaPlayerHelper as MediaPlayerHelperImpl).videoContainerRef = SoftReference(videoContainer)

        val fragmentManager = supportFragmentManager
        val overlayParent = dataBinder.overlayParent
        guiManager.fragmentManager = fragmentManager
        guiManager.overlayParent = overlayParent

        // The first of the two overlay entries becomes current; onStart later selects
        // overlays.first() explicitly.
        val overlays = listOf(OverlayEntry(0), OverlayEntry(1))
        require(overlays.isNotEmpty())
        guiManager.overlays.addAll(overlays)
        guiManager.currentOverlayId = overlays[0].getId()
        guiManager.progress = progressSubject

        // The title is formatted from toolbar_text with the application name and a literal suffix.
        dataBinder.toolbar.title = getString(
            R.string.toolbar_text,
            getString(R.string.application_name),
            "v2.0.17.05"
        )
        val toolbarMenu = dataBinder.toolbar.menu
        // Inside apply, unqualified names such as webViewManager and settingsRepository resolve to
        // MenuHelper members first, and to the activity's fields only if MenuHelper lacks them.
        menuHelper = MenuHelper().apply {
            activity = this@MainActivity
            menu = toolbarMenu

            val menuComponent = AppComponentHolder.appComponent
            menuComponent.configProvider.get()
            menuComponent.mediaPlayerHelperProvider.get()
            webViewManager = menuComponent.webViewManagerProvider.get()
            settingsRepository = menuComponent.settingsRepositoryProvider.get()
            passwordUtils = menuComponent.passwordUtilsProvider.get()
            menuComponent.guiManagerProvider.get()

            // findSubMenu items for profile, media player, subtitle and audio language are made
            // visible; the last two also get their icons set here.
            findSubMenu(R.id.menu_select_profile)
                .item.isVisible = true
            findSubMenu(R.id.menu_select_media_player)
                .item.isVisible = true
            findSubMenu(R.id.menu_select_subtitle).apply {
                setIcon(R.drawable.subtitles)
                item.isVisible = true
            }
            findSubMenu(R.id.menu_select_audio_lang).apply {
                setIcon(R.drawable.audio_lang)
                item.isVisible = true
            }
        }

        // Menu item clicks are routed to menuHelper.
        dataBinder.toolbar.setOnMenuItemClickListener(menuHelper)

        // The HDMI controller doubles as the broadcast receiver; registration failure is logged so
        // onCreate still finishes, and onDestroy's unregister tolerates a receiver that was never
        // registered.
        val hdmiReceiver = hdmiController as HdmiReceiver
        try {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.HDMI_PLUGGED")
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.intent.action.SCREEN_OFF")
            filter.addAction("android.intent.action.DREAMING_STARTED")
            filter.addAction("android.intent.action.DREAMING_STOPPED")
            CommonUtils.registerReceiverCompat(this, hdmiReceiver, filter)
        } catch (e: Exception) {
            Timber.e(e, "Cannot register receiver")
        }
        System.currentTimeMillis()
    }

    /**
     * Unregisters the receivers, destroys the current player and notifies the backup manager.
     */
    override fun onDestroy() {
        disposables.disposeAll()
        // Lets the current player release its resources before the receivers are removed.
        getCurrentPlayer()?.let { player ->
            player.onDestroy()
        }
        // Each unregister sits in its own try so one failure, such as an unregistered receiver,
        // does not skip the others.
        try {
            unregisterReceiver(usbDeviceManagerLazy.get() as BroadcastReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Cannot unregister USB receiver")
        }

        try {
            unregisterReceiver(configurationReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Cannot unregister configuration receiver")
        }

        val hdmiReceiver = hdmiController as HdmiReceiver
        try {
            unregisterReceiver(hdmiReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Cannot unregister receiver")
        }

        // Save state to backup
        try {
            // Asks the backup service to schedule a backup of the app's data.
            BackupManager(applicationContext).dataChanged()
        } catch (e: Exception) {
            Timber.e(e)
        }
        super.onDestroy()
    }

    /***
     * Keyboard/remote buttons callback when are pressed down.
     *
     * @param keyCode The key code pressed
     * @param event Event generated with this key
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Keyboard/remote buttons callback when are released.
     *
     * @param keyCode The key code pressed
     * @param event Event generated with this key
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Handles a new intent delivered to the running activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not replace getIntent(), so onResume's profile-id extras still come
        // from the launch intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Only an "init" action reloads and reopens the portal; here the coroutine starts on Main
        // and loading still switches to Default.
        if ("init" == intent.getStringExtra("action")) {
            this.lifecycleScope.launch {
                initialize()
            }
        }
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return super.onMenuOpened(featureId, menu)
    }

    override fun onOptionsMenuClosed(menu: Menu) {
        // INVISIBLE keeps the toolbar's space, but dispatchTouchEvent checks for VISIBLE, so its
        // top-strip filter stops while the toolbar is hidden.
        dataBinder.toolbar.visibility = View.INVISIBLE
        super.onOptionsMenuClosed(menu)
    }

    @Suppress("DEPRECATION")
    override fun onPanelClosed(featureId : Int, menu: Menu) {
        super.onPanelClosed(featureId, menu)
    }

    override fun onPause() {
        super.onPause()

        // Pausing while already in PiP changes nothing, so playback and the remote session
        // continue.
        if(isInPictureInPictureMode) {
            return
        }

        // With PiP enabled the method returns after the attempt, whether or not it succeeded, so
        // the remote session is not cancelled and resumeState is not set to false.
        if((settingsRepository.get() as SettingsRepositoryImpl).settings.pipEnabled) {
            try {
                this.enterPictureInPictureMode()
            } catch (e: IllegalStateException) {
                Timber.w("PiP mode is not supported by this device")
            } catch (e: NullPointerException) {
                // Ignored
            }
            return
        }

        // Reached only when PiP is off: the remote session is cancelled and onResume starts it
        // again.
        val remoteControlManager = remoteControlManagerLazy.get()
        remoteControlManager.session?.cancel(null)

        resumeState = false

        // Cleanup that must happen once, when the activity is really closing: the cache is flushed
        // before it is closed so pending entries are written.
        if(isFinishing) {
            try {
                try {
                    val installed = HttpResponseCache.getInstalled()
                    if (installed != null) {
                        installed.flush()
                        installed.close()
                    }
                } catch (e: IllegalStateException) {
                    // Ignored
                } catch (e: Exception) {
                    Timber.e(e)
                }
            } catch (e: NoClassDefFoundError) {
                // Ignored
            }

            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // which is logged as a warning.
                applicationContext.unbindService(upnpServiceProviderLazy.get().serviceConnection)
            } catch (e: IllegalArgumentException) {
                Timber.w(e, "Failed to stop service")
            }
        }
    }

    /**
     * Runs an action when the Picture-in-Picture mode was changed.
     *
     * @param isInPictureInPictureMode Shows if it is in Picture-in-Picture mode
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        // Entering PiP hides the overlay and puts the video on top unless the player is already
        // full screen.
        if(isInPictureInPictureMode) {
            notInPip = false
            guiManager.hideOverlay(true)
            getCurrentPlayer()?.let { player ->
                player.setPipMode(true)

                if(!player.isFullScreen) {
                    uiManager.getVideoView()?.bringToFront()
                }
            }
        } else {
            // On leaving PiP, the player's isOnFront flag decides whether video or content goes on
            // top.
            notInPip = true
            getCurrentPlayer()?.let { player ->
                player.setPipMode(false)
                if (player.isOnFront) {
                    uiManager.getVideoView()?.bringToFront()
                } else {
                    uiManager.getContentView()?.bringToFront()
                }
            }
        }
    }

    /**
     * Synchronizes the drawer toggle state after the activity was created.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after onStart, so drawerToggle has already been created by the
        // first-start setup.
        drawerToggle.syncState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result counts; an empty array, as for a cancelled request, yields
        // false.
        val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        permissionSubject.onNext(PermissionResult(requestCode, isGranted))
    }

    override fun onResume() {
        super.onResume()

        System.currentTimeMillis()
        // Hardware volume keys adjust the media stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        if(isInPictureInPictureMode) {
            return
        }

        // Runs only on the first resume of this instance.
        if(resumeState == null) {
            val extras = intent.extras
            if(extras != null) {
                // getLong returns 0 for a missing key, so the > 0 check skips intents without a
                // profile; e.g. profile-id 5 sets currentProfileId to 5 and runs the
                // ProfileSelection transaction.
                val profileId = extras.getLong("profile-id")

                if(profileId > 0) {
                    val repository = settingsRepository.get() as SettingsRepositoryImpl
                    repository.settings.currentProfileId = profileId
                    DbUtils.runInTransaction(repository.dao.database, false, true,
                        ProfileSelection(profileId, 10))
                }
            }

            // Start or resume the portal
            portalManager.startOrResume()
        }
        // onPause cancels the remote control session; each resume starts it again.
        remoteControlManagerLazy.get().start(this)

        firstResume = false
        // A new ResumeEventHandler is subscribed on every resume.
        AppEvents.instance.subscribe(ResumeEventHandler(this, 20))

        resumeState = true

        System.currentTimeMillis()
    }

    /**
     * Initializes the user interface and starts the portal on the first start.
     */
    override fun onStart() {
        super.onStart()

        System.currentTimeMillis()

        val androidId = Settings.Secure.getString(applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID)
        KnownDevices.ids.contains(androidId)

        // Everything up to the portal start runs once; each step posts a splash message first so
        // the splash shows the current phase.
        if(!initialized) {
            // Display some progress on the splash screen
            showSplashProgress(R.string.splash_screen_progress_configuring_audio)

            // Media-player setup runs on IO in parallel with the browser and menu setup below.
            this.lifecycleScope.launch(Dispatchers.IO) {
                mediaPlayerHelper.setMediaPlayer()
            }

            showSplashProgress(R.string.splash_screen_progress_configuring_browser)
            (webViewManager as WebViewManagerImpl).scope = lifecycleScope
            (webViewManager as WebViewManagerImpl).webViewParent = dataBinder.viewPagerContent.webViewParent
            // Session cookies are dropped at first start; a failure is logged from a coroutine
            // instead of aborting setup.
            try {
                CookieManager.getInstance()
                    .removeSessionCookies(CookiesRemovedCallback())
            } catch (e: Exception) {
                this.lifecycleScope.launch {
                    Timber.e(e)
                }
            }

            // Set up the side menu
            showSplashProgress(R.string.splash_screen_progress_configuring_side_menu)
            // The side menu starts hidden, and its adapter and click listener are attached now.
            dataBinder.layoutMainList.visibility = View.INVISIBLE
            dataBinder.layoutMainList.adapter = SideMenuAdapter(this,
                passwordUtils, config)
            dataBinder.layoutMainList.onItemClickListener = SideMenuClickListener(this, 0)

            dataBinder.drawerLayout.setScrimColor(Color.TRANSPARENT)
            // Created here, so onPostCreate and onConfigurationChanged depend on this block having
            // run.
            drawerToggle = DrawerToggle(this,
                dataBinder.drawerLayout, dataBinder.toolbar)
            dataBinder.drawerLayout.addDrawerListener(drawerToggle)

            guiManager.apply {
                // Fails fast if the overlays list has been emptied since onCreate filled it.
                val overlay = if(overlays.isNotEmpty()) {
                    overlays.first()
                } else {
                    throw IllegalStateException("Overlay list is empty")
                }

                selectOverlay(overlay, false)
            }

            // prepare and startPortal are separate launches and are not awaited, so their order is
            // not fixed by this code.
            this.lifecycleScope.launch(Dispatchers.IO) {
                portalManager.prepare()
            }

            showSplashProgress(R.string.splash_screen_progress_starting_portal)

            // Start the portal
            this.lifecycleScope.launch(Dispatchers.IO) {
                startPortal()
            }
        }
        // Resubscribed on every start and disposed in onStop, so events are only handled while the
        // activity is visible.
        val events = (mediaPlayerHelper as MediaPlayerHelperImpl).events
            .subscribeOn(SchedulerProvider.mainThread())
        val subscriber = ResultSubscriber(SimpleCallback(27),
            Callbacks.onErrorMissing, Callbacks.emptyAction)
        events.subscribe(subscriber)
        // Kept so onStop can dispose it; each start subscribes again.
        portalSubscription = subscriber
        // Set outside the if, so later onStart calls skip the setup but still resubscribe.
        initialized = true
        System.currentTimeMillis()
    }

    /**
     * Runs an action when activity becomes invisible to the user.
     */
    override fun onStop() {
        // Stops the media-player events subscription taken in onStart.
        portalSubscription?.let { sub ->
            DisposableUtils.dispose(sub)
        }

        val settings = (settingsRepository.get() as SettingsRepositoryImpl).settings
        // lifecycleScope is still active during onStop, so pauseProgram runs on Main before the
        // scope ends.
        if (settings.pauseOnStop) {
            this.lifecycleScope.launch {
                portalManager.pauseProgram()
            }
        }

        super.onStop()
    }

    /**
     * A system UI visibility change can change the usable area, so every web view re-lays itself
     * out and the player refits its surface.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        (webViewManager as WebViewManagerImpl).getWebViews().forEach { webView ->
            (webView as AppWebViewImpl).updateLayout()
        }
        getCurrentPlayer()?.let { player ->
            player.updateParentView()
            player.changeSurfaceSize()
        }
    }

    /**
     * Opens the main options menu. Ensures that the menu will be opened regardless of the screen
     * size.
     */
    override fun openOptionsMenu() {
        // The menu is opened once here for every screen size.
        super.openOptionsMenu()
        val config = resources.configuration
        val originalScreenLayout = config.screenLayout
        config.let {
            // SIZE_MASK keeps only the size bits; e.g. XLARGE (4) > LARGE (3), so the layout is
            // briefly reported as exactly LARGE, dropping its other bits, and restored right after
            // the second open.
            if (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE
                super.openOptionsMenu()
                config.screenLayout = originalScreenLayout
            } else {
                super.openOptionsMenu()
            }
        }
    }

    fun showErrorDialog(e: Exception) {
        // Shows the exception message, or toString() when the message is null, with a single OK
        // button.
        android.app.AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
            .setMessage(e.message ?: e.toString()).setPositiveButton(android.R.string.ok, null).show()
    }

    fun getConfig(): ProfileStateProvider {
        return config
    }

    fun getGuiManager(): GuiManager {
        return guiManager
    }

    fun getMediaPlayerHelper(): MediaPlayerHelper {
        return mediaPlayerHelper
    }

    fun getCurrentPlayer(): BasePlayer? {
        // Null when no player is current, so callers use ?.let.
        return (mediaPlayerHelper as MediaPlayerHelperImpl).currentPlayer
    }

    fun getSettingsRepository(): Lazy<SettingsRepository> {
        return settingsRepository
    }

    fun getWebViewManager(): WebViewManager {
        return webViewManager
    }

    fun restartAfterActivityResult() {
        // Runs on Main: the current player is released, then recreate() builds a new instance
        // whose flags start fresh, so the onStart setup runs again.
        this.lifecycleScope.launch {
            getCurrentPlayer()?.let { player ->
                player.onDestroy()
            }

            recreate()
        }
    }

    /**
     * Sends the mapped key to the active web view when the player is in full screen and not on
     * front.
     */
    fun handleBackPress(player: SurfacePlayer) {
        (config as ProfileStateProviderImpl).keyMapper?.let { keyMapper ->
            if(player.isFullScreen && !player.isOnFront) {
                val useKey = keyMapper.isEnabled()
                if(useKey) {
                    // Checked in this order, so a mapper matching several keys sends back before
                    // exit before OK; with no match, nothing is sent.
                    val key = when {
                        keyMapper.mapsToBack() -> InputKey.BTN_BACK
                        keyMapper.mapsToExit() -> InputKey.BTN_EXIT
                        keyMapper.mapsToOk() -> InputKey.BTN_OK
                        else -> null
                    }
                    if (key != null) {
                        val webView = (webViewManager as WebViewManagerImpl).getActiveWebView()
                        val handler = if (webView != null) (webView as AppWebViewImpl).inputHandler else null
                        if (handler != null) {
                            (handler as InputHandlerImpl).sendKey(key)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the overlay and resets the toolbar.
     */
    fun resetOverlays() {
        guiManager.hideOverlay(false)
        // Also closes any toolbar popup menus still open.
        dataBinder.toolbar.dismissPopupMenus()
    }
}
