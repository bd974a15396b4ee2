/*
 * Gives framework activities an androidx lifecycle by feeding their callbacks into a
 * LifecycleRegistry, so lifecycleScope and lifecycle-aware observers work without AppCompat.
 * Create, start and resume events are sent after super's callback, while pause, stop and destroy
 * are sent before it, so observers see the activity already set up or still running.
 */
package unnamed

import android.app.Activity
import android.app.FragmentManager
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope

/** An activity that owns a lifecycle, and so a lifecycle scope. */
interface ScopedActivity : LifecycleOwner

object LifecycleScopes {
    @JvmStatic
    fun of(activity: ScopedActivity): LifecycleScope = LifecycleScope(activity.lifecycleScope)
}

/** Base of the app's activities: a framework activity with an androidx lifecycle. */
open class BaseActivity : Activity(), ScopedActivity {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    /**
     * Gives the framework fragment manager under the AppCompat name, so framework fragments such
     * as BaseFragment are managed through it.
     */
    @Suppress("DEPRECATION")
    val supportFragmentManager: FragmentManager
        get() = fragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
