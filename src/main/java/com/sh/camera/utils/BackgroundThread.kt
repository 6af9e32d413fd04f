package com.sh.camera.utils

import java.util.concurrent.Executors

/**
 * One background thread for directory listings and other slow work, run in submission order.
 */
object BackgroundThread {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "BackgroundThread") }

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    fun post(runnable: Runnable) {
        executor.execute(runnable)
    }
}
