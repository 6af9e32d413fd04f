// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core, not served here): only its
// Analyzer callback type.
package androidx.camera.core

class ImageAnalysis {
    interface Analyzer {
        fun analyze(image: ImageProxy, rotationDegrees: Int)
    }
}
