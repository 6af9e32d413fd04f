/*
 * Stores the position in the shared duration list directly. InfoSelectUtil.getSelectedDuration
 * turns that stored index into the video's seconds, and index 0 means no limit.
 */
package com.sh.camera.settings

import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil
import com.silence.hidden.camera.R

/** The duration after which a video recording stops by itself. */
class VideoSettingsFragment : SelectSettingsFragment() {
    override val titleRes = R.string.settings_video_duration
    override fun getOptions() = InfoSelectUtil.getDurationOptions()
    override fun getSelectedIndex() = UIConfigManager.getDurationIndex()
    override fun setSelectedIndex(index: Int) = UIConfigManager.setDurationIndex(index)
}
