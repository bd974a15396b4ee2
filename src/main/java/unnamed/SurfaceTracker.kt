package unnamed

import kotlinx.coroutines.CoroutineScope

/** Held by VlcPlayer; nothing in the code calls it. */
class SurfaceTracker(player: BasePlayer, scope: CoroutineScope)
