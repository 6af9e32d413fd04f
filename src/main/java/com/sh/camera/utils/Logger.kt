package com.sh.camera.utils

import android.util.Log

/**
 * Writes the app's log lines to android.util.Log.
 */
object Logger {
    val logger: Logger
        get() = this

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
