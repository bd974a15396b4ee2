// Stand-in for androidx.datastore's internals: DataStoreImpl (VersionedCache), its in-memory cache (cacheHolder), version counter, storage (DataSink), update message (ChannelTask), SimpleActor (writeActor) and its consumer coroutine (SimpleActorConsumer).
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/** A data store: the current data in memory, each update written to the sink under a new version. */
class VersionedCache(scope: CoroutineScope, initial: Any?) {
    val sink = DataSink()
    val versionSource = VersionSource()
    val cacheHolder = CacheHolder(CacheEntry(initial, initial?.hashCode() ?: 0, 0))

    /** Runs the queued updates one at a time: transform the current data, store and cache it, answer the caller. */
    val writeActor = SimpleActor(scope) { task ->
        try {
            // The cached data's hash code is not checked against its checksum here; DataStore
            // fails the update when the data was mutated in place.
            val current = cacheHolder.currentState().data
            val newData = withContext(task.context) { task.transform(current) }
            if (newData != current) cacheUpdateContinuation(sink, Ref.IntRef(), newData, true)
            task.ack.complete(newData)
        } catch (e: Throwable) {
            task.ack.completeExceptionally(e)
        }
    }
}

class VersionSource {
    private val version = AtomicInteger()

    /** The next version. */
    fun read(): Int = version.incrementAndGet()
}

data class CacheEntry(val data: Any?, val checksum: Int, val version: Int)

class CacheHolder(@Volatile private var entry: CacheEntry) {
    /** The current state. */
    fun currentState(): CacheEntry = entry

    fun put(entry: CacheEntry) {
        this.entry = entry
    }
}

/** Where the data is written; kept in memory here. */
class DataSink {
    @Volatile
    var data: Any? = null

    suspend fun store(data: Any?) {
        this.data = data
    }
}

/** An update: the transform, the answer to the caller, the state it saw (unused) and the caller's context. */
class ChannelTask(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    lastState: Any?,
    val context: CoroutineContext
)

/** Takes the queued messages one at a time in its scope; remainingMessages counts those not yet consumed. */
class SimpleActor(val scope: CoroutineScope, val consume: suspend (ChannelTask) -> Unit) {
    val messageQueue = Channel<ChannelTask>(Channel.UNLIMITED)
    val remainingMessages = AtomicInteger(0)
}

/** The actor's consumer: takes messages until none remains. */
class SimpleActorConsumer(private val actor: SimpleActor, @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        do {
            // No ensureActive() before each message; DataStore's SimpleActor stops taking messages
            // once its scope is cancelled.
            actor.consume(actor.messageQueue.receive())
        } while (actor.remainingMessages.decrementAndGet() != 0)
    }
}
