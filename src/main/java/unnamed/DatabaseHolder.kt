/*
 * Serializes database work by kind: all READ blocks share one mutex and all WRITE blocks another,
 * so a read and a write can still overlap.
 */
package unnamed

import com.telvovia.stbemu.core.db.room.AppDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class MutexType { READ, WRITE }

/** The app database with a mutex per MutexType: blocks of one type run one at a time. */
class DatabaseHolder(@JvmField val database: AppDatabase) {
    private val mutexes = MutexType.entries.associateWith { Mutex() }

    /**
     * Mutex is not reentrant, so a block that asks for its own type again suspends forever.
     */
    suspend fun withMutex(type: MutexType, block: suspend (Any?) -> Any?): Any? = mutexes.getValue(type).withLock { block(database) }
}
