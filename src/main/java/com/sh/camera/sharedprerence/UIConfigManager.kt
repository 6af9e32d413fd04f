package com.sh.camera.sharedprerence

import android.content.Context
import android.content.SharedPreferences
import com.sh.camera.MyApplication

/**
 * The app's settings, kept in one SharedPreferences file of MyApplication.
 */
object UIConfigManager {
    private val prefs: SharedPreferences
        get() = MyApplication.getInstance().getSharedPreferences("ui_config", Context.MODE_PRIVATE)

    private fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun isTermsAccepted() = prefs.getBoolean("terms_accepted", false)
    fun setTermsAccepted(accepted: Boolean) = put("terms_accepted", accepted)

    /** The output folder resolved once by CameraUtils and kept. */
    fun getSavedDirPath(): String? = prefs.getString("saved_dir_path", null)
    fun setSavedDirPath(path: String) = put("saved_dir_path", path)

    /** The output folder chosen in the settings; it takes priority over the saved one. */
    fun getDirPath(): String? = prefs.getString("dir_path", null)
    fun setDirPath(path: String) = put("dir_path", path)

    /** 1 is the back camera (camera_face_01), 2 the front one. */
    fun getCameraFace() = prefs.getInt("camera_face", 1)
    fun setCameraFace(face: Int) = put("camera_face", face)

    fun isNotificationOn() = prefs.getBoolean("notification_on", true)
    fun setNotificationOn(on: Boolean) = put("notification_on", on)

    fun isVibrateOn() = prefs.getBoolean("vibrate_on", true)
    fun setVibrateOn(on: Boolean) = put("vibrate_on", on)

    fun isHideFiles() = prefs.getBoolean("hide_files", false)
    fun setHideFiles(hide: Boolean) = put("hide_files", hide)

    /** Photos taken per tap. */
    fun getMaxRecordCount() = prefs.getInt("max_record_count", 1)
    fun setMaxRecordCount(count: Int) = put("max_record_count", count)

    /** Index into InfoSelectUtil.getDurationOptions() for videos; 0 is no limit. */
    fun getDurationIndex() = prefs.getInt("duration_index", 0)
    fun setDurationIndex(index: Int) = put("duration_index", index)

    /** Index into InfoSelectUtil.getDurationOptions() for voice recordings; 0 is no limit. */
    fun getVoiceDurationIndex() = prefs.getInt("voice_duration_index", 0)
    fun setVoiceDurationIndex(index: Int) = put("voice_duration_index", index)

    fun isRated() = prefs.getBoolean("rated", false)
    fun setRated(rated: Boolean) = put("rated", rated)

    fun setRateDialogShown(shown: Boolean) = put("rate_dialog_shown", shown)

    fun getProDialogCount() = prefs.getInt("pro_dialog_count", 0)
    fun setProDialogCount(count: Int) = put("pro_dialog_count", count)

    fun isDesktopShortcutCreated() = prefs.getBoolean("desktop_shortcut_created", false)
    fun setDesktopShortcutCreated(created: Boolean) = put("desktop_shortcut_created", created)

    fun isWidgetShortcutCreated() = prefs.getBoolean("widget_shortcut_created", false)
    fun setWidgetShortcutCreated(created: Boolean) = put("widget_shortcut_created", created)
}
