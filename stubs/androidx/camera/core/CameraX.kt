// Stand-in for CameraX's CameraX entry point (androidx.camera:camera-core, not served here). There is
// no camera device: binding records the use cases until unbindAll, and a bound Preview gets a surface.
package androidx.camera.core

import android.graphics.SurfaceTexture
import androidx.lifecycle.LifecycleOwner

object CameraX {
    enum class LensFacing { FRONT, BACK }

    /** The use cases bound now. */
    val bound = ArrayList<UseCase>()

    /** Set only by a test, to stand for a device where CameraX cannot bind. */
    var bindFailure: RuntimeException? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase) {
        bindFailure?.let { throw it }
        bound.addAll(useCases)
        useCases.filterIsInstance<Preview>().forEach { it.onOutput(SurfaceTexture(0)) }
    }

    fun unbindAll() = bound.clear()
}
