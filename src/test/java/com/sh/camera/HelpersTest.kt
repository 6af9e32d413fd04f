/*
 * Checks, under Robolectric, how the output folder is chosen, how milliseconds are formatted and
 * how a stored duration index becomes seconds.
 */
package com.sh.camera

import com.sh.camera.core.CameraUtils
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.Commons
import com.sh.camera.utils.InfoSelectUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun outputFolderIsChosenElseResolvedOnceAndKept() {
        // With no path stored yet, the lookup that does not create the folder gives null.
        assertNull(CameraUtils.getOutputDirDontCreate(app))
        val resolved = CameraUtils.getOutputDirectory(app)
        assertEquals(resolved.path, UIConfigManager.getSavedDirPath())
        // Overwriting the saved path shows that the getter keeps returning it rather than
        // resolving again.
        UIConfigManager.setSavedDirPath("/tmp/kept")
        assertEquals(File("/tmp/kept"), CameraUtils.getOutputDirectory(app))

        // A chosen path wins over the saved one without replacing it.
        UIConfigManager.setDirPath("/tmp/chosen")
        assertEquals(File("/tmp/chosen"), CameraUtils.getOutputDirectory(app))
        assertEquals("/tmp/kept", UIConfigManager.getSavedDirPath())
    }

    @Test
    fun formatTimeShowsMinutesAndHoursPastAnHour() {
        // 999 ms rounds down to 0 seconds. 3601000 ms, one hour and one second, crosses into the
        // hours format.
        assertEquals("00:00", Commons.formatTime(999))
        assertEquals("01:01", Commons.formatTime(61500))
        assertEquals("59:59", Commons.formatTime(3599000))
        assertEquals("01:00:01", Commons.formatTime(3601000))
    }

    @Test
    fun durationIndexGivesSeconds() {
        assertEquals(0, InfoSelectUtil.getSelectedDuration())
        // Index 2 is the third duration, 60 seconds. The explicit argument 1 reads 30 without
        // changing the stored index.
        UIConfigManager.setDurationIndex(2)
        assertEquals(60, InfoSelectUtil.getSelectedDuration())
        assertEquals(30, InfoSelectUtil.getSelectedDuration(1))
        assertEquals(InfoSelectUtil.getDurationOptions().size, 6)
    }
}
