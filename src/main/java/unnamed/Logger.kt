package unnamed

import timber.log.Timber

/**
 * The app's logger, over timber. The first commit reaches it under several names: AppLog.tree and
 * AppLog.log, Logger.tree, Log2 (logger, instance), Log, ER0.a and the top-level `logger`.
 */
open class Logger {
    fun tag(tag: String) {
        Timber.tag(tag)
    }

    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun debug(message: () -> String) = Timber.d(message())
    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)
    fun log(message: String, vararg args: Any?) = Timber.i(message, *args)
    fun logFormat(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun warn(message: String, vararg args: Any?) = Timber.w(message, *args)
    fun warnException(t: Throwable, message: String? = null, vararg args: Any?) = Timber.w(t, message, *args)
    fun error(message: String?, vararg args: Any?) = Timber.e(message, *args)
    fun error(t: Throwable, message: String? = null, vararg args: Any?) = Timber.e(t, message, *args)
    fun exception(t: Throwable) = Timber.e(t)
    fun logException(t: Throwable, message: String? = null, vararg args: Any?) = Timber.e(t, message, *args)
    fun logFailure(message: String, vararg args: Any?) = Timber.e(message, *args)

    // Short forms: Log.d / Log.i / Log.e, Log2.logger.e.
    fun d(message: String, vararg args: Any?) = debug(message, *args)
    fun i(message: String, vararg args: Any?) = info(message, *args)
    fun e(message: String, vararg args: Any?) = error(message, *args)
    fun e(t: Throwable) = exception(t)

    companion object {
        @JvmField
        val tree = Logger()
    }
}

val logger: Logger get() = Logger.tree

object AppLog {
    @JvmField
    val tree: Logger = Logger.tree

    @JvmField
    val log: Logger = Logger.tree
}

object Log2 : Logger() {
    @JvmField
    val instance: Logger = this

    @JvmField
    val logger: Logger = this
}

object Log : Logger()

/** ER0.a: the logger under short names: a = error, b = exception, g = warning. */
object ER0 {
    @JvmField
    val a = Short()

    class Short : Logger() {
        fun a(message: String) = error(message)
        fun b(t: Throwable) = exception(t)
        fun g(message: String) = warn(message)
    }
}
