package com.sh.camera

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: starts the manifest's launcher activity as the device would, prints the texts
 * that the screen shows, and taps the texts given in -Dtap (comma-separated), following each
 * screen that a tap opens (a tap goes to the text's nearest clickable parent).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity = open(intent!!)
        for (tap in System.getProperty("tap", "").split(",").filter { it.isNotBlank() }) {
            println("> tap \"$tap\"")
            while (shadowOf(activity).nextStartedActivity != null) continue
            var view: View = texts(activity.window.decorView).first { it.text.toString() == tap }
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            intent = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null } ?: continue
            activity = open(intent)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("[${type.simpleName}]")
        texts(activity.window.decorView).forEach { println("  ${it.text}") }
        return activity
    }

    private fun texts(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
