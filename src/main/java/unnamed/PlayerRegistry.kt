/*
 * The registry side of players. PlayerEntry pairs a menu title with a player class, and
 * PlayerFactory maps a selector to a class. PlayerRepository stores the chosen id in shared
 * preferences, and PlayerComponentHolder builds each player's dependencies from the current app
 * component.
 */
package unnamed

import android.content.Context
import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2
import com.telvovia.stbemu.core.player.mpv.impl.MpvPlayer
import com.telvovia.stbemu.core.player.vlc.impl.VlcPlayer
import java.util.function.Supplier
import javax.inject.Provider

/** A registered player: its menu title and class. Java reads both as fields. */
abstract class PlayerEntry(@JvmField val title: String, @JvmField val playerClass: Class<out Player>) {
    companion object {
        /** PlayerManager's form: the title comes from a string resource. */
        @Suppress("UNCHECKED_CAST")
        operator fun invoke(context: Context, playerClass: Class<*>, titleRes: Int): PlayerEntry =
            PlayerInfo(context.getString(titleRes), playerClass as Class<out Player>)
    }
}

class PlayerInfo(title: String, playerClass: Class<out Player>) : PlayerEntry(title, playerClass)

/** The player classes MainActivity registers, by selector. */
class PlayerFactory(private val id: Int) : Supplier<Class<*>> {
    /**
     * Any selector outside 2 to 5, for example 1 or 6, gives MpvPlayer.
     */
    override fun get(): Class<*> = when (id) {
        2 -> AndroidMediaPlayerEngine::class.java
        3 -> ExternalPlayer::class.java
        4 -> ExoPlayer2::class.java
        5 -> VlcPlayer::class.java
        else -> MpvPlayer::class.java
    }
}

/** Remembers the chosen player id across starts. */
class PlayerRepository(context: Context) {
    /**
     * A private preferences file of its own, separate from other settings.
     */
    private val preferences = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    var playerId: String?
        get() = preferences.getString("player_id", null)
        set(value) { preferences.edit().putString("player_id", value).apply() }
}

/** What every player takes from the app when it is made. */
class PlayerComponent(
    val config: PlayerConfig,
    val playlistProvider: Provider<Playlist>,
    val mediaSessionListenerProvider: Provider<MediaSessionListener>,
    val webViewManager: WebViewManager,
)

object PlayerComponentHolder {
    /** Built from the current app component (each app started in a test process has its own). */
    @JvmStatic
    val component: Lazy<PlayerComponent> get() = AppComponentHolder.appComponent.let { app ->
        lazyOf(PlayerComponent(app.playerConfigProvider.get(), app.playlistProvider, app.mediaSessionListenerProvider,
            app.webViewManagerProvider.get()))
    }
}
