// Stand-in for androidx.fragment's Fragment (not served here): a platform Fragment with the
// require* accessors and a LifecycleOwner whose state follows the fragment's callbacks.
package androidx.fragment.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class Fragment : android.app.Fragment(), LifecycleOwner {
    private val registry = object : Lifecycle() {
        val observers = mutableListOf<LifecycleObserver>()
        var state = State.INITIALIZED
        override val currentState: State get() = state
        // Unlike androidx's lifecycle, an observer added late is not brought up to the current
        // state.
        override fun addObserver(observer: LifecycleObserver) { observers.add(observer) }
        override fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }
        fun move(event: Event) {
            state = event.targetState
            observers.toList().forEach { (it as? LifecycleEventObserver)?.onStateChanged(this@Fragment, event) }
        }
    }

    override val lifecycle: Lifecycle get() = registry

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity")

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.move(Lifecycle.Event.ON_CREATE)
    }

    /**
     * No ON_START or ON_STOP is sent, unlike androidx, so the state jumps from CREATED to RESUMED.
     */
    override fun onResume() {
        super.onResume()
        registry.move(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.move(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onDestroy() {
        registry.move(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
