/*
 * Tracks which session is in use and which one to fall back to. A SessionSource fetch hands its
 * result to SessionFallbackAction, which makes it the engine's session, active id and PRIMARY
 * mode. fallback switches activeId and mode to another session; canFallback allows this only while
 * the current data names a fallback id.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class Session(val id: String)

/** A session and the id of the session to fall back to (null: no fallback left). */
data class SessionData(val session: Session, val fallbackId: String?)

enum class SessionMode { PRIMARY, FALLBACK }

fun interface SessionSource {
    suspend fun fetch(onFetched: SessionFallbackAction)
}

fun interface SessionProvider {
    /** The fallback session for the given one. */
    suspend fun load(session: Session): Session
}

/** Told of the session in use, in its own scope. */
class SessionClient(val scopeContext: CoroutineContext) {
    /**
     * Null until updateSession is first called.
     */
    var current: Session? = null

    suspend fun updateSession(session: Session) {
        current = session
    }
}

/** Fetches sessions; on failure sessionFallbackContinuation switches to the fallback session. */
class SessionEngine(val sessionSource: SessionSource, val provider: SessionProvider, val client: Any?) {
    var session: SessionData? = null
    var activeId: String? = null
    var mode = SessionMode.PRIMARY

    /**
     * True for any non-null id, even an empty one.
     */
    fun canFallback(data: SessionData): Boolean = data.fallbackId != null

    fun fallback(id: String, mode: SessionMode) {
        activeId = id
        this.mode = mode
    }
}

/** What the engine's source answers: the fetched session becomes the engine's. */
class SessionFallbackAction(private val engine: SessionEngine, @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?) :
    suspend (SessionData) -> Unit {
    override suspend fun invoke(data: SessionData) {
        engine.session = data
        engine.activeId = data.session.id
        // Every fetched session resets the mode to PRIMARY, undoing any earlier fallback.
        engine.mode = SessionMode.PRIMARY
    }
}
