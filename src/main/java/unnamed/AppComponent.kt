/*
 * Builds the app's object graph by hand. Each provider is a lazy singleton: it is made on the
 * first get() and then shared. Providers call each other's get(), so dependencies are created on
 * demand in the order they are needed. App creates one AppComponent in onCreate, stores it in
 * AppComponentHolder for code that cannot take it as an argument, and starts the HDMI monitor on
 * the main thread. On termination, App waits for the remote-control session to end.
 */
package unnamed

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import androidx.databinding.DataBindingUtil
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.core.db.room.AppDatabase
import dagger.Lazy
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/** One instance, made on first use. */
private fun <T> single(create: () -> T): Provider<T> {
    // Kotlin's default lazy is synchronized, so concurrent first calls of get() still build one
    // instance; if create throws, the next get() tries again.
    val value by lazy(create)
    return Provider { value }
}

/** The app's objects, each provider giving one shared instance. */
class AppComponent(context: Context) {
    /**
     * Holding the application context keeps the singletons from retaining whatever activity or
     * other context was passed in.
     */
    private val app = context.applicationContext

    /**
     * Every store below receives this one database instance.
     */
    @JvmField val databaseProvider: Provider<AppDatabase> = single { AppDatabase(app) }
    @JvmField val settingsRepositoryProvider: Provider<SettingsRepository> = single { SettingsRepository(databaseProvider.get()) }
    @JvmField val profileRepositoryProvider: Provider<ProfileStore> = single { ProfileStore(databaseProvider.get()) }
    /**
     * Building Config also builds the settings repository, the profile store and the database, if
     * they are not made yet.
     */
    @JvmField val configProvider: Provider<Config> =
        single { Config(app, settingsRepositoryProvider.get(), profileRepositoryProvider.get()) }
    @JvmField val remoteRepositoryProvider: Provider<RemoteRepository> = single { RemoteRepository(databaseProvider.get()) }
    @JvmField val remoteControlManagerProvider: Provider<RemoteControlManager> =
        single { RemoteControlManager(remoteRepositoryProvider.get()) }
    @JvmField val settingsUtilsProvider: Provider<SettingsUtils> =
        single { SettingsUtils(databaseProvider.get(), Provider { JsonConfigMapper() }) }

    @JvmField val webViewManagerProvider: Provider<WebViewManager> = single { WebViewManagerImpl() }
    @JvmField val playlistProvider: Provider<Playlist> = single { Playlist() }
    @JvmField val playerConfigProvider: Provider<PlayerConfig> = single { PlayerConfigImpl(settingsRepositoryProvider.get()) }
    @JvmField val playerRepositoryProvider: Provider<PlayerRepository> = single { PlayerRepository(app) }
    @JvmField val mediaSessionListenerProvider: Provider<MediaSessionListener> = single { MediaSessionListenerImpl(app) }
    @JvmField val playerManagerProvider: Provider<PlayerManager> = single {
        // The playlist is made with the manager, while config, repository and settings sit behind
        // dagger Lazy and are fetched only when the manager first calls get() on them.
        PlayerManager(
            app,
            playlistProvider.get(),
            Lazy { playerConfigProvider.get() },
            Lazy { playerRepositoryProvider.get() },
            Lazy { settingsRepositoryProvider.get() },
        )
    }
    /**
     * This provider is not single itself, but it returns the one PlayerManager, so helper users
     * and manager users share the same object.
     */
    @JvmField val mediaPlayerHelperProvider: Provider<MediaPlayerHelper> = Provider { playerManagerProvider.get() }
    /**
     * This is the same provider object as playerManagerProvider, under a second name.
     */
    @JvmField val helperProvider: Provider<PlayerManager> = playerManagerProvider

    @JvmField val portalManagerProvider: Provider<PortalManager> = single { PortalManager() }
    @JvmField val uiManagerProvider: Provider<UiManager> = single { UiManager() }
    @JvmField val guiManagerProvider: Provider<GuiManager> = single { GuiManager() }
    @JvmField val hdmiControllerProvider: Provider<HdmiController> = single { HdmiController() }
    /**
     * The monitor gets the shared controller, the same one that hdmiControllerProvider hands to
     * other code.
     */
    @JvmField val hdmiMonitorProvider: Provider<HdmiMonitor> = single { HdmiMonitor(hdmiControllerProvider.get()) }
    @JvmField val passwordUtilsProvider: Provider<PasswordUtils> = single { PasswordUtils() }
    @JvmField val upnpServiceProviderProvider: Provider<UpnpServiceProvider> = single { UpnpServiceProvider() }
    @JvmField val upnpBrowserProvider: Provider<UpnpBrowser> = single { UpnpBrowser() }
    /** A receiver MainActivity unregisters on destroy; nothing registers it. */
    @JvmField val usbDeviceManagerProvider: Provider<BroadcastReceiver> = single { ConfigurationReceiver() }

    // Background work MainActivity names but never starts.
    @JvmField val warmupProvider: Provider<Any> = Provider { Unit }
    @JvmField val workerProvider: Provider<Any> = Provider { Unit }
    @JvmField val prefetchProvider: Provider<Any> = Provider { Unit }
    @JvmField val preloadProvider: Provider<Any> = Provider { Unit }
    @JvmField val backgroundProvider: Provider<Any> = Provider { Unit }
}

object AppComponentHolder {
    /**
     * Set in App.onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appComponent: AppComponent
}

/** The application: registers the data bindings, builds the app component, follows HDMI. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // A tree is planted only when none is planted yet, so an existing tree is kept and log
        // lines are not doubled.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        DataBindingUtil.register(R.layout.activity_main, ::ActivityMainBinding)
        DataBindingUtil.register(R.layout.fragment_splash_screen_default, ::FragmentSplashScreenBinding)
        DataBindingUtil.register(R.layout.activity_keymap, ::ActivityKeymapBinding)
        DataBindingUtil.register(R.layout.about_app_layout, ::AboutAppBinding)
        // The component must be in the holder before anything reads it; Config.reload, for one,
        // reaches the player config through it.
        val component = AppComponent(this)
        AppComponentHolder.appComponent = component
        // The scope is not kept anywhere, so this coroutine runs until it returns by itself; get()
        // here also builds the HDMI controller.
        CoroutineScope(Dispatchers.Main).launch {
            component.hdmiMonitorProvider.get().hdmiControllerContinuation()
        }
    }

    /** Emulated processes only (tests): the remote-control listener frees UDP port 9999. */
    override fun onTerminate() {
        super.onTerminate()
        // runBlocking waits until the session's job is cancelled and finished; a null session
        // leaves nothing to wait for.
        runBlocking { AppComponentHolder.appComponent.remoteControlManagerProvider.get().session?.cancelAndJoin() }
    }
}
