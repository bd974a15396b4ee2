package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the session data. When fetching fails and a fallback can be done, switches to the
 * fallback session.
 *
 * @param sessionData Data to perform fallback.
 */
suspend fun SessionEngine.sessionFallbackContinuation(sessionData: SessionData) {
    try {
        // Only a failed fetch leads to fallback, and canFallback decides whether sessionData
        // allows it.
        sessionSource.fetch(SessionFallbackAction(this, null))
    } catch (exception: Exception) {
        if (exception !is CancellationException && canFallback(sessionData)) {
            provider.load(sessionData.session).also { fallbackSession ->
                session = sessionData.copy(fallbackSession, null)
                val sessionClient = client as SessionClient
                // The client update runs in its own scope, so fallback() is called without waiting
                // for it.
                CoroutineScope(sessionClient.scopeContext).launch {
                    sessionClient.updateSession(fallbackSession)
                }
                fallback(fallbackSession.id, SessionMode.FALLBACK)
            }
        } else {
            // A cancellation, or a failure with no fallback left, goes on to the caller.
            throw exception
        }
    }
}
