/*
 * Loads an AppLovin MAX interstitial and tracks whether it is on screen. It loads only once the ad
 * config reports that it is enabled and ready. load queues one ad type, then loadByOrder polls the
 * queue, and only the MAX type leads to a load. A failed load polls again, so it moves on to the
 * next queued entry. The listener's display and hide callbacks set showing, which isShowing
 * reports, while isLoaded asks the built ad itself.
 */
package com.sh.camera.newad

import android.app.Activity
import android.os.Handler
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

class FullScreenAd : AdCenter() {

    private var interstitialAd: MaxInterstitialAd? = null
    private var showing = false
    val tag = "FullScreenAd"

    fun load(activity: Activity, unitId: String) {
        // When disabled, nothing is queued and no ad is built by this call.
        if (!config.isEnabled) return

        queueAdType()
        loadByOrder(activity, unitId)
    }

    private fun loadByOrder(activity: Activity, unitId: String) {
        if (!config.isReady) {
            // Retry every 100 ms until the ad SDK is ready
            Handler().postDelayed({ loadByOrder(activity, unitId) }, 100)
            return
        }
        // Once the queued ad types are used up, no further load is tried.
        if (queue.poll() != config.adTypeMopub) return

        // Each successful poll builds a new ad and replaces the reference, so isLoaded reflects
        // only the latest ad.
        interstitialAd = MaxInterstitialAd(unitId, activity)
        interstitialAd!!.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd?) {
                Log.d(tag, "onAdLoaded:")
            }

            override fun onAdDisplayed(ad: MaxAd?) {
                showing = true
            }

            override fun onAdHidden(ad: MaxAd?) {
                showing = false
            }

            override fun onAdClicked(ad: MaxAd?) {}
            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {}
            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                Log.d(tag, "onAdLoadFailed:")
                // Nothing is queued again here, so a failure after the last queued entry ends the
                // loading.
                loadByOrder(activity, unitId)
            }
        })
        interstitialAd!!.loadAd()
    }

    /**
     * False while no ad has been built, or while the built ad has not finished loading.
     */
    fun isLoaded(): Boolean = interstitialAd?.isReady == true

    fun isShowing(): Boolean = showing

    override fun queueAdType() {
        queue.offer(config.adTypeMopub)
    }
}
