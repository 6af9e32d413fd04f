// Stand-in for CameraX's VideoCapture use case (androidx.camera:camera-core, not served here). With
// no camera device, a recording is an empty file.
package androidx.camera.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class VideoCapture(val config: VideoCaptureConfig) : UseCase() {
    interface OnVideoSavedListener {
        fun onVideoSaved(file: File)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }

    private class Recording(val file: File, val out: FileOutputStream, val executor: Executor, val listener: OnVideoSavedListener)

    private var recording: Recording? = null

    /** Creates file and records into it until stopRecording; errors go to listener on executor. */
    fun startRecording(file: File, executor: Executor, listener: OnVideoSavedListener) {
        if (this !in CameraX.bound) {
            executor.execute { listener.onError(ERROR_NOT_BOUND, "Not bound to a camera", null) }
            return
        }
        try {
            recording = Recording(file, FileOutputStream(file), executor, listener)
        } catch (e: IOException) {
            executor.execute { listener.onError(ERROR_FILE_IO, "Cannot create $file", e) }
        }
    }

    /** Finishes the file and reports it to the listener on the executor. */
    fun stopRecording() {
        val r = recording ?: return
        recording = null
        r.executor.execute {
            r.out.close()
            r.listener.onVideoSaved(r.file)
        }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_NOT_BOUND = 2
    }
}
