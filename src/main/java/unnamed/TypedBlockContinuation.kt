/*
 * Passes block and type to holder.withMutex and returns its result.
 */
package unnamed

suspend fun typedBlockContinuation(holder: DatabaseHolder, type: MutexType, block: suspend (Any?) -> Any?): Any?
 = holder.withMutex(type, block)
