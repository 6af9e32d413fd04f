// Stand-in for CameraX's PreviewConfig (androidx.camera:camera-core, not served here).
package androidx.camera.core

import android.util.Size

class PreviewConfig(val lensFacing: CameraX.LensFacing, val targetResolution: Size?, val targetRotation: Int) {
    class Builder {
        private var lensFacing = CameraX.LensFacing.BACK
        private var targetResolution: Size? = null
        private var targetRotation = 0

        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { this.lensFacing = lensFacing }
        fun setTargetResolution(size: Size) = apply { targetResolution = size }
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = PreviewConfig(lensFacing, targetResolution, targetRotation)
    }
}
