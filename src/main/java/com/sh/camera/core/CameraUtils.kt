package com.sh.camera.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraX
import androidx.camera.core.FlashMode
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.PreviewConfig
import androidx.camera.core.VideoCapture
import androidx.camera.core.VideoCaptureConfig
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.sh.camera.fragments.requiredPermissions
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.Logger
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraUtils {

    companion object {

        private const val RATIO_4_3_VALUE = 4.0 / 3.0 // aspect ratio 4x3
        private const val RATIO_16_9_VALUE = 16.0 / 9.0 // aspect ratio 16x9
        /**
         * One worker, so saves and their callbacks run one at a time in order.
         */
        private val mExecutor = Executors.newFixedThreadPool(1, object : ThreadFactory {
            private val mId = AtomicInteger(0)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "CameraXThreads_" + mId.getAndIncrement())
            }
        })

        public const val FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS"
        public const val PHOTO_EXTENSION = ".jpg"
        public const val VIDEO_EXTENSION = ".mp4"
        public const val VOICE_EXTENSION = ".m4a"

        /**
         * Return the io directory
         */
        public fun getOutputDirectory(context: Context): File {

            // An explicit directory takes priority and is never cached. Otherwise the resolved
            // path is stored once, so later calls reuse it even if storage changes.
            var folder = UIConfigManager.getDirPath()
            if (!folder.isNullOrEmpty())
                return File(folder)


            var path = UIConfigManager.getSavedDirPath()

            if (path.isNullOrBlank()) {
                var file = getOutputDir(context)
                path = file.path
                UIConfigManager.setSavedDirPath(path)
            }
            return File(path)
        }

        /**
         * this func will return the saved dir or null if none is saved
         */
        public fun getOutputDirDontCreate(context: Context): File? {

            var path = UIConfigManager.getSavedDirPath()

            if (path.isNullOrBlank())
                return null
            return File(path)
        }


        /**
         * Tries the external storage root, then the first external media dir, then internal files.
         * The mkdirs result is ignored; exists() decides whether a candidate is used.
         */
        private fun getOutputDir(context: Context): File {
            val appContext = context.applicationContext;
            var mediaDir: File? = null;
            var mediaDir2: File? = null;

            val externalStorage = Environment.getExternalStorageDirectory()
            if (externalStorage != null) {
                mediaDir = File(externalStorage, "One_Tap_Camera").also {
                    it.mkdirs()
                }
            }
            if (mediaDir != null && mediaDir.exists()) {
                return mediaDir
            }

            val firstExternalMedia = context.externalMediaDirs.firstOrNull()
            if (firstExternalMedia != null) {
                mediaDir2 = File(firstExternalMedia, "One_Tap_Camera").also {
                    it.mkdirs()
                }
            }

            if (mediaDir2 != null && mediaDir2.exists()) {
                return mediaDir2
            }

            return appContext.filesDir
        }

        /**
         * Binds a preview and a video capture object to the lifecycle
         *
         * @param lensFacing According to different cameras
         * @param lifecycleOwner That is, the activity or fragment implements the lifecycleCwner interface to enable lifecycle monitoring
         * @return  video capture object with lifecycle support, or null without the required permissions
         */
        @SuppressLint("RestrictedApi")
        fun bindVideoCameraUseCases(
            viewFinder: TextureView, lensFacing: CameraX.LensFacing,
            lifecycleOwner: LifecycleOwner
        ):VideoCapture? {
            // Null is returned only when permissions are missing; the image variant below skips
            // this check.
            if (null!=viewFinder.context && !hasPermissions(viewFinder.context))
                return null

            // Previous use cases are released first so only this preview and capture stay bound.
            CameraX.unbindAll()

            // Screen metrics are the fallback target when no camera resolution is found.
            var displayMetrics = Resources.getSystem().displayMetrics
            var size = Size(displayMetrics.widthPixels,displayMetrics.heightPixels)

            Log.d("camera","Metrics: "+displayMetrics.widthPixels + " x " + displayMetrics.heightPixels)

            var sizeRec = getResolution(viewFinder.context)
            sizeRec?.let {
                size = it
            }

            val previewConfig = PreviewConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetResolution(size)
                // Use the TextureView display during initialization to calculate the screen rotation information
                if (viewFinder.display == null) {
                    // While the view is not attached, the preview assumes ROTATION_90 but the
                    // capture below assumes ROTATION_0.
                    setTargetRotation(Surface.ROTATION_90)
                } else {
                    setTargetRotation(viewFinder.display.rotation)
                }
            }.build()
            val preview = AutoFitPreviewBuilder.build(previewConfig, viewFinder)

            // Build a video capture object
            val videoCaptureConfig = VideoCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetResolution(size)
                if (viewFinder.display == null) {
                    setTargetRotation(Surface.ROTATION_0)
                } else {
                    setTargetRotation(viewFinder.display.rotation)
                }
            }.build()
            val videoCapture = VideoCapture(videoCaptureConfig)
            // Apply video capture object and video capture object to CameraX life cycle
            CameraX.bindToLifecycle(lifecycleOwner, preview, videoCapture)
            return videoCapture
        }

        /**
         * Start video shooting into a new file named with the current date and time
         *
         * @param videoCapture   Video capture object bound to CameraX life cycle
         */
        @SuppressLint("RestrictedApi")
        fun takeVideo(
            videoCapture: VideoCapture, context: Context,
            videoSavedListener: VideoCapture.OnVideoSavedListener
        ) {
            // The listener is called on the single camera thread, not the main thread.
            videoCapture.startRecording(
                createFile(getOutputDirectory(context), FILENAME, VIDEO_EXTENSION),
                mExecutor,
                videoSavedListener
            )
        }


        /**
         * Always queries the first id in the camera list, whatever lens is bound. Any failure,
         * including the thrown exception, an empty id list or an empty size array, yields null so
         * callers keep the screen size.
         */
        private fun getResolution(context: Context): Size? {
            try {
                val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val characteristics = manager.getCameraCharacteristics(manager.cameraIdList[0])
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: throw RuntimeException("Cannot get available preview/video sizes")
                val sizes = map.getOutputSizes(MediaRecorder::class.java) ?: return null
                val videoSize = chooseVideoSize(context, sizes)
                // Sizes come back landscape; the result is always portrait, e.g. 1920x1080 becomes
                // 1080x1920.
                return if (videoSize.height > videoSize.width) videoSize else Size(
                    videoSize.height,
                    videoSize.width
                )
            } catch (e: Exception) {
            }
            return null

        }

        /**
         * Get a video size that fits the screen resolution, else the first choice
         */
        private fun chooseVideoSize(context: Context, choices: Array<Size>): Size {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            var metrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(metrics)
            val phoneWidth = metrics.widthPixels
            val phoneHeight = metrics.heightPixels
            Logger.logger.log("CameraXBasic", "device w and h :$phoneWidth   $phoneHeight")
            // The first element that meets any of the three rules wins, so list order matters more
            // than rule order. With a 1080x2340 screen, 2340x1080 matches the first rule and
            // 1920x1080 the second.
            for (size in choices) {
                Log.e("CameraXBasic", "size:" + size.width + "   " + size.height)
                if (phoneWidth == size.height && phoneHeight == size.width) {
                    Logger.logger.log(
                        "CameraXBasic",
                        "find suitable video size:" + size.width + "   " + size.height
                    )
                    return size
                } else if (1920 == size.width && 1080 == size.height || 1440 == size.width && 1080 == size.height) {
                    Logger.logger.log(
                        "CameraXBasic",
                        "find suitable video size1:" + size.width + "   " + size.height
                    )
                    return size
                } else if (phoneWidth == size.height) {
                    Logger.logger.log(
                        "CameraXBasic",
                        "find suitable video size2:" + size.width + "   " + size.height
                    )
                    return size
                }
            }
            // Reached when nothing matches; an empty array throws here.
            return choices[0]
        }

        public fun hasPermissions(context: Context): Boolean {
            for (permission in requiredPermissions()) {
                // Stops at the first denied permission.
                if (ContextCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }

        public fun floatPermGranted(context: Context): Boolean {
            // Below API 23 the overlay permission is granted at install, so it counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(context)) {
                    // You have permission
                    return true
                } else {
                    return false
                }
            }
            return true
        }

        /**
         * Creates a [File] named with the current date and time
         *
         * @param baseFolder Folder in which image shall be saved
         * @param format Date Format for image name
         * @param extension File extension
         */
        fun createFile(baseFolder: File, format: String, extension: String) =
            File(
                baseFolder,
                SimpleDateFormat(format)
                    .format(System.currentTimeMillis()) + extension
            )

        /**
         * 停止视频录制
         */
        @SuppressLint("RestrictedApi")
        fun stopVideo(videoCapture: VideoCapture) {
            videoCapture.stopRecording()
        }

        /**
         * Function to take photo
         * */
        fun takePicture(
            imageCapture: ImageCapture,
            context: Context,
            imageSavedListener: ImageCapture.OnImageSavedListener
        ) {


            imageCapture.takePicture(
                createFile(
                    getOutputDirectory(context),
                    FILENAME,
                    PHOTO_EXTENSION
                ), mExecutor, imageSavedListener
            )
        }


        private fun aspectRatio(width: Int, height: Int): AspectRatio {
            // max/min makes the result independent of orientation: 1080x2340 gives about 2.17,
            // nearer 16:9. A tie goes to 4:3.
            val previewRatio = max(width, height).toDouble() / min(width, height)
            if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
                return AspectRatio.RATIO_4_3
            }
            return AspectRatio.RATIO_16_9
        }

        @SuppressLint("RestrictedApi")
        fun bindImageCameraUseCases(
            viewFinder: TextureView, lensFacing: CameraX.LensFacing,
            lifecycleOwner: LifecycleOwner
        ): ImageCapture {
            // Unbinding first releases any video use cases bound earlier.
            CameraX.unbindAll()

            var displayMetrics = Resources.getSystem().displayMetrics
            var size = Size(displayMetrics.widthPixels,displayMetrics.heightPixels)

            Log.d("camera","Metrics: "+displayMetrics.widthPixels + " x " + displayMetrics.heightPixels)

            var sizeRec = getResolution(viewFinder.context)
            sizeRec?.let {
                size = it
            }


            val previewConfig = PreviewConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetResolution(size)
                // Use the TextureView display during initialization to calculate the screen rotation information
                if (viewFinder.display == null) {
                    setTargetRotation(Surface.ROTATION_90)
                } else {
                    setTargetRotation(viewFinder.display.rotation)
                }
            }.build()
            val preview = AutoFitPreviewBuilder.build(previewConfig, viewFinder)
            // Build an image capture object
            val imageCaptureConfig = ImageCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                // Flash is forced off and quality favoured over latency for every capture.
                setFlashMode(FlashMode.OFF)
                setTargetResolution(size)
                setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
                if (viewFinder.display == null) {
                    setTargetRotation(Surface.ROTATION_0)
                } else {
                    setTargetRotation(viewFinder.display.rotation)
                }
            }.build()
            val imageCapture = ImageCapture(imageCaptureConfig)

            // Apply camera X to the life cycle of activity
            CameraX.bindToLifecycle(lifecycleOwner, preview, imageCapture)
            return imageCapture
        }
    }

    private class LuminosityAnalyzer : ImageAnalysis.Analyzer {
        private var lastAnalyzedTimestamp = 0L
        var framesPerSecond: Double = -1.0
            private set

        /**
         * Helper extension function used to extract a byte array from an
         * image plane buffer
         */
        private fun ByteBuffer.toByteArray(): ByteArray {
            // Rewinding reads from position 0 even if the buffer was consumed before.
            rewind()    // Rewind the buffer to zero
            val data = ByteArray(remaining())
            get(data)   // Copy the buffer into a byte array
            return data // Return the byte array
        }

        private val frameRateWindow = 8
        /**
         * 5 is only the initial capacity; the window is bounded by frameRateWindow.
         */
        private val frameTimestamps = ArrayDeque<Long>(5)
        private val listeners = ArrayList<(luma: Double) -> Unit>()

        fun onFrameAnalyzed(listener: (luma: Double) -> Unit) = listeners.add(listener)

        /**
         * Analyzes an image to produce a result.
         *
         * @param image          image being analyzed
         */
        override fun analyze(image: ImageProxy, rotationDegrees: Int) {
            // If there are no listeners attached, we don't need to perform analysis
            if (listeners.isEmpty()) return

            // Keep track of frames analyzed
            val currentTime = System.currentTimeMillis()
            // push() adds at the head, so first is the newest stamp and last the oldest.
            frameTimestamps.push(currentTime)

            // Compute the FPS using a moving average
            while (frameTimestamps.size >= frameRateWindow) frameTimestamps.removeLast()
            val timestampFirst = frameTimestamps.peekFirst()
            val timestampLast = frameTimestamps.peekLast()
            // 1000 / (span / count): 7 stamps spanning 210 ms give 1000 / 30 = 33.3. On the first
            // frame the span is 0 and the value is Infinity.
            framesPerSecond = 1.0 / ((timestampFirst - timestampLast) /
                    frameTimestamps.size.toDouble()) * 1000.0

            // Analyze only every "second" to avoid fatigue
            // Comparing images takes resources!
            if (currentTime - lastAnalyzedTimestamp >=
                TimeUnit.SECONDS.toMillis(1)) {

                // We will use the Y plane for luminance analysis
                val buffer = image.planes[0].buffer

                // Extract image data from callback object
                val data = buffer.toByteArray()

                // Convert the data into an array of pixel values ranging 0-255
                val pixels = data.map { it.toInt() and 0xFF }
                // Compute average luminance for the image
                val luma = pixels.average()

                // Call all listeners with new value
                listeners.forEach { it(luma) }

                // This is the newest stamp, equal to currentTime, so the next analysis comes at
                // least one second later.
                lastAnalyzedTimestamp = frameTimestamps.first
            }
        }
    }
}
