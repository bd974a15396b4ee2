package unnamed

/** The connection a ConnectionElement carries through a coroutine. */
class ConnectionWrapper(@JvmField val connection: Any?)
