package unnamed

import javax.inject.Provider

/** dagger.Lazy under the names the first commit uses: LazyProvider (Kotlin), LazyValue (Java). */
typealias LazyProvider<T> = dagger.Lazy<T>

interface LazyValue<T> : dagger.Lazy<T>

/** A provider's value, made on the first get() and kept. */
object Lazies {
    @JvmStatic
    fun <T> lazy(provider: Provider<T>): LazyValue<T> = object : LazyValue<T> {
        private val value by kotlin.lazy { provider.get() }
        override fun get(): T = value
    }
}

object LazyProviders {
    @JvmStatic
    fun <T> of(provider: Provider<T>): LazyProvider<T> = Lazies.lazy(provider)
}
