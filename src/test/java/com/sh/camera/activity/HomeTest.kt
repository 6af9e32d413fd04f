/*
 * Tests the splash and home screens: the terms gate, permission requests, the buttons that open
 * other screens, the rate and pro dialogs, overlay permission and binding, and shortcut pinning.
 * One FloatService is set up per test and registered for bindService, and home builds MainActivity
 * from the intent the splash screen starts once the terms are accepted. Work on BackgroundThread
 * runs on a real thread, so drain waits for it before running what it posted to the main looper.
 * Service reports are faked by calling the service's private actionCallback directly.
 */
package com.sh.camera.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.sh.camera.fragments.requiredPermissions
import com.sh.camera.settings.SettingsActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.InfoSelectUtil
import com.silence.hidden.camera.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service is created once per test and registered in home, so the home screen binds to it
     * and its reports reach that screen.
     */
    private val service = Robolectric.setupService(FloatService::class.java)
    private lateinit var main: MainActivity

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Waits until the work queued on BackgroundThread so far has run, then runs what it posted.
    private fun drain() {
        val done = CountDownLatch(1)
        BackgroundThread.execute { done.countDown() }
        // The five-second bound makes a stuck queue fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        idle()
    }

    /**
     * granted false leaves the required permissions ungranted, so the home screen asks for them
     * instead.
     */
    private fun home(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) grant()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FloatService::class.java), service.onBind(null))
        UIConfigManager.setTermsAccepted(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash()).nextStartedActivity).setup()
        main = controller.get()
        idle()
        return controller
    }

    private fun grant() = shadowOf(app).grantPermissions(*requiredPermissions())

    private fun view(id: Int) = main.findViewById<View>(id)

    private fun tap(id: Int) = view(id).performClick().also { idle() }

    private fun str(id: Int) = main.getString(id)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun opened(id: Int): Intent = tap(id).let { shadowOf(main).nextStartedActivity }

    private fun assertStarts(type: Class<*>, intent: Intent) = assertEquals(type.name, intent.component!!.className)

    /**
     * The default page of -1 also asserts that the intent carries no defaultpage extra, since
     * getIntExtra returns the default when the extra is absent.
     */
    private fun assertOpens(id: Int, type: Class<*>, page: Int = -1) = opened(id).let {
        assertStarts(type, it)
        assertEquals(page, it.getIntExtra("defaultpage", -1))
    }

    private fun terms(splash: Activity) = splash.findViewById<View>(R.id.terms_layout).visibility

    @Test
    fun termsShowUntilAccepted() {
        // Declining finishes the splash screen without starting anything, and the terms still show
        // on the next launch.
        val first = splash()
        assertEquals(View.VISIBLE, terms(first))
        first.findViewById<View>(R.id.decline_tv).performClick()
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)

        val second = splash()
        assertEquals(View.VISIBLE, terms(second))
        second.findViewById<View>(R.id.accept_tv).performClick()
        assertStarts(MainActivity::class.java, shadowOf(second).nextStartedActivity)

        // Once the terms are accepted, the splash screen hides them, starts the home screen at
        // once and finishes itself.
        val later = splash()
        assertEquals(View.GONE, terms(later))
        assertStarts(MainActivity::class.java, shadowOf(later).nextStartedActivity)
        assertTrue(later.isFinishing)
    }

    @Test
    fun cameraAndSettingsNeedPermissions() {
        home(false)
        val started = shadowOf(main)
        // Without permissions the home screen starts two requests for a result, codes 11 and 10;
        // the overlay test below shows that 11 is the overlay-permission screen.
        assertEquals(11, started.nextStartedActivityForResult.requestCode)
        assertEquals(10, started.nextStartedActivityForResult.requestCode)
        // Without permissions, the camera and settings buttons each ask again with code 10 instead
        // of opening their screen.
        for (id in intArrayOf(R.id.slience_open_btn, R.id.main_settings)) {
            tap(id)
            assertEquals(10, started.nextStartedActivityForResult.requestCode)
        }
        grant()
        assertOpens(R.id.slience_open_btn, CameraActivity::class.java)
        assertOpens(R.id.main_settings, SettingsActivity::class.java, 0)

        // The first tap on a floating-window button binds the service; then its reports show.
        tap(R.id.back_vido_btn)
        assertEquals("service is null, tap again.", toast())
        // actionCallback is read from the service by reflection and called as a report, so the
        // home screen's handling can be tested without a real recording.
        @Suppress("UNCHECKED_CAST")
        val report = FloatService::class.java.getDeclaredField("actionCallback")
            .apply { isAccessible = true }.get(service) as (Int, Int, Int) -> Unit
        // A (2, 3, 0) report puts the screen into its recording state, and the camera button then
        // shows a toast and opens nothing.
        report(2, 3, 0)
        assertEquals(str(R.string.main_stop_recording), text(R.id.record_tv))
        started.clearNextStartedActivities()
        tap(R.id.slience_open_btn)
        assertNull(started.nextStartedActivity)
        assertEquals(str(R.string.video_recording_desc), toast())

        // A video that ends at the auto-stop duration links to the video settings.
        UIConfigManager.setDurationIndex(1)
        // Only a report whose third value is one less than the selected duration adds the
        // change-duration link, which opens settings page 1; a third value of 1 shows plain
        // success with no click listener.
        report(2, 1, InfoSelectUtil.getSelectedDuration() - 1)
        assertTrue(text(R.id.main_tv_desc).contains(str(R.string.change_default_duration)))
        assertOpens(R.id.main_tv_desc, SettingsActivity::class.java, 1)
        report(2, 1, 1)
        assertEquals(str(R.string.widget_video_success), text(R.id.main_tv_desc))
        assertFalse(view(R.id.main_tv_desc).hasOnClickListeners())

        // Once the home screen's view is gone (the fragment detached), reports change nothing.
        val fragments = main.fragmentManager
        // commitNow detaches the fragment at once, so the report that follows runs against a
        // screen with no view; the test passes as long as nothing is thrown.
        fragments.beginTransaction().detach(fragments.findFragmentById(R.id.container)).commitNow()
        report(4, 3, 0)
    }

    @Test
    fun entriesOpenTheirScreens() {
        home()
        assertOpens(R.id.gallery_open, GalleryActivity::class.java)
        assertOpens(R.id.schedule_recording_layout, SettingsActivity::class.java, 1)
        assertOpens(R.id.shortcut_layout, SettingsActivity::class.java, 1)
        assertOpens(R.id.icon_camera_layout, IconGuideActivity::class.java)
        // The pro camera entry opens a market: URI.
        assertEquals("market", opened(R.id.pro_camera_layout).data!!.scheme)

        val more = Robolectric.buildActivity(MoreActivity::class.java, opened(R.id.more_open_btn)).setup().get()
        more.findViewById<View>(R.id.more_widget_camera).performClick()
        assertStarts(WidgetGuideActivity::class.java, shadowOf(more).nextStartedActivity)
        more.findViewById<View>(R.id.iv_title_back).performClick()
        assertTrue(more.isFinishing)
    }

    @Test
    fun returningShowsRateThenProDialogOnce() {
        // Twenty files are written to the saved directory, and drain lets the background count
        // finish before the screen is used.
        val dir = File(app.filesDir, "out").apply { mkdirs() }
        repeat(20) { File(dir, "$it.jpg").writeText("x") }
        UIConfigManager.setSavedDirPath(dir.path)
        val controller = home()
        drain()
        opened(R.id.gallery_open)
        // Returning from the gallery shows the rate dialog; with no store to open, rating shows a
        // toast, dismisses the dialog and sets the rated flag.
        controller.pause().resume()
        drain()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rate_us).performClick()
        assertTrue(toast().contains("No store"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(UIConfigManager.isRated())

        // Once rated, the home screen shows its own rate-us entry, which opens a market: URI.
        assertEquals(View.VISIBLE, view(R.id.widget_rateus_layout).visibility)
        assertEquals("market", opened(R.id.widget_rateus_layout).data!!.scheme)

        // Two more returns leave two dialogs shown in all, the rate dialog and one pro dialog, so
        // the pro dialog shows only once.
        repeat(2) {
            opened(R.id.schedule_recording_layout)
            controller.pause().resume()
            drain()
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertEquals(str(R.string.update_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun overlayPermissionThenServiceBound() {
        home()
        val overlay = shadowOf(main).nextStartedActivityForResult
        assertEquals(11, overlay.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        // A canceled result shows the failure toast and binds nothing; once overlays are allowed,
        // an OK result binds the service exactly once, and voice recording then starts and stops.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        assertEquals(str(R.string.floating_permission_fail), toast())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        tap(R.id.voice_record_open)
        assertEquals(str(R.string.widget_voice_recording), text(R.id.main_tv_desc))
        tap(R.id.voice_record_open)
        assertEquals(str(R.string.widget_voice_success), text(R.id.main_tv_desc))
    }

    @Test
    fun shortcutsRetriedUntilPinned() {
        val manager = app.getSystemService(android.content.pm.ShortcutManager::class.java)
        // With pinning unsupported, the first launch records no desktop shortcut; the second
        // launch, with pinning supported, pins two shortcuts and sets the widget shortcut flag.
        shadowOf(manager).setIsRequestPinShortcutSupported(false)
        home()
        assertFalse(UIConfigManager.isDesktopShortcutCreated())
        shadowOf(manager).setIsRequestPinShortcutSupported(true)
        home()
        assertEquals(2, manager.pinnedShortcuts.size)
        assertTrue(UIConfigManager.isWidgetShortcutCreated())
    }
}
