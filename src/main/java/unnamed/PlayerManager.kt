/*
 * Keeps a registry of player classes shared by all instances, and builds, swaps and configures the
 * active player. registerPlayer needs scope set first. selectPlayer looks an id up, falling back
 * to "exo", and initializePlayer builds that class by reflection. It copies over the previous
 * player's metadata, state, settings and playing status, and subscribes this manager's publishers
 * to the new player. If construction fails, the default class is tried, then an
 * AndroidMediaPlayerEngine.
 */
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
    /**
     * Read by selectPlayer as the player being replaced; this class only sets it to null in init.
     */
    internal var defaultPlayer: BasePlayer?
    private var playerClass: Class<*>?
    @JvmField var currentPlayerName: String = "exo"
    /**
     * Every player built by initializePlayer subscribes this to its status publisher, and both
     * events and statePublisher expose it.
     */
    private val statusListener = StatePublisher()
    private val errorListener = StatePublisher()
    /**
     * Soft reference, so the view can be collected; instantiatePlayer then passes null, while
     * playWithFallback throws.
     */
    private var viewRef: SoftReference<View>
    private val mainHandler: Handler

    companion object {
        /**
         * Shared by every PlayerManager; the LinkedHashMap keeps registration order, and
         * re-registering an id replaces its entry.
         */
        @JvmField val players: HashMap<String, PlayerEntry> = LinkedHashMap()
    }

    /**
     * Must be set through scope before registerPlayer, which throws otherwise; new players and
     * resumed playback run in it.
     */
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
        // Prefers the id stored in the player repository, else this manager's playerId, which init
        // sets to "exo".
        val id = playerRepositoryLazy.get().playerId ?: playerId
        // Building the player and setAsCurrent run on the main thread; refreshPlayerConfig runs
        // afterwards.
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
        if (!this::coroutineScope.isInitialized) {
            throw IllegalArgumentException("Coroutine scope is not initialized yet!")
        }
        loadPlayerClass(id, priority, supplier, isDefault)
    }

    fun loadPlayerClass(id: String, priority: Int, supplier: Supplier<Class<*>>, isDefault: Boolean = false) {
        // Only link and security errors are logged and swallowed; any other supplier failure
        // reaches the caller and adds no entry.
        try {
            val loadedClass = supplier.get()
            players[id] = PlayerEntry(context, loadedClass, priority)
            if (isDefault) {
                playerClass = loadedClass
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
     * Tries the default class; if it is unset or fails, shows a toast and builds an
     * AndroidMediaPlayerEngine, throwing if the container view is gone.
     */
    suspend fun playWithFallback(options: PlayerArgs): Player {
        try {
            return instantiatePlayer(
                playerClass ?: throw IllegalArgumentException("Required value was null."),
                options,
                getCoroutineScope()
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
        Toast.makeText(context, "Cannot load fallback player", Toast.LENGTH_SHORT).show()
        return AndroidMediaPlayerEngine(
            viewRef.get() ?: throw IllegalArgumentException("Required value was null."),
            this,
            options,
            getCoroutineScope()
        ).apply {
            init()
        }
    }

    /**
     * The class needs a public constructor taking View, MediaPlayerHelper, PlayerArgs and
     * CoroutineScope, else getConstructor throws NoSuchMethodException, which initializePlayer
     * catches as an Exception.
     */
    suspend fun instantiatePlayer(playerType: Class<*>, options: PlayerArgs, playerScope: CoroutineScope): Player {
        val player = (playerType.getConstructor(
            View::class.java,
            MediaPlayerHelper::class.java,
            PlayerArgs::class.java,
            CoroutineScope::class.java
        )
            .newInstance(viewRef.get(), this, options, playerScope)) as Player
        player.loadDependencies()
        player.init()
        return player
    }

    suspend fun initializePlayer(oldPlayer: Player?, playerType: Class<*>): Player {
        var oldMetadata: FileMetadata? = null
        var oldState: PlayerState? = null
        var oldSettings: StreamSettings? = null
        var playing = false
        // Values are captured before syncPlayerState is called on the main thread with the old
        // player.
        if (oldPlayer != null) {
            // Use properties of old player to player with new class
            oldMetadata = oldPlayer.fileMetadata
            oldState = oldPlayer.playerState
            playing = oldPlayer.isPlaying
            oldSettings = oldPlayer.streamSettings
            withContext(Dispatchers.Main) {
                syncPlayerState(oldPlayer)
            }
        }

        // The cast throws ClassCastException for any other SettingsRepository implementation.
        val settings = settingsRepositoryLazy.get() as SettingsRepositoryImpl
        val playerFlag = settings.store.playerFlag
        val options = PlayerArgs(playerFlag)

        // LinkageError is not an Exception, so it needs its own branch; both branches fall back
        // through playWithFallback.
        val player: Player = try {
            // Instantiate selected player
            instantiatePlayer(playerType, options, getCoroutineScope())
        } catch (e: Exception) {
            Timber.e(e, "Cannot initialize player %s", playerType.name)
            Toast.makeText(context, "Cannot initialize player", Toast.LENGTH_SHORT).show()
            playWithFallback(options)
        } catch (e: LinkageError) {
            Timber.e(e, "Cannot initialize player %s, linkage error", playerType.name)
            Toast.makeText(context, "Cannot load player", Toast.LENGTH_SHORT).show()
            playWithFallback(options)
        }
        if (oldMetadata != null) {
            player.fileMetadata = oldMetadata
        }

        // Copy player state and stream settings; a first player keeps the state its init() set
        // from the stored aspect ratio.
        if (oldState != null) player.playerState = oldState
        player.streamSettings = if (oldSettings != null) oldSettings else StreamSettings()

        // Restore playback
        if (playing) {
            // Resumed in a new coroutine, so initializePlayer returns without waiting for
            // playback.
            getCoroutineScope().launch { resumePlayback(player) }
        }
        // Subscribes the manager's publishers to this player, so listeners on events keep
        // receiving after a swap.
        player.statusPublisher.subscribe(statusListener)
        player.errorPublisher.subscribe(errorListener)
        return player
    }

    suspend fun refreshPlayerConfig() {
        (configurationLazy.get() as PlayerConfigImpl).listener?.onPlayerSelected(playerId)
        val repository = playerRepositoryLazy.get()
        val id = playerId
        withContext(Dispatchers.IO) {
            refreshSettings(id, repository)
        }
    }

    suspend fun selectPlayer(id: String): Player {
        val oldPlayer = defaultPlayer
        // Exact key match; e.g. an unregistered "vlc" logs a warning and uses the "exo" entry, and
        // throws if that is missing too.
        val entry = players.entries.filter { p -> p.key == id }
            .map { e -> e.value }.firstOrNull() ?: run {
            Timber.w("Player with ID %s not found. Falling back to %s player!", id, "exo")
            players["exo"] ?: throw IllegalArgumentException("Default player is not available")
        }

        return initializePlayer(oldPlayer, entry.playerClass)
    }
}
