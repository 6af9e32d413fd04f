package com.sh.camera.core

import java.io.File

/** Results of CompoundCamera.takePicture; cameraId is the lens that took it (0 back, 1 front). */
interface OnCameraImageListener {
    fun onImageSaved(cameraId: Int, file: File)
    fun onError(cameraId: Int, message: String, cause: Throwable?, imageCaptureError: Int)
}
