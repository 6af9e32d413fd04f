// Stand-in for CameraX's AspectRatio (androidx.camera:camera-core, not served here).
package androidx.camera.core

enum class AspectRatio { RATIO_4_3, RATIO_16_9 }
