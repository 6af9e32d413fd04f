// Stand-in for CameraX's Preview use case (androidx.camera:camera-core, not served here).
package androidx.camera.core

import android.graphics.SurfaceTexture

class Preview(val config: PreviewConfig) : UseCase() {
    private var listener: ((SurfaceTexture) -> Unit)? = null

    /** listener gets the surface that the camera draws the preview into, once bound. */
    fun setOnPreviewOutputUpdateListener(listener: (SurfaceTexture) -> Unit) {
        this.listener = listener
    }

    internal fun onOutput(output: SurfaceTexture) {
        listener?.invoke(output)
    }
}
