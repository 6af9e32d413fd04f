package com.sh.camera.utils

object Contants {
    /** Build variant; variant 1 has no widget shortcut. */
    const val appVariant = 0

    /** Package id of the pro app. */
    const val PRO_PACKAGE = "com.silence.hidden.camera.pro"
}
