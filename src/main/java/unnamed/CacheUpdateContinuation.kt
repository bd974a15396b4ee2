package unnamed

import kotlin.jvm.internal.Ref

/**
 * Reads the next version into {@code newVersion} and stores the new data. When
 * {@code updateCache} is set, the new data is also put into the cache with that version.
 *
 * @param sink Target that stores the new data.
 * @param newVersion Holder that receives the version read from the version source.
 * @param newData New data to store and cache.
 * @param updateCache {@code true} when the cache should also be updated, {@code false} in other case.
 */
suspend fun VersionedCache.cacheUpdateContinuation(
    sink: DataSink,
    newVersion: Ref.IntRef,
    newData: Any?,
    updateCache: Boolean
) {
    // The version is read before storing. The caller sees it through the IntRef, and the cache
    // entry gets the same value.
    newVersion.element = versionSource.read()

    sink.store(newData)

    if (updateCache) {
        // checksum is the data's hashCode, or 0 for null data.
        cacheHolder.put(
            CacheEntry(
                data = newData,
                checksum = newData?.hashCode() ?: 0,
                version = newVersion.element
            )
        )
    }
}
