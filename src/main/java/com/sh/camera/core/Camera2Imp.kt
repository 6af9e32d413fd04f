/*
 * Wraps one Camera2 camera behind a TextureView for preview, JPEG stills and MP4 recording.
 * initCamera starts a background HandlerThread and opens the front or back camera once the view
 * has a surface. setUpCameraOutputs picks the sizes and the ImageReader, and the device's open
 * callback builds a preview session whose repeating request comes from the shared
 * previewRequestBuilder. takePic drives a focus and exposure state machine through one-shot
 * captures whose results feed captureCallback, ending in a still capture that the ImageReader
 * listener saves. Recording replaces the preview session with one that feeds both the view and a
 * MediaRecorder, and stopping it rebuilds the preview session, while a one-permit semaphore pairs
 * openCamera with its device callbacks and with closeCamera.
 */
package com.sh.camera.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.sh.camera.utils.Logger

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Fields are read and written from the caller's thread, the CameraBackground thread (device,
 * session and reader callbacks) and the main looper (recorder start), with no locking beyond
 * cameraOpenCloseLock.
 */
class Camera2Imp {
    private val TAG = "Camera2Imp"
    /**
     * Only these two sensor orientations get an orientation hint in setUpMediaRecorder; any other
     * value leaves the recorder's hint unset.
     */
    private val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
    private val SENSOR_ORIENTATION_INVERSE_DEGREES = 270
    /**
     * Recording rotation for a sensor mounted at 90 degrees, keyed by display rotation: ROTATION_0
     * gets a 90 degree hint and ROTATION_90 gets 0.
     */
    private val DEFAULT_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }
    /**
     * Same lookup for a sensor mounted at 270 degrees; each entry is the DEFAULT_ORIENTATIONS
     * value plus 180, modulo 360.
     */
    private val INVERSE_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 270)
        append(Surface.ROTATION_90, 180)
        append(Surface.ROTATION_180, 90)
        append(Surface.ROTATION_270, 0)
    }

    /**
     * [TextureView.SurfaceTextureListener] handles several lifecycle events on a [TextureView].
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // Only installed by initCamera when the view had no surface yet, so the first open happens
        // here with the view's size.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCameraInternal(width, height)
        }

        // A size change only recomputes the preview matrix; the camera and its chosen sizes stay
        // as they are.
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself; the camera device
        // and session are left open here.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    /**
     * One permit: openCameraInternal takes it before openCamera and the device callbacks give it
     * back; closeCamera takes it so teardown cannot run while an open is pending, and releases it
     * in finally.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * JPEG reader recreated by setUpCameraOutputs at the largest JPEG size; its surface is part of
     * the preview session only, not the recording session.
     */
    var imageReader: ImageReader? = null
    /**
     * Created anew on every open and released in closeCamera; between recordings
     * stopRecordingVideo resets it so setUpMediaRecorder can configure it again.
     */
    private var mediaRecorder: MediaRecorder? = null

    /**
     * Degrees the sensor is mounted at, from SENSOR_ORIENTATION; it drives both the JPEG
     * orientation and the recording hint.
     */
    private var sensorOrientation = 0
    /**
     * Same object as selectedSize; null until setUpCameraOutputs finds a matching camera, and
     * configureTransform does nothing while it is null.
     */
    private var previewSize: Size? = null

    /**
     * 是否支持自动对焦。
     */
    private var supportAutoFocus: Boolean = true
    /**
     * Set before the recording session is built and cleared in stopRecordingVideo; while set it
     * blocks takePic and a second startRecorder.
     */
    private var isRecordingVideo = false
    /**
     * Output path of the current recording, reported to onVideoSaved and then cleared.
     */
    private var nextVideoAbsolutePath: String? = null
    /**
     * Read when the save runnable runs, not when the picture was requested, so it holds the file
     * of the latest takePic call.
     */
    private lateinit var picFile: File
    /**
     * Set only when setUpCameraOutputs finds a camera facing the requested way; openCameraInternal
     * gives up while it is null or empty.
     */
    private var cameraId: String? = null
    private lateinit var textureView: AutoFitTextureView
    /**
     * Raised by a device error or a recorder failure; needInit reports true while it is set, and
     * initCamera clears it.
     */
    var cameraGotError = false
    /**
     * Both are null before initCamera and after stopBackgroundThread; camera, session and reader
     * callbacks are registered on this thread.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * Main-looper handler; the recording start and onStartVideo are posted here.
     */
    private var handler = Handler(Looper.getMainLooper())
    var onCamera2ImageListener: OnImageListener? = null
    var onCamera2VideoListener: OnVideoListener? = null
    var onInitCameraListener: OnInitCameraListener? = null


    /**
     * 选定的尺寸（用于预览和 MediaRecorder 录制）。
     */
    private var selectedSize: Size? = null

    /**
     * Shared by preview, focus, precapture and recording: startPreview assigns a TEMPLATE_PREVIEW
     * builder and startRecordingVideo a TEMPLATE_RECORD one. Trigger keys set on it by lockFocus
     * and runPrecaptureSequence stay in it until unlockFocus sets them back to idle, and it must
     * be assigned before any of those methods reads it.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private var previewRequest: CaptureRequest? = null

    /**
     * Camera state: Showing camera preview.
     */
    private val STATE_PREVIEW = 0

    /**
     * Camera state: Waiting for the focus to be locked.
     */
    private val STATE_WAITING_LOCK = 1

    /**
     * Waiting for AE to enter precapture after runPrecaptureSequence sent the trigger.
     */
    private val STATE_WAITING_PRECAPTURE = 2

    /**
     * Waiting for AE to leave precapture before the still capture is sent.
     */
    private val STATE_WAITING_NON_PRECAPTURE = 3

    /**
     * The still capture has been sent; process ignores results in this state, as in STATE_PREVIEW.
     */
    private val STATE_PICTURE_TAKEN = 4

    /**
     * Written by lockFocus, runPrecaptureSequence, process and unlockFocus; process reads it for
     * each result of a one-shot capture.
     */
    private var state = STATE_PREVIEW

    /**
     * Selects LENS_FACING_FRONT instead of LENS_FACING_BACK in setUpCameraOutputs; it takes effect
     * on the next open.
     */
    var isFrontCamera = false

    /**
     * mContext stays null until initCamera, and openCameraInternal uses it as the check that
     * initCamera has run; the lateinit context throws if read before then.
     */
    private var mContext: Context? = null
    private lateinit var context: Context

    /**
     * Max preview width
     */
    private val MAX_PREVIEW_WIDTH = 1920

    /**
     * Max preview height
     */
    private val MAX_PREVIEW_HEIGHT = 1080

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        // Runs on the background thread once openCamera succeeds; the permit taken in
        // openCameraInternal is returned before the device is stored and the preview session is
        // built.
        override fun onOpened(cameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            this@Camera2Imp.cameraDevice = cameraDevice
            Logger.d(TAG, "stateCallback onOpened")
            startPreview()
        }

        // After a disconnect the device is closed and dropped, so needInit reports true and no
        // preview is rebuilt.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            cameraDevice.close()
            Logger.d(TAG, "stateCallback cameraOpenCloseLock")
            this@Camera2Imp.cameraDevice = null
        }

        // Only flags the error; the device stays referenced, and needInit reports true through
        // cameraGotError.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            cameraOpenCloseLock.release()
            cameraGotError = true
            Logger.d(TAG, "stateCallback onError: $error")
        }

    }

    /**
     * A [CameraCaptureSession.CaptureCallback] that handles events related to JPEG capture.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

        // Receives partial and total results of the one-shot captures from lockFocus,
        // runPrecaptureSequence and unlockFocus; the repeating preview request passes no callback,
        // so preview frames never advance the state.
        private fun process(result: CaptureResult) {
            Logger.d(TAG, "captureCallback process $state")
            when (state) {
                STATE_PREVIEW -> Unit // Do nothing when the camera preview is working normally.
                // Results of the AF-trigger capture decide whether to shoot now or to run a
                // precapture first.
                STATE_WAITING_LOCK -> capturePicture(result)
                // Once AE has entered precapture (or needs the flash), the picture waits in
                // STATE_WAITING_NON_PRECAPTURE for AE to leave it.
                STATE_WAITING_PRECAPTURE -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    Logger.d(TAG, "captureCallback process STATE_WAITING_PRECAPTURE $aeState")
                    // A null AE state also moves on, so a device without AE state does not stall
                    // here.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }

                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Any AE state other than PRECAPTURE counts as finished; for example CONVERGED
                    // and FLASH_REQUIRED both lead to the still capture.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
            }
        }

        // Decides the next step from the AF state: no AF state shoots at once; a locked focus,
        // sharp or not, shoots if AE is converged or unknown and otherwise starts precapture; any
        // other AF state, such as still scanning, shoots without waiting.
        private fun capturePicture(result: CaptureResult) {
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            Logger.d(TAG, "capturePicture $afState")
            if (afState == null) {
                state = STATE_PICTURE_TAKEN
                captureStillPicture()
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // CONTROL_AE_STATE can be null on some devices
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_PICTURE_TAKEN
                    captureStillPicture()
                } else {
                    // Leaves state at STATE_WAITING_PRECAPTURE, so the following results go to the
                    // precapture branches of process.
                    runPrecaptureSequence()
                }
            } else {
                // 对焦未锁定，直接拍照
                state = STATE_PICTURE_TAKEN
                captureStillPicture()
            }
        }

        // Partial results are checked too, so the state can move on before the full result of a
        // frame arrives.
        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            process(result)
        }

    }

    /**
     * Holds the same values as DEFAULT_ORIENTATIONS; captureStillPicture uses it for the JPEG
     * orientation.
     */
    private val ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }

    private val onImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        /**
         * @param reader the ImageReader the callback is associated with
         */
        override fun onImageAvailable(reader: ImageReader) {
            // After stopBackgroundThread the handler is null, so a late image is left unread in
            // the reader.
            if (backgroundHandler == null) {
                return
            }
            // The listener is registered on this same handler, so posting queues the save behind
            // any work already waiting on that thread.
            backgroundHandler?.post(Runnable {
                val image = reader.acquireNextImage()
                ImageSaver(image, picFile).saveImage()
                // Called on the background thread once saveImage returns.
                onCamera2ImageListener?.onImageSaved(picFile)
            })
        }

    }

    /**
     * 关闭预览会话，配置 MediaRecorder，以预览和录制两个输出重新创建会话后开始录制。
     */
    private fun startRecordingVideo(videofile:File) {
        // Needs an open device and a live view surface; otherwise only onError with code 0 is
        // sent.
        if (null == cameraDevice || !textureView.isAvailable ) {
            onCamera2VideoListener?.onError("cameraDevice is null", null, 0)
            return
        }
        Logger.d(TAG, "startRecordingVideo")
        // Set before any setup step, so a second startRecorder call returns early while this one
        // is being set up.
        isRecordingVideo = true
        try {
            // A device has one session at a time, so the preview session is closed before the
            // recording session replaces it.
            closePreviewSession()
            // Can throw IOException from prepare, reported below with code 5.
            setUpMediaRecorder(videofile)
            val texture = textureView.surfaceTexture?.apply {
                // The view buffer takes previewSize, which is the recorder's video size as well,
                // so both outputs use selectedSize.
                setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            }

            // 预览和 MediaRecorder 双输出 surface
            val previewSurface = Surface(texture)
            // The recorder surface is only available after prepare in setUpMediaRecorder.
            val recorderSurface = mediaRecorder!!.surface
            val surfaces = ArrayList<Surface>().apply {
                add(previewSurface)
                add(recorderSurface)
            }

            // cameraDevice 在录制准备阶段可能被关闭（例如并发 closeCamera），
            // 用 null 安全防护避免 NPE
            val builder = cameraDevice?.createCaptureRequest(
                CameraDevice.TEMPLATE_RECORD)

            if (builder == null) {
                // cameraDevice 已关闭，无法创建 CaptureRequest，放弃录制
                onCamera2VideoListener?.onError("cameraDevice is close", null,  0)
                return
            }
            // Replacing the shared builder means updatePreview below repeats a record request into
            // both surfaces.
            previewRequestBuilder = builder
            previewRequestBuilder.addTarget(previewSurface)
            previewRequestBuilder.addTarget(recorderSurface)

            cameraDevice?.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    Logger.d(TAG, "startRecordingVideo onConfigureFailed")
                    showToast("Failed")
                    onCamera2VideoListener?.onError("onConfigureFailed", null, 3)
                }

                override fun onActive(session: CameraCaptureSession) {
                    super.onActive(session)
                    Logger.d(TAG, "startRecordingVideo onActive")
                }

                override fun onClosed(session: CameraCaptureSession) {
                    super.onClosed(session)
                    Logger.d(TAG, "startRecordingVideo onClosed")
                }

                override fun onReady(session: CameraCaptureSession) {
                    super.onReady(session)
                    Logger.d(TAG, "startRecordingVideo onReady")
                }

                // Starts the repeating record request first, then starts MediaRecorder on the main
                // thread so frames are already flowing into its surface; onStartVideo fires just
                // before start.
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    captureSession = cameraCaptureSession
                    updatePreview()
                    handler.post(Runnable {
                        try {
                            onCamera2VideoListener?.onStartVideo()
                            mediaRecorder?.start()
                            Logger.d(TAG, "startRecordingVideo mediaRecorder.start()")
                        } catch (e: IllegalStateException) {
                            onCamera2VideoListener?.onError("onConfigureFailed IllegalStateException", null, 1)
                        }
                    })
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            // Error codes sent to OnVideoListener: 4 for camera access, 5 for recorder prepare, 6
            // for illegal state, which also flags cameraGotError.
            Logger.e(TAG, e.toString())
            onCamera2VideoListener?.onError("CameraAccessException", null, 4)
        } catch (e: IOException) {
            Logger.e(TAG, e.toString())
            onCamera2VideoListener?.onError("IOException", null, 5)
        } catch (e: IllegalStateException) {
            Logger.e(TAG, e.toString())
            cameraGotError = true
            onCamera2VideoListener?.onError("IllegalStateException", null, 6)
        }
    }

    /**
     * Sends one capture carrying the AE precapture trigger; its results, through captureCallback,
     * drive STATE_WAITING_PRECAPTURE and then STATE_WAITING_NON_PRECAPTURE. The trigger stays set
     * in the shared builder until unlockFocus clears it.
     */
    private fun runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = STATE_WAITING_PRECAPTURE
            captureSession?.capture(previewRequestBuilder.build(), captureCallback,
                backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * [.captureCallback] from both [.lockFocus].
     */
    private fun captureStillPicture() {
        // Also called directly by takePic when the camera has no autofocus, in which case no
        // trigger capture comes first.
        try {
            Logger.d(TAG, "captureStillPicture")
            // This is the CaptureRequest.Builder that we use to take a picture.
            val captureBuilder = cameraDevice?.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
                // Only the reader surface is a target, so the still frame goes to the JPEG
                // ImageReader and not to the view.
                addTarget(imageReader!!.surface)

                // Orientation
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val rotation = windowManager.defaultDisplay.rotation
                // Example: a sensor at 90 with display ROTATION_0 gives (90 + 90 + 270) % 360 =
                // 90; the same sensor with ROTATION_90 gives (90 + 0 + 270) % 360 = 0.
                val jpegOrientation = (sensorOrientation + ORIENTATIONS.get(rotation) + 270) % 360
                set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
                /*
                 * 捕获时自动对焦
                 */
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }

            val stillCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession,
                                                request: CaptureRequest, result: TotalCaptureResult) {
                    Logger.d(TAG, "captureStillPicture onCaptureCompleted $picFile")
                    // Completion restarts the preview whether or not the image has been saved yet.
                    unlockFocus()
                }
            }

            captureSession?.apply {
                // Stopping the repeating preview and dropping queued captures lets the still
                // request reach the device without preview frames ahead of it.
                stopRepeating()
                abortCaptures()
                // A null handler means the callback runs on the calling thread's looper; when
                // called from process that is the background thread.
                capture(captureBuilder?.build()!!, stillCaptureCallback, null)
            }
        } catch (e: CameraAccessException) {
            // Errors go to onError with code 0, and the preview is restarted through unlockFocus.
            Log.e(TAG, e.toString())
            onCamera2ImageListener?.onError(e.toString(), e, 0)
            unlockFocus()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
            onCamera2ImageListener?.onError(e.toString(), e, 0)
            unlockFocus()
        }

    }

    /**
     * @param outputSizes
     * 摄像头输出的视频尺寸列表
     */
    private fun chooseOptimalSize(outputSizes: Array<Size>): Size {
        // 手机设备尺寸
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Compares against the full physical display size, including system bars, in its current
        // orientation.
        val dm = DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
        val displaySizes: ArrayList<Size> = ArrayList()
        val w: Int = dm.widthPixels
        val h: Int = dm.heightPixels
        Logger.d(TAG, "device w and h :$w   $h")

        var targetSize: Size? = null

        // A size matches when its height equals the display width, exactly when its width equals
        // the display height too, or loosely when its width fits within it; the first match in the
        // camera's order wins, even if an exact match comes later. Otherwise the size whose height
        // is nearest the display width is kept, earlier sizes winning ties.
        var minDistance = Int.MAX_VALUE
        // 寻找最合适尺寸
        for (size in outputSizes) {
            // Example: on a 1080 x 2340 portrait display, a 1920x1080 size passes the second test
            // (1080 equals w and 2340 >= 1920) and is chosen if no earlier size matched.
            if (w == size.height && h == size.width) {
                targetSize = size
                Logger.d(TAG, "find suitable video size:" + size.width + "   " + size.height)
                break // 如果找到，退出for循环
            } else if (w == size.height && h >= size.width) {
                // 适配全面屏
                targetSize = size
                Logger.d(TAG, "find suitable video size1:" + size.width + "   " + size.height)
                break // 如果找到，退出for循环
            }
            // Example for the fallback: with w = 1080 and heights 720, 1088 and 1200, the
            // distances are 360, 8 and 120, so the 1088-high size is kept.
            if ((Math.abs(size.height - w)) < minDistance) {
                minDistance = Math.abs(size.height - w)
                targetSize = size
            }

        }

        if (targetSize == null) {
            targetSize = outputSizes[0]
            Logger.d(TAG, "can not find suitable video size:" + targetSize.width + "   " + targetSize.height)
        } else {
            Logger.d(TAG, "find suitable video size2:" + targetSize.width + "   " + targetSize.height)
        }
        return targetSize
    }

    /**
     * Closes the camera before stopping the background thread; a later initCamera starts a new
     * thread.
     */
    fun destroy() {
        closeCamera()
        stopBackgroundThread()
    }

    /**
     * True before the first open, after a disconnect or closeCamera, and while an error flag is
     * set.
     */
    fun needInit(): Boolean {
        return cameraDevice == null || cameraGotError
    }

    /**
     * Starts a new background thread on each call, then opens the camera at once if the view
     * already has a surface, or installs the listener so onSurfaceTextureAvailable opens it later.
     */
    fun initCamera(textureView: AutoFitTextureView, context: Context, isFrontCamera: Boolean) {
        this.context = context
        mContext = context
        this.textureView = textureView
        this.isFrontCamera = isFrontCamera
        this.cameraGotError = false
        startBackgroundThread()
        Logger.d(TAG, "initCamera2")

        if (this.textureView.isAvailable) {
            openCameraInternal(this.textureView.width, this.textureView.height)
        } else {
            this.textureView.surfaceTextureListener = surfaceTextureListener

        }
    }

    /**
     * Builds the output file in CameraUtils' output directory with the video extension, then
     * records to it.
     */
    fun startRecorder() {
        val videoFile = CameraUtils.createFile(
            CameraUtils.getOutputDirectory(context), CameraUtils.FILENAME,
            CameraUtils.VIDEO_EXTENSION
        )
        startRecorder(videoFile)
    }


    /**
     * Does nothing unless a recording was started.
     */
    fun stopRecorder() {
        if(isRecordingVideo) {
            stopRecordingVideo()
        }
    }
    /**
     * Builds the output file in CameraUtils' output directory with the photo extension, then takes
     * the picture into it.
     */
    fun takePic() {
        val picFile = CameraUtils.createFile(
            CameraUtils.getOutputDirectory(context), CameraUtils.FILENAME,
            CameraUtils.PHOTO_EXTENSION
        )
        takePic(picFile)
    }
    /**
     * Ignored while a recording is already running.
     */
    fun startRecorder(videofile: File) {
        if (isRecordingVideo) {
            return
        } else {
            startRecordingVideo(videofile)
        }
    }


    /**
     * With autofocus the picture goes through lockFocus and the state machine; without it the
     * still capture is sent at once. The result arrives later through onImageSaved on the
     * background thread.
     */
    fun takePic(file: File) {
        if (null == cameraDevice || !textureView.isAvailable ) {
            onCamera2ImageListener?.onError("cameraDevice is null",null, 0)
            return
        }
        // The recording session has no reader surface to take the picture.
        if (isRecordingVideo) {
            onCamera2ImageListener?.onError("video is recording", null, 0)
            return
        }
        // Must be set before the capture starts, since the image listener reads this field when
        // saving.
        picFile = file
        Logger.d(TAG, "takePic supportAutoFocus: $supportAutoFocus")
        if (supportAutoFocus) {//如果支持对焦
            lockFocus()
        } else {
            captureStillPicture()
        }
    }

    /**
     * onImageSaved runs on the background thread; the code passed to onError is 0 in each call in
     * this class.
     */
    interface OnImageListener {
        fun onImageSaved(file:File)
        fun onError(message: String, cause: Throwable?, code:Int)
    }

    /**
     * onError codes: 0 for no device or a recorder stop failure, 1 for a recorder start failure, 3
     * for a session configure failure, 4 for camera access, 5 for recorder prepare, 6 for illegal
     * state during setup.
     */
    interface OnVideoListener {
        fun onStartVideo()
        fun onVideoSaved(file:File)
        fun onError(message: String, cause: Throwable?, code:Int)
    }

    /**
     * onSuccess fires once openCamera has been called, before the device has opened; onFailure
     * codes 1 and 2 come from setUpCameraOutputs, 3 and 4 from opening.
     */
    interface OnInitCameraListener {
        fun onSuccess()
        fun onFailure(code: Int, message: String?)
    }

    /**
     * 关闭相机：先关闭 CaptureSession，再关闭 CameraDevice，最后释放 MediaRecorder。
     */
    private fun closeCamera() {
        // Waiting for the permit keeps the teardown from running between openCamera and its device
        // callback.
        try {
            Logger.d(TAG, "closeCamera")
            cameraOpenCloseLock.acquire()
            // 先关 session（停止预览/录制的 repeating request，释放 surface 引用）
            closePreviewSession()
            // 再关 device
            cameraDevice?.close()
            cameraDevice = null
            // The reader is dropped too, so a new open goes through setUpCameraOutputs to build
            // one.
            imageReader?.close()
            imageReader = null
            // 释放 MediaRecorder
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: InterruptedException) {
            Logger.e(TAG, e.toString())
        } catch (e: SecurityException) {
            Logger.e(TAG, e.toString())
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /*打开相机*/
    private fun openCameraInternal(width: Int, height: Int) {
        // Returns silently before initCamera has run or without the CAMERA permission; no listener
        // is told.
        if (mContext == null) {
            return
        }


        // 权限检查方法  Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        Logger.d(TAG, "openCameraInternal")

        //初始化相机输出
        setUpCameraOutputs(width, height)
        // A new recorder per open; closeCamera releases the previous one.
        mediaRecorder = MediaRecorder()
        // Needs previewSize from setUpCameraOutputs, so it must run after it.
        configureTransform(width, height)
        //初始化完成后 获取相机管理器
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // When no camera has matched so far, cameraId is null and nothing is opened.
        if (cameraId.isNullOrEmpty()) {
            //failed
            return
        }
        try {
            // Waits up to 1.5 seconds for an earlier open or close to finish; a timeout throws
            // RuntimeException, which is not caught here.
            if (!cameraOpenCloseLock.tryAcquire(1500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            // The permit is returned later by one of the device callbacks on the background
            // thread.
            manager.openCamera(cameraId!!, stateCallback, backgroundHandler)
            onInitCameraListener?.onSuccess()
            Logger.d(TAG, "openCameraInternal success")
        } catch (e: CameraAccessException) {
            Logger.e(TAG, e.toString())
            // The permit was taken above and no open callback will release it.
            cameraOpenCloseLock.release()
            stopBackgroundThread()
            onInitCameraListener?.onFailure(3, e.message)
        } catch (e: InterruptedException) {
            // Interrupted while waiting means no permit was taken, so none is released.
            Logger.e(TAG, e.toString())
            stopBackgroundThread()
            onInitCameraListener?.onFailure(4, e.message)
        }

    }

    /**
     * Closing the session also stops its repeating request.
     */
    private fun closePreviewSession() {
        captureSession?.close()
        captureSession = null
    }

    /**
     * Configures the necessary [Matrix] transformation to `textureView`. This method should
     * be called after the camera preview size is determined in setUpCameraOutputs and also the size of
     * `textureView` is fixed.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Nothing to fit until a preview size has been chosen.
        if (null == previewSize) {
            return
        }
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The buffer rectangle swaps width and height, so a 1920x1080 preview is laid out as 1080
        // wide and 1920 tall.
        val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // Only the two landscape display rotations get a matrix; for 0 and 180 the identity matrix
        // is set, clearing any earlier transform.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // Example: a 1920x1080 preview in a 2340x1080 view gives max(1080/1080, 2340/1920) =
            // 1.21875, so the frame is scaled up to cover the view and its edges are cut off.
            val scale = Math.max(
                viewHeight.toFloat() / previewSize!!.height,
                viewWidth.toFloat() / previewSize!!.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 (value 1) rotates by -90 degrees and ROTATION_270 (value 3) by 90.
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private fun lockFocus() {
        // Sets STATE_WAITING_LOCK before sending the AF-trigger capture, so the results of that
        // capture reach capturePicture; the trigger stays in the shared builder until unlockFocus
        // resets it.
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START)
            // Tell #captureCallback to wait for the lock.
            state = STATE_WAITING_LOCK
            // Without a session no capture is sent and the state stays at STATE_WAITING_LOCK.
            captureSession?.capture(previewRequestBuilder.build(), captureCallback,
                backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.e(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Logger.e(TAG, e.toString())
        }

    }

    /**
     * 为请求设置自动控制模式
     */
    private fun setUpCaptureRequestBuilder(builder: CaptureRequest.Builder?) {

        // In this sample, we just let the camera device pick the automatic settings.
        builder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)

    }

    /**
     * 配置 MediaRecorder 的方向、音视频源、编码和输出文件
     *
     * @param videoFile
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder(videoFile: File) {
        // Sources come before the output format, the format before file, size and encoders, and
        // prepare last, the call order MediaRecorder requires.
        Logger.d(TAG,"setUpMediaRecorder")
        nextVideoAbsolutePath = videoFile.absolutePath
        // 根据屏幕方向设置视频旋转角度
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation
        try {
            when (sensorOrientation) {
                // Example: a 90-degree sensor with display ROTATION_0 gets a hint of 90, and a
                // 270-degree sensor with ROTATION_0 gets 270.
                SENSOR_ORIENTATION_DEFAULT_DEGREES -> mediaRecorder?.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation))
                SENSOR_ORIENTATION_INVERSE_DEGREES -> mediaRecorder?.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation))
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        mediaRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(nextVideoAbsolutePath)
            // 10,000,000 bits per second, that is 10 Mbit/s.
            setVideoEncodingBitRate(10000000)
            setVideoFrameRate(30)
            // Same size as the preview buffer set in startRecordingVideo.
            setVideoSize(selectedSize!!.width, selectedSize!!.height)
            // 设置视频采集格式H264
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            // 设置音频格式AAC
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Throws IOException on failure, which startRecordingVideo reports.
            prepare()
        }

    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread() {
        // Each call creates a new thread named CameraBackground; the reader, device and session
        // callbacks registered afterwards run on it.
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread?.looper!!)
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        // quit drops any messages still queued, such as a pending image save.
        backgroundThread?.quit()
        backgroundThread = null
        backgroundHandler = null
    }

    /**
     *  创建预览请求和预览会话
     */
    private fun startPreview() {
        // Called from onOpened and after a recording stops; without an open device and a live view
        // surface it does nothing.
        Logger.d(TAG, "startPreview $cameraDevice  $textureView.isAvailable")
        if (null == cameraDevice || !textureView.isAvailable ) {
            return
        }
        try {
            // Any earlier session, including a recording session, is closed before the new one is
            // created.
            closePreviewSession()
            val texture = textureView.surfaceTexture?.apply {
                setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            }
            // 再创建一个previewRequestBuilder
            previewRequestBuilder = cameraDevice?.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW) ?: return
            // The request targets only the view; the reader surface is added to the session so a
            // still capture can target it later.
            val previewSurface = Surface(texture)
            previewRequestBuilder.addTarget(previewSurface)
            cameraDevice?.createCaptureSession(listOf(previewSurface, imageReader?.surface), object : CameraCaptureSession.StateCallback() {
                // Once configured, the session starts the repeating preview through updatePreview.
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    captureSession = cameraCaptureSession
                    updatePreview()
                }

                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    showToast("Preview Failed")
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.e(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Logger.e(TAG, e.toString())
        }

    }

    /**
     * Example: null or empty modes give false, a single OFF gives false, and OFF plus AUTO gives
     * true; && binds tighter than ||, so the OFF test applies only to a one-mode list.
     */
    fun checkAutoFocus(characteristics: CameraCharacteristics):Boolean {

        // Check if auto focus is supported.
        val availableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)

        var supportsAutoFocus = true
        val size = availableModes?.size
        if (size == null || size == 0 || size == 1 && availableModes!![0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
            supportsAutoFocus = false
        }
        return supportsAutoFocus
    }

    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {

    }

    /**
     * 更新预览
     */
    private fun updatePreview() {
        // Sets auto control mode on the shared builder and repeats it with no result callback; it
        // serves the preview and the recording session alike, with whichever builder is current.
        Logger.d(TAG, "updatePreview: $cameraDevice")
        // Needs an open device; without a session no request is sent.
        if (null == cameraDevice) {
            return
        }
        try {
            previewRequestBuilder.let {
                setUpCaptureRequestBuilder(it)
                captureSession?.setRepeatingRequest(it.build(), null, backgroundHandler)
            }

        } catch (e: CameraAccessException) {
            Logger.e(TAG, "updatePreview "+e.message.toString())
        } catch (e: IllegalStateException) {
            Logger.e(TAG, "updatePreview "+e.message.toString())
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "updatePreview "+e.message.toString())
        }

    }
    /**
     * 初始化相机输出
     *
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        // Stops at the first camera facing the requested way that has a stream configuration map,
        // sets up sizes, reader and aspect ratio for it, and stores its id.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            //遍历所有摄像头
            for (cameraId in manager.cameraIdList) {
                //获取相机的相关参数
                val characteristics = manager.getCameraCharacteristics(cameraId)
                //切换前后摄像头，Camera2 API中并没有提供快速切换摄像头的方法，遍历获取摄像头个数
                supportAutoFocus = checkAutoFocus(characteristics)
                // supportAutoFocus is set for each camera examined, before the facing test, so
                // after a match it holds that camera's value and otherwise the last camera's. A
                // camera with no LENS_FACING ends the whole search without a match.
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)?: return
                val lensFacingMatches = if (isFrontCamera) {
                    lensFacing == CameraMetadata.LENS_FACING_FRONT
                } else {
                    lensFacing == CameraMetadata.LENS_FACING_BACK
                }
                if (!lensFacingMatches) {
                    continue
                }
                // Stream configuration map.
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                // The JPEG reader uses the largest size under CompareSizesByArea, independent of
                // the preview size.
                val outputSizes = map.getOutputSizes(ImageFormat.JPEG)
                val largest = Collections.max(Arrays.asList(*outputSizes), CompareSizesByArea())
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val displayRotation = windowManager.defaultDisplay.rotation
                // Defaults to 0 when missing, which matches neither orientation map used for
                // recording.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

                // 选定的尺寸同时用于预览和视频录制
                val textureSizes = map.getOutputSizes(SurfaceTexture::class.java)
                // The width and height arguments play no part in this choice; only the display
                // size does.
                selectedSize = chooseOptimalSize(textureSizes)
                previewSize = selectedSize

                // Closes the reader of an earlier setup before replacing it.
                imageReader?.close()
                // maxImages is 2, so at most two JPEG images can be held unclosed at once.
                imageReader = ImageReader.newInstance(largest.width, largest.height,
                    ImageFormat.JPEG, 2).apply {
                    setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
                }

                // We fit the aspect ratio of TextureView to the size of preview we picked.
                when (context.resources.configuration.orientation) {
                    // Example: a 1920x1080 preview sets a 1920:1080 ratio in landscape and
                    // 1080:1920 in portrait.
                    Configuration.ORIENTATION_LANDSCAPE -> textureView.setAspectRatio(previewSize!!.width, previewSize!!.height)
                    else -> textureView.setAspectRatio(previewSize!!.height, previewSize!!.width)
                }

                // Stored only here, after all outputs are set up.
                this.cameraId = cameraId
                return
            }
        } catch (e: CameraAccessException) {
            // Failures reach onInitCameraListener with code 2 for camera access and 1 for a null
            // pointer.
            Logger.e(TAG, e.toString())
            onInitCameraListener?.onFailure(2, e.message)
        } catch (e: NullPointerException) {
            e.message?.let { Logger.e(TAG, it) }
            onInitCameraListener?.onFailure(1, e.message)
        }

    }

    /**
     * 停止录制并重新开始预览
     */
    private fun stopRecordingVideo() {
        // stop finalizes the file and reset returns the recorder to its idle state for the next
        // setUpMediaRecorder; if either throws, cameraGotError is flagged and onVideoSaved is
        // skipped.
        Logger.d(TAG, "stopRecordingVideo")
        // Stop recording
        mediaRecorder?.apply {
            try {
                stop()
                reset()
                Logger.d(TAG, "stopRecordingVideo onVideoSaved")
                onCamera2VideoListener?.onVideoSaved(File(nextVideoAbsolutePath))
            } catch (e: IllegalStateException) {
                cameraGotError = true
                onCamera2VideoListener?.onError("mediaRecorder stop IllegalStateException", e.cause,0)
            } catch (e: RuntimeException) {
                cameraGotError = true
                onCamera2VideoListener?.onError("mediaRecorder stop RuntimeException", e.cause,0)
            }
        }
        // Cleared even when stop failed, so a new recording can be started.
        isRecordingVideo = false
        nextVideoAbsolutePath = null
        // 重新开始预览
        startPreview()

    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private fun unlockFocus() {
        // Sends one capture with AF_TRIGGER_CANCEL to release the focus lock, sets both triggers
        // back to idle, returns to STATE_PREVIEW and restarts the repeating preview.
        try {
            Logger.d(TAG, "unlockFocus")
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            previewRequestBuilder.let {
                captureSession?.capture(it.build(), captureCallback,
                    backgroundHandler)
                // The triggers were for this one capture; the repeating preview must not repeat them.
                it.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                it.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
                state = STATE_PREVIEW
                updatePreview()
            }

        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }

    }

    private fun showToast(s: String) {
    }

    companion object {
        fun newInstance(): Camera2Imp {
            return Camera2Imp()
        }
    }
}
