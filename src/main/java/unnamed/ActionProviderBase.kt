/*
 * Base for the menu action providers, keeping the context they were built with; the empty
 * companion classes below carry no state.
 */
package unnamed

import android.content.Context
import android.view.ActionProvider

/** The framework's ActionProvider with the context it was made with (getContext() for the menu providers). */
abstract class ActionProviderBase(val context: Context) : ActionProvider(context)

// The menu providers' Kotlin companions: they hold nothing.
class AspectRatioCompanion
class AudioLanguageCompanion
class SubtitleLanguageCompanion
class MediaPlayerCompanion
