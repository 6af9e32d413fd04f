/*
 * Drives the camera screen under Robolectric, opened through the home screen's button. Each test
 * starts with the required permissions granted, and any CameraX bind failure is cleared
 * afterwards. Tests click through helpers that reset the fragment's click debounce and idle the
 * main looper. They then check the files in the output folder, the visibility of the photo
 * controls and the use cases CameraX has bound. waitFor gives background work time by alternating
 * looper idling with 10 ms sleeps.
 */
package com.sh.camera.activity

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.Chronometer
import androidx.camera.core.CameraX
import androidx.camera.core.CameraX.LensFacing
import androidx.camera.core.ImageCapture
import androidx.camera.core.VideoCapture
import com.sh.camera.core.CameraUtils
import com.sh.camera.fragments.CameraFragment
import com.sh.camera.fragments.requiredPermissions
import com.silence.hidden.camera.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private lateinit var activity: CameraActivity
    private lateinit var fragment: CameraFragment
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*requiredPermissions())

    @After
    fun reset() {
        // bindFailure is set on the CameraX class, so leaving it set would make later tests fall
        // back to Camera2 as well.
        CameraX.bindFailure = null
    }

    /** Opens the camera screen the way the home screen's camera button does. */
    private fun open() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.idle()
        home.findViewById<View>(R.id.slience_open_btn).performClick()
        // The camera activity is built from the intent the home screen started, so it receives the
        // same extras as a real launch.
        activity = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        main.idle()
        // Robolectric tells only the views present at setup that the window is shown.
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        fragment = activity.fragmentManager.findFragmentById(R.id.container) as CameraFragment
    }

    private fun v(id: Int) = activity.findViewById<View>(id)

    /** Clicks after the fragment's 500 ms debounce. */
    private fun click(id: Int) {
        // Zeroing the last click time lets this click count even when it comes within 500 ms of
        // the previous one.
        fragment.lastClickTime = 0
        v(id).performClick()
        main.idle()
    }

    /**
     * Lists the folder on every call; listFiles gives null when the folder is missing, and the !!
     * turns that into a failure.
     */
    private fun files(ext: String) = CameraUtils.getOutputDirectory(activity).listFiles()!!.filter { it.extension == ext }

    private fun waitFor(done: () -> Boolean) {
        // Up to 1001 rounds of idling and a 10 ms sleep, about ten seconds, before the test fails.
        for (i in 0..1000) {
            main.idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Photo mode is judged only by whether the photo control row is visible.
     */
    private fun photoMode() = v(R.id.camera_photo_control).visibility == View.VISIBLE

    @Test
    fun photoLandsInOutputFolderWithThumbnailAndFlash() {
        open()
        fragment.lastClickTime = 0
        repeat(2) { v(R.id.camera_capture_button).performClick() } // the second, within 500 ms, is dropped
        // 100 ms of looper time lets the flash overlay appear before it is checked.
        main.idleFor(Duration.ofMillis(100))
        assertTrue(fragment.view!!.foreground is ColorDrawable)
        // waitFor is used rather than a single idle because the thumbnail is set only after the
        // capture completes.
        waitFor { v(R.id.photo_view_button).foreground is BitmapDrawable }
        assertEquals(1, files("jpg").size)

        v(R.id.photo_view_button).performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun videoRecordsUntilSecondTapThenPhotoModeReturns() {
        open()
        click(R.id.video_switch)
        assertFalse(photoMode())
        click(R.id.camera_video_button)
        // The video file already exists once recording starts, before the second tap stops it.
        val video = files("mp4").single()
        // At 500 ms the recording icon is hidden, and after a full second the chronometer reads
        // 00:01.
        main.idleFor(Duration.ofMillis(500))
        assertEquals(View.INVISIBLE, v(R.id.videoing_icon).visibility)
        main.idleFor(Duration.ofMillis(500))
        assertEquals("00:01", (v(R.id.videoing_time) as Chronometer).text)

        // Switching to photos during a recording is refused with a toast, and the mode stays
        // video.
        click(R.id.photo_switch)
        assertEquals(activity.getString(R.string.video_recording), ShadowToast.getTextOfLatestToast())
        assertFalse(photoMode())

        click(R.id.camera_video_button)
        // Photo mode returns only after the recorder finishes, so the stop is waited for.
        waitFor { photoMode() }
        assertTrue(video.exists())
        assertEquals(View.VISIBLE, v(R.id.videoing_icon).visibility)
    }

    @Test
    fun lensSwitchRebindsTheOtherLensForPhotoAndVideo() {
        open()
        // single fails if no ImageCapture or several are bound, so this also checks that exactly
        // one is bound.
        fun photoLens() = CameraX.bound.filterIsInstance<ImageCapture>().single().config.lensFacing
        assertEquals(LensFacing.BACK, photoLens())
        click(R.id.camera_switch_button)
        assertEquals(LensFacing.FRONT, photoLens())
        // The lens chosen in photo mode carries over to the video use case.
        click(R.id.video_switch)
        assertEquals(LensFacing.FRONT, CameraX.bound.filterIsInstance<VideoCapture>().single().config.lensFacing)
        click(R.id.photo_switch)
        click(R.id.camera_switch_button)
        assertEquals(LensFacing.BACK, photoLens())
    }

    @Test
    fun backStopsARecordingElseFinishes() {
        open()
        click(R.id.video_switch)
        click(R.id.camera_video_button)
        // The first back press stops the recording and keeps the activity; the second, with
        // nothing recording, finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        waitFor { photoMode() }

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fallsBackToCamera2WhereCameraXCannotBind() {
        // A throwing CameraX bind sends the fragment down its Camera2 path, seen as isCamerax
        // false and a surface texture listener on the view finder.
        CameraX.bindFailure = IllegalStateException("no CameraX")
        open()
        assertFalse(fragment.compoundCamera.isCamerax)
        assertTrue((v(R.id.view_finder) as TextureView).surfaceTextureListener != null)

        // No camera device opens here, so Camera2 refuses the recording and the screen goes back to photos.
        click(R.id.video_switch)
        click(R.id.camera_video_button)
        waitFor { photoMode() }
        assertTrue(files("mp4").isEmpty())
    }
}
