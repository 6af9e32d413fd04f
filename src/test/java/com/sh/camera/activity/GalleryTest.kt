/*
 * Checks the gallery screen over a temporary folder of dated files: the grid order, opening photos
 * and voice files, selection by long press, sharing, deleting and stepping back. The folder is
 * written before each test and set as the save directory, and open then waits in real time for the
 * gallery's background scan to fill the grid. Cells are found by walking the window's views, so an
 * index counts from the newest file. Voice playback runs on Robolectric's shadow media player,
 * which plays only files it was given media info for.
 */
package com.sh.camera.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * A fresh temporary folder per test instance; it is not deleted afterwards.
     */
    private val dir = Files.createTempDirectory("gallery").toFile()
    private lateinit var gallery: GalleryActivity

    @Before
    fun folder() {
        // Modified times are 1,000,000 ms times (i + 1), so a.jpg is the oldest and e.txt the
        // newest, giving the grid d.jpg, c.m4a, b.mp4, a.jpg, or cells 0 to 3.
        UIConfigManager.setDirPath(dir.path)
        // Oldest first; the text file is not media and stays out of the grid.
        listOf("a.jpg", "b.mp4", "c.m4a", "d.jpg", "e.txt").forEachIndexed { i, name ->
            File(dir, name).apply { writeText(name) }.setLastModified(1_000_000L * (i + 1))
        }
    }

    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    // Opens the gallery and waits for its background scan to fill the grid.
    private fun open(): List<View> {
        gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        repeat(500) {
            idle()
            if (cells().isNotEmpty()) return cells()
            Thread.sleep(10)
        }
        throw AssertionError("the grid stayed empty")
    }

    /**
     * Collects grid cells depth-first from the window's views, so the list follows the grid's
     * order.
     */
    private fun cells(view: View = gallery.window.decorView): List<View> = when {
        view.id == R.id.grid_cell -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun names() = cells().map { it.findViewById<TextView>(R.id.grid_name).text.toString() }

    private fun tapCell(i: Int) = cells()[i].performClick()

    private fun tap(id: Int) = gallery.findViewById<View>(id).performClick().also { idle() }

    private fun shown(id: Int) = gallery.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The started intent wraps the share intent in EXTRA_INTENT, and the helper returns the inner
     * one.
     */
    private fun shared(): Intent =
        shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    private fun file(name: String) = File(dir, name).absolutePath

    /**
     * Checks that the shared URI uses the app's content provider authority and returns its path,
     * which the tests compare with the file's absolute path.
     */
    private fun path(uri: Any?) = (uri as Uri).run {
        assertEquals("content://com.svr.camera.backgroundvideorecorder.provider", "$scheme://$authority")
        path
    }

    @Test
    fun listsNewestFirstAndTapOpensPhotoUntilBack() {
        open()
        // Voice and video cells prefix their names with a label line; the text file is not listed.
        assertEquals(listOf("d.jpg", "Voice\nc.m4a", "Video\nb.mp4", "a.jpg"), names())
        // Cell 2 is the video b.mp4: tapping it neither shows the photo view nor starts an
        // activity within 100 ms.
        tapCell(2)
        idle(Duration.ofMillis(100))
        assertFalse(shown(R.id.photo_view))
        assertNull(shadowOf(gallery).nextStartedActivity)

        tapCell(0)
        idle(Duration.ofMillis(100))
        assertTrue(shown(R.id.photo_view))
        assertNotNull(gallery.findViewById<ImageView>(R.id.imageFull).drawable)
        // Back first closes the photo view and leaves the gallery open.
        gallery.onBackPressed()
        assertFalse(shown(R.id.photo_view))
        assertFalse(gallery.isFinishing)
    }

    @Test
    fun longPressSelectsAndSharesOneOrSeveral() {
        // A long press on cell 1 enters selection mode without checking that cell: all four
        // checkboxes show, and cell 0 (d.jpg) is then the only one checked.
        open()[1].performLongClick()
        assertTrue(shown(R.id.cancel_delete) && shown(R.id.bottom_oper_button))
        assertEquals(4, cells().count { it.findViewById<View>(R.id.grid_check).visibility == View.VISIBLE })
        tapCell(0)
        assertNull(shadowOf(gallery).nextStartedActivity)
        tap(R.id.bottom_share)
        val one = shared()
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals(file("d.jpg"), path(one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        assertFalse(shown(R.id.cancel_delete))

        // One checked file is sent with ACTION_SEND; checking cells 1 and 2 sends c.m4a and b.mp4
        // together with ACTION_SEND_MULTIPLE, in grid order.
        cells()[0].performLongClick()
        tapCell(1)
        tapCell(2)
        tap(R.id.bottom_share)
        val several = shared()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals(listOf(file("c.m4a"), file("b.mp4")),
            several.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { path(it) })
    }

    @Test
    fun deleteDropsCheckedFilesOnlyAfterConfirm() {
        // Cell 0 is checked, cell 1 is checked and then unchecked, and cell 2 is checked, so d.jpg
        // and b.mp4 are chosen and c.m4a is not.
        open()[0].performLongClick()
        tapCell(0)
        tapCell(1)
        tapCell(1)
        tapCell(2)
        tap(R.id.bottom_delete)
        // The negative button leaves all five files in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(5, dir.list()!!.size)
        tap(R.id.bottom_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After the confirmation, the two checked files are gone and the grid shows only the
        // remaining media.
        assertEquals(listOf("a.jpg", "c.m4a", "e.txt"), dir.list()!!.sorted())
        assertEquals(listOf("Voice\nc.m4a", "a.jpg"), names())
        assertFalse(shown(R.id.cancel_delete))
    }

    @Test
    fun cancelAndBackStepOutOneLayerAtATime() {
        open()[0].performLongClick()
        tapCell(0)
        tap(R.id.cancel_delete)
        assertTrue(shown(R.id.delete_button) && !shown(R.id.bottom_oper_button))
        // What was checked before the cancel is not shared later.
        tap(R.id.delete_button)
        tapCell(3)
        tap(R.id.bottom_share)
        assertEquals(file("a.jpg"), path(shared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))

        cells()[0].performLongClick()
        // The first back leaves selection mode; only the second back finishes the gallery.
        gallery.onBackPressed()
        assertFalse(shown(R.id.cancel_delete))
        assertFalse(gallery.isFinishing)
        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
    }

    /**
     * Cell 1 is the voice file; the gallery starts the player with its path in File_Path, and the
     * player is then built from that intent.
     */
    private fun player(): PlayerActivity {
        tapCell(1)
        val intent = shadowOf(gallery).nextStartedActivity
        assertEquals(file("c.m4a"), intent.getStringExtra("File_Path"))
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun voiceTapPlaysWithPauseAndSteps() {
        // The voice file is registered as 300,000 ms long, so the maximum reads 05:00 and the seek
        // bar runs from 0 to 300 seconds; after 3.5 s it shows 3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("c.m4a")), ShadowMediaPlayer.MediaInfo(300_000, 0))
        open()
        val player = player()
        val time = player.findViewById<TextView>(R.id.play_time)
        val bar = player.findViewById<SeekBar>(R.id.play_seekbar)
        fun click(id: Int) = player.findViewById<View>(id).performClick().also { idle() }
        assertEquals("05:00", player.findViewById<TextView>(R.id.max_time).text)
        assertEquals(300, bar.max)
        idle(Duration.ofMillis(3500))
        assertEquals(3, bar.progress)
        assertEquals("00:03", time.text)

        click(R.id.play_view)
        assertFalse(player.mediaPlayer!!.isPlaying)
        val icon = player.findViewById<ImageView>(R.id.play_view).drawable
        assertEquals(R.drawable.voice_pause, shadowOf(icon).createdFromResId)
        // The step is 5% of 300 s.
        click(R.id.play_fast)
        assertEquals("00:18", time.text)
        assertEquals(18_000, player.mediaPlayer!!.currentPosition)
        repeat(2) { click(R.id.play_slow) }
        assertEquals("00:00", time.text)
        assertEquals(0, player.mediaPlayer!!.currentPosition)

        click(R.id.play_view)
        assertTrue(player.mediaPlayer!!.isPlaying)
        // Once resumed, playing for 301 s leaves the bar and clock at the end, 300 and 05:00.
        idle(Duration.ofSeconds(301))
        assertEquals(300, bar.progress)
        assertEquals("05:00", time.text)
    }

    @Test
    fun voiceThatCannotPlayShowsPlayError() {
        // No media info is registered for c.m4a here, so the shadow player cannot play it and the
        // player shows its error toast.
        open()
        player()
        assertEquals("play error", ShadowToast.getTextOfLatestToast())
    }
}
