/*
 * Loads an AppLovin MAX view ad and puts it into a FrameLayout once it arrives. load stores the
 * container and queues one ad type. After the given delay, loadByOrder waits for the ad config,
 * takes the next queued type and builds a MaxAdView only for the MAX type. On load, the view
 * replaces the container's children, sized by adLayoutParams, which subclasses override. On
 * failure, the next queued type is tried. The optional loadResult hears true on success and false
 * once the queue yields no MAX type.
 */
package com.sh.camera.newad

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView

open class NativeAdCenter : AdCenter() {

    /**
     * setContainer can set this ahead of time, but load overwrites it with its own argument.
     */
    private var container: FrameLayout? = null
    private var loadResult: ((Boolean) -> Unit)? = null
    var adView: MaxAdView? = null
        private set
    val tag = "NativeAdCenter"

    fun setContainer(container: FrameLayout) {
        this.container = container
    }

    // Called with true once an ad is in the container, false once every queued ad type failed.
    fun setLoadResult(loadResult: (Boolean) -> Unit) {
        this.loadResult = loadResult
    }

    /**
     * delay is in milliseconds. Handler() binds to the calling thread's looper, and even a delay
     * of 0 runs loadByOrder on a later looper pass, not inside this call.
     */
    fun load(activity: Activity, container: FrameLayout, unitId: String, delay: Long) {
        if (!config.isEnabled) return

        this.container = container
        queueAdType()
        Handler().postDelayed({ loadByOrder(activity, unitId) }, delay)
    }

    private fun loadByOrder(activity: Activity, unitId: String) {
        if (!config.isReady) {
            // Retry every 100 ms until the ad SDK is ready
            Handler().postDelayed({ loadByOrder(activity, unitId) }, 100)
            return
        }
        // An empty queue or a non-MAX type ends the attempts and reports false.
        if (queue.poll() != config.adTypeMopub) {
            loadResult?.invoke(false)
            return
        }
        adView = MaxAdView(unitId, activity)
        adView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd?) {}
            override fun onAdCollapsed(ad: MaxAd?) {}
            override fun onAdLoaded(ad: MaxAd?) {
                // Clearing first keeps a repeated load from stacking ad views in the same
                // container.
                container?.removeAllViews()
                // The params are applied at load time, so the subclass's adLayoutParams decides
                // the size.
                adView?.layoutParams = adLayoutParams(activity)
                container?.addView(adView)
                container?.visibility = View.VISIBLE
                Log.d(tag, "onAdLoaded:")
                loadResult?.invoke(true)
            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {}
            override fun onAdDisplayed(ad: MaxAd?) {}
            override fun onAdHidden(ad: MaxAd?) {}
            override fun onAdClicked(ad: MaxAd?) {}
            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                Log.d(tag, "onAdLoadFailed:")
                loadByOrder(activity, unitId)
            }
        })
        adView!!.loadAd()
    }

    /**
     * By default the ad takes the full width and the height of its content.
     */
    protected open fun adLayoutParams(activity: Activity) = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )

    override fun queueAdType() {
        queue.offer(config.adTypeMopub)
    }
}
