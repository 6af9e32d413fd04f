/*
 * Stores the option index plus one as the photo count. Picking the third option, "3", stores 3,
 * and a stored count of 1 selects index 0.
 */
package com.sh.camera.settings

import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

/** How many photos one tap takes, 1 to 10. */
class PhotoSettingsFragment : SelectSettingsFragment() {
    override val titleRes = R.string.settings_photo_count
    override fun getOptions() = (1..10).map { it.toString() }
    override fun getSelectedIndex() = UIConfigManager.getMaxRecordCount() - 1
    override fun setSelectedIndex(index: Int) = UIConfigManager.setMaxRecordCount(index + 1)
}
