package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import dagger.Lazy
import java.lang.ref.SoftReference
import java.util.HashMap
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PlayerManager(val context: Context, playlist: Playlist, private val configurationLazy: Lazy<PlayerConfig>, private val playerRepositoryLazy: Lazy<PlayerRepository>, private val settingsRepositoryLazy: Lazy<SettingsRepository>): MediaPlayerHelper {
    internal var defaultPlayer: BasePlayer?
    private var playerClass: Class<*>?
    @JvmField var currentPlayerName: String = "exo"
    private val statusListener = StatePublisher()
    private val errorListener = StatePublisher()
    private var viewRef: SoftReference<View>
    private val mainHandler: Handler

    companion object {
        /**
         * Shared by every PlayerManager instance and keyed by id, so registering an id again
         * replaces the earlier entry.
         */
        @JvmField val players: HashMap<String, PlayerEntry> = LinkedHashMap()
    }

    private lateinit var coroutineScope: CoroutineScope

    var scope: CoroutineScope
        get() = coroutineScope
        set(value) { coroutineScope = value }

    /** The video container the players are made in. */
    var videoContainerRef: SoftReference<View>
        get() = viewRef
        set(value) { viewRef = value }

    val handler: Handler get() = mainHandler

    val currentPlayer: BasePlayer? get() = defaultPlayer

    fun getActivePlayer(): Player? = defaultPlayer

    /** Registers a player under [id] with its menu title. */
    fun addPlayer(id: String, titleRes: Int, factory: PlayerFactory) = registerPlayer(id, titleRes, factory)

    /** Every player's StatusEvents, relayed. */
    val events: StatePublisher<Any?> get() = statusListener
    override val statePublisher: StatePublisher<Any?> get() = statusListener

    /** Makes the remembered player (else "exo") on the main thread, current, and remembers it. */
    override suspend fun setMediaPlayer() {
        val id = playerRepositoryLazy.get().playerId ?: playerId
        withContext(Dispatchers.Main) { selectPlayer(id).setAsCurrent() }
        refreshPlayerConfig()
    }

    init {
        defaultPlayer = null
        viewRef = SoftReference(null)
        playerClass = null
        playerId = "exo"
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun registerPlayer(id: String, priority: Int, supplier: Supplier<Class<*>>, isDefault: Boolean = false) {
        // coroutineScope must be assigned before any registration; otherwise this throws
        // IllegalArgumentException.
        if (!this::coroutineScope.isInitialized) {
            throw IllegalArgumentException("Coroutine scope is not initialized yet!")
        }
        loadPlayerClass(id, priority, supplier, isDefault)
    }

    /**
     * Only UnsatisfiedLinkError and SecurityException from the supplier are logged and swallowed,
     * leaving the id unregistered; other exceptions propagate. isDefault also makes this class the
     * one playWithFallback tries first.
     */
    fun loadPlayerClass(id: String, priority: Int, supplier: Supplier<Class<*>>, isDefault: Boolean = false) {
        try {
            val c = supplier.get()
            players[id] = PlayerEntry(context, c, priority)
            if (isDefault) {
                playerClass = c
            }
        } catch (e: UnsatisfiedLinkError) {
            Timber.e(e, "Cannot load player")
        } catch (e: SecurityException) {
            Timber.e(e, "Cannot load player")
        }
    }

    fun getCoroutineScope(): CoroutineScope {
        return coroutineScope
    }

    fun getDefaultPlayer(): Player {
        return defaultPlayer ?: throw IllegalArgumentException("Default player not selected")
    }

    /**
     * Any Exception from the default class is logged and replaced by AndroidMediaPlayerEngine,
     * which throws if the soft-referenced view was already cleared.
     */
    suspend fun playWithFallback(om: PlayerArgs): Player {
        try {
            return instantiatePlayer(
                playerClass ?: throw IllegalArgumentException("Required value was null."),
                om,
                getCoroutineScope()
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
        Toast.makeText(context, "Cannot load fallback player", Toast.LENGTH_SHORT).show()
        return AndroidMediaPlayerEngine(
            viewRef.get() ?: throw IllegalArgumentException("Required value was null."),
            this,
            om,
            getCoroutineScope()
        ).apply {
            init()
        }
    }

    suspend fun instantiatePlayer(c: Class<*>, om: PlayerArgs, xr: CoroutineScope): Player {
        // The class needs a public (View, MediaPlayerHelper, PlayerArgs, CoroutineScope)
        // constructor; a cleared view is passed as null.
        val w = (c.getConstructor(
            View::class.java,
            MediaPlayerHelper::class.java,
            PlayerArgs::class.java,
            CoroutineScope::class.java
        )
            .newInstance(viewRef.get(), this, om, xr)) as Player
        w.loadDependencies()
        w.init()
        return w
    }

    suspend fun initializePlayer(ew: Player?, c: Class<*>): Player {
        var fm: FileMetadata? = null
        var ps: PlayerState? = null
        var controlsHideDelay: StreamSettings? = null
        var playing = false
        // The old player's metadata, state, playing flag and stream settings are read before
        // syncPlayerState runs on the main thread.
        if (ew != null) {
            // Use properties of old player to player with new class
            fm = ew.fileMetadata
            ps = ew.playerState
            playing = ew.isPlaying
            controlsHideDelay = ew.streamSettings
            withContext(Dispatchers.Main) {
                syncPlayerState(ew)
            }
        }

        val settings = settingsRepositoryLazy.get() as SettingsRepositoryImpl
        val ff = settings.store.playerFlag
        val om = PlayerArgs(ff)

        val w: Player = try {
            // Instantiate selected player
            instantiatePlayer(c, om, getCoroutineScope())
        } catch (e: Exception) {
            Timber.e(e, "Cannot initialize player %s", c.name)
            Toast.makeText(context, "Cannot initialize player", Toast.LENGTH_SHORT).show()
            playWithFallback(om)
        } catch (e: LinkageError) {
            Timber.e(e, "Cannot initialize player %s, linkage error", c.name)
            Toast.makeText(context, "Cannot load player", Toast.LENGTH_SHORT).show()
            playWithFallback(om)
        }
        if (fm != null) {
            w.fileMetadata = fm
        }

        // Copy player state and stream settings; a first player keeps the state its init() set
        // from the stored aspect ratio.
        if (ps != null) w.playerState = ps
        // A missing old player or null settings yields fresh StreamSettings.
        w.streamSettings = if (controlsHideDelay != null) controlsHideDelay else StreamSettings()

        // Restore playback
        if (playing) {
            // Resumption is launched without waiting, so it can still be running when this
            // returns.
            getCoroutineScope().launch { resumePlayback(w) }
        }
        w.statusPublisher.subscribe(statusListener)
        w.errorPublisher.subscribe(errorListener)
        return w
    }

    suspend fun refreshPlayerConfig() {
        (configurationLazy.get() as PlayerConfigImpl).listener?.onPlayerSelected(playerId)
        val repository = playerRepositoryLazy.get()
        // The id is captured before switching to IO, so refreshSettings gets the id as of this
        // call.
        val id = playerId
        withContext(Dispatchers.IO) {
            refreshSettings(id, repository)
        }
    }

    suspend fun selectPlayer(id: String): Player {
        val ew = defaultPlayer
        val hw = players.entries.filter { p -> p.key == id }
            .map { e -> e.value }.firstOrNull() ?: run {
            Timber.w("Player with ID %s not found. Falling back to %s player!", id, "exo")
            players["exo"] ?: throw IllegalArgumentException("Default player is not available")
        }

        return initializePlayer(ew, hw.playerClass)
    }
}
