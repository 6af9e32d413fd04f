/*
 * Asks the launcher to pin two shortcuts, one opening CameraActivity and one opening
 * WidgetGuideActivity. Each has a fixed id, the launcher icon and an ACTION_VIEW intent. Both go
 * through pin, which checks the Android version and launcher support before building the
 * ShortcutInfo.
 */
package com.sh.camera.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import com.sh.camera.activity.CameraActivity
import com.sh.camera.activity.WidgetGuideActivity
import com.silence.hidden.camera.R

/**
 * Pins launcher shortcuts; each throws IllegalStateException when the launcher refuses.
 */
object ShortcutUtils {
    fun createDesktopShortcut(activity: Activity) {
        pin(activity, "desktop_camera", activity.getString(R.string.app_name), CameraActivity::class.java)
    }

    fun createWidgetShortcut(activity: Activity) {
        pin(activity, "widget_camera", activity.getString(R.string.widget_camera), WidgetGuideActivity::class.java)
    }

    private fun pin(activity: Activity, id: String, label: String, target: Class<*>) {
        val manager = activity.getSystemService(ShortcutManager::class.java)
        // Below Android O pinning is unavailable, and short-circuit evaluation keeps
        // isRequestPinShortcutSupported from being called there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null || !manager.isRequestPinShortcutSupported) {
            throw IllegalStateException("The launcher does not pin shortcuts")
        }
        val info = ShortcutInfo.Builder(activity, id)
            .setShortLabel(label)
            .setIcon(Icon.createWithResource(activity, R.drawable.ic_launcher))
            .setIntent(Intent(activity, target).setAction(Intent.ACTION_VIEW))
            .build()
        // A true result only means the request was sent; the user can still decline it in the
        // launcher's dialog.
        if (!manager.requestPinShortcut(info, null)) {
            throw IllegalStateException("The launcher refused the shortcut $id")
        }
    }
}
