package com.sh.camera.core

import java.io.File

/** Results of CompoundCamera.takeVideo; cameraId is the lens that recorded (0 back, 1 front). */
interface OnCameraVideoListener {
    fun onStartVideo(cameraId: Int)
    fun onVideoSaved(cameraId: Int, file: File)
    fun onError(cameraId: Int, message: String, cause: Throwable?, videoCaptureError: Int)
}
