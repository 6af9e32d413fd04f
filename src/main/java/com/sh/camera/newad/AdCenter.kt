package com.sh.camera.newad

import com.sh.camera.utils.Commons
import java.util.LinkedList
import java.util.Queue

abstract class AdCenter {

    val config = AdConfig

    // Ad types still to try, in order; a failed load moves on to the next one.
    val queue: Queue<Int> = LinkedList()

    abstract fun queueAdType()
}

object AdConfig {
    val adTypeAdmob = 1
    val adTypeFacebook = 2
    val adTypeMopub = 3
    val adTypeIronSource = 4

    val isEnabled: Boolean
        get() = !Commons.isPro()

    // Set by MyApplication once the ad SDK reports that it is initialised.
    var isReady = false
}
