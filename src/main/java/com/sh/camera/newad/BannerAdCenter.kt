/*
 * Shows an AppLovin MAX banner inside a caller-supplied FrameLayout, picking the ad source from a
 * queue of ad types inherited from AdCenter. init stores the activity and container, queues the
 * mopub type and calls loadByOrder, which polls the queue and, for that type, waits through
 * loadAdDelayed until config reports ready before it creates the MaxAdView. The listener then
 * moves the loaded view into the container and starts auto-refresh. A load failure calls
 * loadByOrder again for the next queued type. init must run first, since the listener reads
 * activity and container.
 */
package com.sh.camera.newad

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

open class BannerAdCenter : AdCenter() {

    var container : FrameLayout? = null
        private set
    var activity: Activity? = null
        private set
    var adView : MaxAdView? = null
        private set
    val tag = "BannerAdCenter"

    private var mopubId : String = ""

    /**
     * Returns before storing anything when config is disabled, so activity and container stay null
     * and no ad loads.
     */
    fun init(activity: Activity, container: FrameLayout, admobId: String, mopubId: String) {
        if (!config.isEnabled) return

        this.activity = activity
        this.container = container
        this.mopubId = mopubId

        queueAdType()
        loadByOrder(activity)
    }

    fun loadAdDelayed(context: Activity, mopubId: String) {
        if (config.isReady) {
            loadMopubAd(context, mopubId)
        } else {
            // Retry every 100 ms until the ad SDK is ready
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    loadAdDelayed(context, mopubId)
                }
            }, 100)

        }
    }

    private val adListener: MaxAdViewAdListener = object : MaxAdViewAdListener {
        override fun onAdExpanded(ad: MaxAd?) {}
        override fun onAdCollapsed(ad: MaxAd?) {}
        override fun onAdLoaded(ad: MaxAd?) {
            // Detaches the view from any earlier parent first, because addView below throws if the
            // view already has one.
            if (adView?.parent != null) {
                (adView?.parent as ViewGroup).removeView(adView)
            }

            container?.removeAllViews()

            // Height is 90 dp on tablets and 50 dp otherwise, converted to pixels for the layout
            // params.
            val isTablet: Boolean = AppLovinSdkUtils.isTablet(activity)
            val heightPx = AppLovinSdkUtils.dpToPx(
                activity,
                if (isTablet) 90 else 50
            )


            adView?.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx
            )

            container?.addView(adView)

            container?.visibility = View.VISIBLE
            adView?.startAutoRefresh()

            Log.d(tag, "onAdLoaded:")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {}
        override fun onAdDisplayed(ad: MaxAd?) {
            Log.d(tag, "onAdDisplayed:")
        }

        override fun onAdHidden(ad: MaxAd?) {}
        override fun onAdClicked(ad: MaxAd?) {
            Log.d(tag, "onAdClicked:")
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            // Needs init to have set activity; whatever type is polled next decides what, if
            // anything, loads.
            loadByOrder(activity!!)
            Log.d(tag, "onAdLoadFailed:")
        }
    }

    override fun queueAdType() {
        queue.offer(config.adTypeMopub)
    }

    fun loadByOrder(context: Activity) {
        // A polled value that matches none of the branches loads nothing, and only the mopub
        // branch starts a load.
        when(queue.poll()) {
            config.adTypeAdmob -> {
                Log.d(tag, "loadByOrder Ad_Type_Admob")
            }
            config.adTypeFacebook -> {
                Log.d(tag, "loadByOrder Ad_Type_Facebook")
            }
            config.adTypeMopub -> {
                Log.d(tag, "loadByOrder Ad_Type_Mopub")
                loadAdDelayed(context, mopubId)

            }
            config.adTypeIronSource -> {
                Log.d(tag, "loadByOrder Ad_Type_IRONSOURCE")
            }
        }
    }

    fun loadMopubAd(activity: Activity, mopubId: String) {
        // Each call replaces adView with a new MaxAdView for the given unit id.
        adView = MaxAdView( mopubId, activity)
        adView!!.setListener(adListener)
        adView!!.loadAd()
    }

    interface BannerAdInterface {

    }
}
