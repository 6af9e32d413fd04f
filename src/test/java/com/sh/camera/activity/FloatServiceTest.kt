/*
 * Drives the floating recording service under Robolectric: the home screen's buttons start and
 * stop voice, video and photo work, and helpers play the device's part by handing over a surface,
 * capture results and saved pictures. Each helper that acts ends in idle, which runs due work on
 * the main looper and on the open camera's background looper, so assertions see settled state. The
 * service's private camera, texture view, capture callback and session are reached by reflection,
 * so the helpers depend on those field names and need an open camera. Still captures and picture
 * requests are counted from messages logged under the Camera2Imp tag.
 */
package com.sh.camera.activity

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.ImageReader
import android.os.HandlerThread
import android.os.Looper
import android.os.Vibrator
import android.util.Size
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.sh.camera.core.Camera2Imp
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: FloatService
    private lateinit var home: MainActivity

    /**
     * Grants, overlay permission and accepted terms must all be set before the activities are
     * built, or the home screen would stop at a permission request or the terms.
     */
    @Before
    fun openHome() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        UIConfigManager.setTermsAccepted(true)
        UIConfigManager.setDirPath(tmp.root.path)
        // The service is created directly and its binder is registered for bindService, so the
        // home screen binds to this same instance that the test inspects.
        service = Robolectric.buildService(FloatService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FloatService::class.java), service.onBind(null))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // MainActivity is built from the intent the splash screen started, the same path a user
        // takes once the terms are accepted.
        home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idle()
    }

    /**
     * Registers a camera with the given lens facing, auto focus as its only focus mode, and
     * 640x480 output sizes, so the service can find and open it by facing.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(640, 480)).addOutputSize(Size(640, 480)).build()) // 0x21 is JPEG inside the map
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * Null whenever the service holds no camera; the tests assert this after a recording or the
     * last photo ends.
     */
    private fun camera() = ReflectionHelpers.getField<Camera2Imp?>(service, "camera")

    /** Runs the camera thread's and the main thread's due work, then lets [seconds] pass. */
    private fun idle(seconds: Long = 0) {
        // Three rounds let work posted from one looper to the other, and then back, also run
        // before the caller asserts.
        repeat(3) {
            camera()?.let { ReflectionHelpers.getField<HandlerThread?>(it, "backgroundThread")?.let { t -> shadowOf(t.looper).idle() } }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only the main looper's clock is advanced; the closing idle then runs whatever the
        // elapsed time made due on both loopers.
        if (seconds > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
            idle()
        }
    }

    private fun tap(id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    /** Stands in for the device: the overlay window's surface comes. */
    private fun surfaceComes() {
        val view = ReflectionHelpers.getField<TextureView>(service, "textureView")
        val texture = SurfaceTexture(0)
        // The private mSurface field is filled so the view holds the texture, and the service's
        // own listener is then called the way a device would call it.
        ReflectionHelpers.setField(view, "mSurface", texture)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 5, 5)
        idle()
    }

    /** Stands in for the device delivering the asked picture. */
    private fun pictureComes() {
        // Only the path is passed to the listener; the test does not create the file.
        camera()!!.onCamera2ImageListener!!.onImageSaved(File(tmp.root, "p.jpg"))
        idle()
    }

    /** Stands in for the device: it reports the focus and exposure state of the photo's request. */
    private fun result(af: Int?, ae: Int?, partial: Boolean = false) {
        val camera = camera()!!
        val callback = ReflectionHelpers.getField<CameraCaptureSession.CaptureCallback>(camera, "captureCallback")
        val session = ReflectionHelpers.getField<CameraCaptureSession>(camera, "captureSession")
        // The reported request is built from the camera's current preview builder, so it carries
        // whatever the camera last set on it.
        val request = ReflectionHelpers.getField<CaptureRequest.Builder>(camera, "previewRequestBuilder").build()
        // A null argument leaves that state out of the result, which lets a test report a result
        // without a focus or exposure state.
        val result = TotalCaptureResultBuilder.newBuilder().apply {
            af?.let { set(CaptureResult.CONTROL_AF_STATE, it) }
            ae?.let { set(CaptureResult.CONTROL_AE_STATE, it) }
        }.build()
        // Robolectric's session cannot abort captures (NullPointerException); what counts here is
        // whether the still capture was started.
        try {
            // partial reports the result through onCaptureProgressed, otherwise
            // onCaptureCompleted, so both paths can be checked.
            if (partial) callback.onCaptureProgressed(session, request, result) else callback.onCaptureCompleted(session, request, result)
        } catch (e: NullPointerException) {
        }
        idle()
    }

    /**
     * Counts how often a still capture was started; result checks these counts to see whether a
     * picture was taken.
     */
    private fun stillCount() = ShadowLog.getLogsForTag("Camera2Imp").count { it.msg == "captureStillPicture" }

    /**
     * Counts picture requests by message prefix, one per photo the service asks for.
     */
    private fun takePicCount() = ShadowLog.getLogsForTag("Camera2Imp").count { it.msg.startsWith("takePic") }

    private fun notifications() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.size

    @Test
    fun voiceStartsStopsAndStopsItselfAtTheSetDuration() {
        tap(R.id.voice_record_open)
        assertEquals(app.getString(R.string.widget_voice_recording), text(R.id.main_tv_desc))
        assertEquals(1, notifications())
        assertTrue(shadowOf(service.getSystemService(Vibrator::class.java)).isVibrating)
        idle(3)
        tap(R.id.voice_record_open)
        assertEquals(app.getString(R.string.widget_voice_success), text(R.id.main_tv_desc))
        assertEquals(0, notifications())

        // With duration index 1 and notifications off, no notification appears, and the recording
        // still runs at 29 s but has ended by itself at 30 s.
        UIConfigManager.setVoiceDurationIndex(1)
        UIConfigManager.setNotificationOn(false)
        tap(R.id.voice_record_open)
        assertEquals(0, notifications())
        idle(29)
        assertEquals(app.getString(R.string.widget_voice_recording), text(R.id.main_tv_desc))
        idle(1)
        assertEquals(app.getString(R.string.widget_voice_success), text(R.id.main_tv_desc))
    }

    @Test
    fun videoStartsTicksAndStopsOnTheSecondTapOrAtTheSetDuration() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        tap(R.id.back_vido_btn)
        surfaceComes()
        idle(1)
        assertEquals(app.getString(R.string.widget_video_recording), text(R.id.main_tv_desc))
        assertEquals(app.getString(R.string.main_stop_recording), text(R.id.record_tv))
        idle(2)
        assertEquals("00:02", text(R.id.videoing_time_tv))
        tap(R.id.back_vido_btn)
        assertEquals(app.getString(R.string.widget_video_success), text(R.id.main_tv_desc))
        assertNull(camera())

        // With duration index 1 the clock reaches 00:30 and the description carries the auto-stop
        // text, so the recording ended without a tap.
        UIConfigManager.setDurationIndex(1)
        tap(R.id.back_vido_btn)
        surfaceComes()
        idle(1)
        idle(30)
        assertEquals("00:30", text(R.id.videoing_time_tv))
        assertTrue(text(R.id.main_tv_desc).contains(app.getString(R.string.auto_stop_duration)))
    }

    @Test
    fun photosAreAskedAsManyTimesAsSet() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        UIConfigManager.setMaxRecordCount(3)
        tap(R.id.back_pic_btn)
        surfaceComes()
        val readers = mutableListOf<ImageReader>()
        for (n in 1..3) {
            idle(1)
            assertEquals(n, takePicCount())
            // The reader is kept for each picture, so after the last one the test can check that
            // every reader was closed.
            readers.add(ReflectionHelpers.getField(camera(), "imageReader"))
            pictureComes()
            assertEquals("${3 - n}/3", text(R.id.videoing_time_tv))
        }
        assertEquals(app.getString(R.string.widget_photo_success), text(R.id.main_tv_desc))
        assertNull(camera())
        // Two more seconds pass with no fourth request, so the series stops at the set count.
        idle(2)
        assertEquals(3, takePicCount())
        // Each closed camera closed its reader and left no thread running.
        for (reader in readers) assertThrows(IllegalStateException::class.java) { reader.acquireNextImage() }
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "CameraPreview" })
    }

    @Test
    fun aPhotoWaitsForFocusAndExposureAndIsTakenOnce() {
        // Two photos are set so the second can be driven through the focus and exposure states
        // after the first is saved.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        UIConfigManager.setMaxRecordCount(2)
        tap(R.id.back_pic_btn)
        surfaceComes()
        idle(1)
        // Without a focus state the picture is taken at once, on the first of the two results.
        result(null, null, partial = true)
        result(null, null)
        assertEquals(1, stillCount())

        // Saving the first picture and waiting a second makes the service ask for the second one,
        // whose results follow.
        pictureComes()
        idle(1)
        // Focus locks with exposure still searching: the picture waits until exposure has run its
        // precapture sequence.
        result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING)
        result(null, CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
        assertEquals(1, stillCount())
        result(null, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        result(null, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        assertEquals(2, stillCount())
    }

    @Test
    fun withoutACameraOfTheFaceThePhotoFails() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        UIConfigManager.setCameraFace(2)
        tap(R.id.back_pic_btn)
        surfaceComes()
        idle(1)
        assertEquals(app.getString(R.string.widget_photo_failed), text(R.id.main_tv_desc))
        assertNull(camera())
    }

    @Test
    fun aCameraFaceChangeReopensTheCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        tap(R.id.back_pic_btn)
        surfaceComes()
        assertEquals("0", ReflectionHelpers.getField(camera(), "cameraId"))
        UIConfigManager.setCameraFace(2)
        service.onStartCommand(Intent(app, FloatService::class.java).putExtra("action_type", 3), 0, 1)
        idle()
        assertEquals("1", ReflectionHelpers.getField(camera(), "cameraId"))
        idle(1)
        pictureComes()
        assertEquals(app.getString(R.string.widget_photo_success), text(R.id.main_tv_desc))
    }
}
