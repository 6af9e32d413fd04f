/*
 * Robolectric tests that open SettingsActivity as the home screen does, then drive its tabs, pick
 * dialogs, switches, folder dialog and rate/pro rows. Every test starts it through open(), which
 * builds the settings from the intent SettingsActivity.start recorded and idles the main looper.
 * Assertions read the one visible page of the pager. Choices saved through UIConfigManager or as
 * files under the output folder are checked by calling open() again in the same test.
 */
package com.sh.camera.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.sh.camera.activity.FloatService
import com.sh.camera.core.CameraUtils
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.InfoSelectUtil
import com.silence.hidden.camera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A fresh folder for each test, used only by the folder-path test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the work queued on the main looper before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the settings on [page] the way the home screen does. */
    private fun open(page: Int): SettingsActivity {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(home, page)
        val intent = shadowOf(home).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        idle()
        return settings
    }

    private fun SettingsActivity.tabs() = findViewById<ViewGroup>(R.id.sliding_tab_layout)

    /**
     * single throws unless exactly one tab is selected, so this also checks that only one tab is
     * marked.
     */
    private fun SettingsActivity.markedTab() =
        (0 until tabs().childCount).single { tabs().getChildAt(it).isSelected }

    /** The page the pager shows. */
    private fun SettingsActivity.page(): View {
        // Hidden pages stay children of the pager, just not VISIBLE, so the one visible child is
        // the page shown; none or two make single throw.
        val pager = findViewById<ViewGroup>(R.id.settings_view_pager)
        return (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.visibility == View.VISIBLE }
    }

    /**
     * The general page has no select_settings_title and is known by camera_face_layout; anything
     * else gives "?", so the title check fails.
     */
    private fun SettingsActivity.pageTitle(): String =
        page().findViewById<TextView>(R.id.select_settings_title)?.text?.toString()
            ?: if (page().findViewById<View>(R.id.camera_face_layout) != null) "general" else "?"

    private fun SettingsActivity.value() = page().findViewById<TextView>(R.id.select_settings_value).text.toString()

    /**
     * Clicks the row at position in the newest dialog's list; a pick must also close the dialog.
     */
    private fun choose(position: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ViewGroup>(R.id.select_dialog_list).getChildAt(position).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Indexed by tab; lazy, since the app exists only once a test runs.
     */
    private val titles by lazy {
        listOf("general") + listOf(R.string.settings_video_duration, R.string.settings_photo_count,
            R.string.settings_voice_duration).map { app.getString(it) }
    }

    @Test
    fun opensOnTheRequestedPage() {
        for (page in 0..1) {
            val settings = open(page)
            assertEquals(page, settings.markedTab())
            assertEquals(titles[page], settings.pageTitle())
        }
    }

    @Test
    fun tabsMoveThePagesAndTheMark() {
        val settings = open(0)
        assertEquals(app.getString(R.string.desktop_voice), (settings.tabs().getChildAt(3) as TextView).text)
        // Jumps between tabs that are not neighbours and ends on 0, so every click leaves the tab
        // shown before.
        for (tab in listOf(3, 1, 2, 0)) {
            settings.tabs().getChildAt(tab).performClick()
            idle()
            assertEquals(tab, settings.markedTab())
            assertEquals(titles[tab], settings.pageTitle())
        }
    }

    @Test
    fun eachPageKeepsTheValueChosenInItsDialog() {
        val options = InfoSelectUtil.getDurationOptions()
        // Defaults for pages 1 to 3. Picking rows 2, 2 and 4 must show options[2], "3" and
        // options[4].
        val defaults = listOf(options[0], "1", options[0])
        val chosen = listOf(2, 2, 4)
        for (page in 1..3) {
            val settings = open(page)
            assertEquals(defaults[page - 1], settings.value())
            settings.page().findViewById<View>(R.id.select_settings_layout).performClick()
            choose(chosen[page - 1])
            assertEquals(listOf(options[2], "3", options[4])[page - 1], settings.value())
        }
        assertEquals(listOf(options[2], "3", options[4]), (1..3).map { open(it).value() })
        // What the recording jobs read.
        assertEquals(60, InfoSelectUtil.getSelectedDuration())
        // The count shown as "3" must come back as the number 3.
        assertEquals(3, UIConfigManager.getMaxRecordCount())
        // The voice page saves the row index, 4 here, which getSelectedDuration turns into 600, as
        // row 2 of the video page gives 60.
        assertEquals(600, InfoSelectUtil.getSelectedDuration(UIConfigManager.getVoiceDurationIndex()))
    }

    @Test
    fun changedCameraFaceIsKeptAndRestartsTheService() {
        val settings = open(0)
        val row = settings.page().findViewById<View>(R.id.camera_face_layout)
        row.performClick()
        // Row 0 must start no service; row 1 must start FloatService with action_type 3 and be
        // shown on a fresh page.
        choose(0)
        assertNull(shadowOf(app).nextStartedService)

        row.performClick()
        choose(1)
        val service = shadowOf(app).nextStartedService
        assertEquals(FloatService::class.java.name, service.component!!.className)
        assertEquals(3, service.getIntExtra("action_type", 0))
        assertEquals(app.getString(R.string.camera_face_02),
            open(0).page().findViewById<TextView>(R.id.camera_face).text.toString())
    }

    @Test
    fun switchesAreKeptAndHidingFilesMakesOrRemovesNomedia() {
        val nomedia = File(CameraUtils.getOutputDirectory(app), ".nomedia")
        var page = open(0).page()
        // One click toggles each switch; the checks after reopening expect notification and
        // vibrate off and hide on.
        for (id in listOf(R.id.notification_switch, R.id.vibrate_switch, R.id.hide_switch)) {
            page.findViewById<Switch>(id).performClick()
        }
        assertTrue(nomedia.exists())

        page = open(0).page()
        assertFalse(page.findViewById<Switch>(R.id.notification_switch).isChecked)
        assertFalse(page.findViewById<Switch>(R.id.vibrate_switch).isChecked)
        assertTrue(page.findViewById<Switch>(R.id.hide_switch).isChecked)
        page.findViewById<Switch>(R.id.hide_switch).performClick()
        assertFalse(nomedia.exists())
    }

    @Test
    fun folderPathIgnoresBlankRefusesAnUnmakeableOneAndUsesANewOne() {
        open(0).page().findViewById<View>(R.id.file_path_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.path_edittext)
        val confirm = dialog.findViewById<View>(R.id.path_confirm)

        input.setText("  ")
        confirm.performClick()
        assertTrue(dialog.isShowing)
        assertNull(UIConfigManager.getDirPath())

        // newFile() makes a plain file, so a folder under it cannot be made: a failure toast, and
        // the dialog stays.
        input.setText(File(tmp.newFile(), "sub").path)
        confirm.performClick()
        assertEquals(app.getString(R.string.common_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNull(UIConfigManager.getDirPath())

        // Two levels that do not exist yet: both must be made and become the output folder.
        val dir = File(tmp.root, "new/folder")
        input.setText(dir.path)
        confirm.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(dir.isDirectory)
        assertEquals(dir, CameraUtils.getOutputDirectory(app))
        assertEquals(dir.path, open(0).page().findViewById<TextView>(R.id.file_path_tv).text.toString())
    }

    @Test
    fun proRowOpensTheProPageAndRateRowShowsPastTenFiles() {
        val dir = CameraUtils.getOutputDirectory(app)
        // The second pass recreates 0 to 9, which exist, and adds 10.jpg, giving 11 files; the
        // rate row shows only above 10.
        for (files in listOf(10, 11)) {
            repeat(files) { File(dir, "$it.jpg").createNewFile() }
            val settings = open(0)
            // The files are counted on BackgroundThread; waiting for a task queued after open()
            // and then idling lets the count finish first, provided BackgroundThread runs tasks in
            // order.
            val listed = CountDownLatch(1)
            BackgroundThread.execute(Runnable { listed.countDown() })
            listed.await()
            idle()
            val rate = settings.page().findViewById<View>(R.id.rateus_layout)
            assertEquals(files > 10, rate.visibility == View.VISIBLE)
            if (files > 10) {
                rate.performClick()
                assertTrue(UIConfigManager.isRated())
            } else {
                val pro = settings.page().findViewById<View>(R.id.pro_layout)
                assertEquals(View.VISIBLE, pro.visibility)
                pro.performClick()
            }
            // Both rows must open a market: link; data!! fails when the intent has none.
            assertEquals("market", shadowOf(settings).nextStartedActivity.data!!.scheme)
        }
    }

    @Test
    fun leavingBeforeTheFilesAreCountedStopsNothing() {
        // The gate holds the background thread, so the count the settings queue cannot run until
        // after destroy().
        val gate = CountDownLatch(1)
        val workers = mutableListOf<Thread>()
        BackgroundThread.execute(Runnable { workers.add(Thread.currentThread()); gate.await() })
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(home, 0)
        Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().destroy()
        gate.countDown()
        val counted = CountDownLatch(1)
        BackgroundThread.execute(Runnable { workers.add(Thread.currentThread()); counted.countDown() })
        counted.await()
        // The background thread went on: the count did not throw on it.
        assertEquals(1, workers.distinct().size)
    }

    @Test
    fun upCloses() {
        val settings = open(1)
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }
}
