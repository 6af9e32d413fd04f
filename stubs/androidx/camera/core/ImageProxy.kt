// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core, not served here): a frame's planes.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy {
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}
