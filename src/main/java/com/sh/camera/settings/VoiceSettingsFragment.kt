/*
 * Shares the video page's duration options but reads and writes a separate voice index. The two
 * limits are therefore set independently, and index 0 means no limit.
 */
package com.sh.camera.settings

import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil
import com.silence.hidden.camera.R

/** The duration after which a voice recording stops by itself. */
class VoiceSettingsFragment : SelectSettingsFragment() {
    override val titleRes = R.string.settings_voice_duration
    override fun getOptions() = InfoSelectUtil.getDurationOptions()
    override fun getSelectedIndex() = UIConfigManager.getVoiceDurationIndex()
    override fun setSelectedIndex(index: Int) = UIConfigManager.setVoiceDurationIndex(index)
}
