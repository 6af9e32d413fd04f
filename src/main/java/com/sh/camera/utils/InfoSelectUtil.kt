package com.sh.camera.utils

import com.sh.camera.MyApplication
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

object InfoSelectUtil {
    /** Auto-stop durations in seconds; index 0 is no limit. */
    private val durations = intArrayOf(0, 30, 60, 300, 600, 1800)

    /** Position 0 is camera face 1 (back), position 1 camera face 2 (front). */
    fun getCameraFaceList(): List<String> {
        val app = MyApplication.getInstance()
        return listOf(app.getString(R.string.camera_face_01), app.getString(R.string.camera_face_02))
    }

    fun getDurationOptions(): List<String> = durations.map {
        when {
            it == 0 -> MyApplication.getInstance().getString(R.string.no_limit)
            it < 60 -> "$it s"
            else -> "${it / 60} min"
        }
    }

    /** Seconds of a duration index, the stored video one by default; 0 means no limit. */
    fun getSelectedDuration(index: Int = UIConfigManager.getDurationIndex()): Int =
        durations.getOrElse(index) { 0 }
}
