// Stand-in for CameraX's ImageCapture use case (androidx.camera:camera-core, not served here). With
// no camera device, a capture is a small plain grey JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture(val config: ImageCaptureConfig) : UseCase() {
    enum class CaptureMode { MAX_QUALITY }

    interface OnImageSavedListener {
        fun onImageSaved(file: File)
        fun onError(imageCaptureError: Int, message: String, cause: Throwable?)
    }

    /** Writes the picture into file, then reports to listener on executor. */
    fun takePicture(file: File, executor: Executor, listener: OnImageSavedListener) {
        val bound = this in CameraX.bound
        executor.execute {
            if (!bound) return@execute listener.onError(ERROR_NOT_BOUND, "Not bound to a camera", null)
            try {
                val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).apply { eraseColor(Color.GRAY) }
                FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                listener.onImageSaved(file)
            } catch (e: IOException) {
                listener.onError(ERROR_FILE_IO, "Cannot save the picture to $file", e)
            }
        }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_NOT_BOUND = 2
    }
}
