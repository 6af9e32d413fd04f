package com.sh.camera.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.sh.camera.MyApplication

object Commons {
    /** Formats milliseconds as mm:ss, with hours in front past 59:59 (61500 gives 01:01). */
    fun formatTime(ms: Int): String {
        val seconds = ms / 1000
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds % 60)
        } else {
            String.format("%02d:%02d", minutes, seconds % 60)
        }
    }

    /** Whether this build is the pro app, judged from its package id. */
    fun isPro(): Boolean = MyApplication.getInstance().packageName == Contants.PRO_PACKAGE

    /** Opens the pro app's store page. */
    fun openProVersion(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Contants.PRO_PACKAGE)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
