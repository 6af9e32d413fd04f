// Stand-in for CameraX's FlashMode (androidx.camera:camera-core, not served here).
package androidx.camera.core

enum class FlashMode { OFF }
