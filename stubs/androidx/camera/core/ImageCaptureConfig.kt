// Stand-in for CameraX's ImageCaptureConfig (androidx.camera:camera-core, not served here).
package androidx.camera.core

import android.util.Size

class ImageCaptureConfig(
    val lensFacing: CameraX.LensFacing, val flashMode: FlashMode, val targetResolution: Size?,
    val captureMode: ImageCapture.CaptureMode, val targetRotation: Int
) {
    class Builder {
        private var lensFacing = CameraX.LensFacing.BACK
        private var flashMode = FlashMode.OFF
        private var targetResolution: Size? = null
        private var captureMode = ImageCapture.CaptureMode.MAX_QUALITY
        private var targetRotation = 0

        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { this.lensFacing = lensFacing }
        fun setFlashMode(flashMode: FlashMode) = apply { this.flashMode = flashMode }
        fun setTargetResolution(size: Size) = apply { targetResolution = size }
        fun setCaptureMode(captureMode: ImageCapture.CaptureMode) = apply { this.captureMode = captureMode }
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = ImageCaptureConfig(lensFacing, flashMode, targetResolution, captureMode, targetRotation)
    }
}
