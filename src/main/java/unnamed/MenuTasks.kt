/*
 * Suspend tasks run from menu action providers. AspectRatioTask stores and saves the chosen aspect
 * ratio. ChangePlayerTask finds the registered id for a player class, makes that player current on
 * the main thread, and then refreshes the player configuration. TrackLabels builds a track's menu
 * text from its name and its first non-blank language, shown in the UI's language.
 */
package unnamed

import android.content.Context
import com.telvovia.stbemu.gui.menu.AspectRatioActionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.coroutines.Continuation

/** Saves the aspect ratio picked in the menu, so the menu checks it next time. */
class AspectRatioTask(
    private val provider: AspectRatioActionProvider,
    private val mode: SurfaceMode,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = provider.getSettingsRepository().get() as SettingsRepository
        repository.settings.aspectRatio = mode
        // The setting is only remembered once save runs; the new mode is not applied to the
        // current player here.
        repository.save()
    }
}

/** Switches the player manager to the registered player of the given class, as setMediaPlayer makes one. */
class ChangePlayerTask(
    private val playerManager: PlayerManager,
    private val playerClass: Class<*>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // first() throws NoSuchElementException when no registered entry has this class.
        val id = PlayerManager.players.entries.first { it.value.playerClass == playerClass }.key
        // Selection happens on the main thread; the config refresh after it runs back on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) { playerManager.selectPlayer(id).setAsCurrent() }
        playerManager.refreshPlayerConfig()
    }
}

/** The text a track menu shows for a track: its name and language, else its number. */
object TrackLabels {
    @JvmStatic
    fun getLabel(context: Context, track: Track): String {
        // The first configured locale of the resources; the default locale is used only when that
        // is null.
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        val language = track.languages.firstOrNull { it.isNotBlank() }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(locale).ifBlank { it } }
        val name = track.name?.takeIf { it.isNotBlank() }
        return when {
            // Name "Commentary" with "English" gives "Commentary (English)". "English 5.1" already
            // contains the language, so the name stays alone. With neither name nor language,
            // track 3 becomes "Track 3".
            name != null && language != null && !name.contains(language, true) -> "$name ($language)"
            else -> name ?: language ?: "Track ${track.trackId}"
        }
    }
}
