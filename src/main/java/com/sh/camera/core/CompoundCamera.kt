package com.sh.camera.core

import android.content.Context
import androidx.camera.core.CameraX
import androidx.camera.core.ImageCapture
import androidx.camera.core.VideoCapture
import androidx.lifecycle.LifecycleOwner
import com.sh.camera.utils.Logger
import java.io.File

/**
 * The camera behind CameraFragment: CameraX, or Camera2Imp on the same view finder where CameraX
 * cannot bind. Results go to the listeners set, with cameraId 0 for the back lens and 1 for the front.
 */
class CompoundCamera {
    var isCamerax = true
        private set
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture? = null
    private val camera2 = Camera2Imp()
    private var cameraId = 0
    private lateinit var context: Context
    private var imageListener: OnCameraImageListener? = null
    private var videoListener: OnCameraVideoListener? = null

    init {
        camera2.onCamera2ImageListener = object : Camera2Imp.OnImageListener {
            override fun onImageSaved(file: File) {
                imageListener?.onImageSaved(cameraId, file)
            }

            override fun onError(message: String, cause: Throwable?, code: Int) {
                imageListener?.onError(cameraId, message, cause, code)
            }
        }
        camera2.onCamera2VideoListener = object : Camera2Imp.OnVideoListener {
            override fun onStartVideo() {
                videoListener?.onStartVideo(cameraId)
            }

            override fun onVideoSaved(file: File) {
                videoListener?.onVideoSaved(cameraId, file)
            }

            override fun onError(message: String, cause: Throwable?, code: Int) {
                videoListener?.onError(cameraId, message, cause, code)
            }
        }
    }

    fun setOnImageListener(listener: OnCameraImageListener) {
        imageListener = listener
    }

    fun setOnVideoListener(listener: OnCameraVideoListener) {
        videoListener = listener
    }

    /** Camera2Imp serves both modes; CameraX binds photo and video use cases apart. */
    fun needInit(isPhoto: Boolean): Boolean =
        if (isCamerax) (if (isPhoto) imageCapture else videoCapture) == null else camera2.needInit()

    fun initCamera(
        viewFinder: AutoFitTextureView, lensFacing: CameraX.LensFacing, lifecycleOwner: LifecycleOwner,
        context: Context, isPhoto: Boolean
    ) {
        // Whatever was open before is released, so the capture for the other mode counts as unbound.
        destroy()
        this.context = context
        cameraId = if (lensFacing == CameraX.LensFacing.FRONT) 1 else 0
        try {
            if (isPhoto) {
                imageCapture = CameraUtils.bindImageCameraUseCases(viewFinder, lensFacing, lifecycleOwner)
            } else {
                videoCapture = CameraUtils.bindVideoCameraUseCases(viewFinder, lensFacing, lifecycleOwner)
            }
            isCamerax = true
        } catch (e: Exception) {
            Logger.e("CompoundCamera", "CameraX cannot bind, using Camera2: $e")
            isCamerax = false
            camera2.initCamera(viewFinder, context, cameraId == 1)
        }
    }

    fun takePicture() {
        val id = cameraId
        val capture = imageCapture
        when {
            !isCamerax -> camera2.takePic()
            capture == null -> imageListener?.onError(id, "No camera bound for photos", null, 0)
            else -> CameraUtils.takePicture(capture, context, object : ImageCapture.OnImageSavedListener {
                override fun onImageSaved(file: File) {
                    imageListener?.onImageSaved(id, file)
                }

                override fun onError(imageCaptureError: Int, message: String, cause: Throwable?) {
                    imageListener?.onError(id, message, cause, imageCaptureError)
                }
            })
        }
    }

    fun takeVideo() {
        val id = cameraId
        val capture = videoCapture
        when {
            !isCamerax -> camera2.startRecorder()
            capture == null -> videoListener?.onError(id, "No camera bound for videos", null, 0)
            else -> {
                CameraUtils.takeVideo(capture, context, object : VideoCapture.OnVideoSavedListener {
                    override fun onVideoSaved(file: File) {
                        videoListener?.onVideoSaved(id, file)
                    }

                    override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                        videoListener?.onError(id, message, cause, videoCaptureError)
                    }
                })
                videoListener?.onStartVideo(id)
            }
        }
    }

    fun stopVideo() {
        if (isCamerax) videoCapture?.let { CameraUtils.stopVideo(it) } else camera2.stopRecorder()
    }

    fun destroy() {
        if (isCamerax) CameraX.unbindAll() else camera2.destroy()
        imageCapture = null
        videoCapture = null
    }
}
