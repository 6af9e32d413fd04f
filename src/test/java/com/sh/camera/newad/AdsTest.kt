/*
 * Checks the home screen's ads: which ad view each frame holds and whether the full-screen ad is
 * loaded. Ad unit names added to AppLovinSdk.failingAdUnits make their loads fail; as the set is
 * reached through the class, it is cleared after each test so failures do not carry over.
 */
package com.sh.camera.newad

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.sh.camera.activity.MainActivity
import com.sh.camera.fragments.MainFragment
import com.silence.hidden.camera.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @After
    fun loadsWork() = AppLovinSdk.failingAdUnits.clear()

    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Each ad frame holds its ad view as its first child.
     */
    private fun MainActivity.frame(id: Int) = findViewById<FrameLayout>(id).getChildAt(0)

    @Test
    fun homeScreenFillsItsAdFramesAndReloadsTheFullScreenAdAfterAnEntry() {
        val activity = home()
        val fragment = activity.fragmentManager.findFragmentById(R.id.container) as MainFragment
        assertTrue(activity.frame(R.id.banner_container_main) is MaxAdView)
        assertTrue(activity.frame(R.id.native_ad_frame) is MaxAdView)
        assertTrue(fragment.fullScreenCenter.isLoaded())

        // With the interstitial unit failing, the reload after the gallery entry cannot succeed,
        // so 30 ms later the full-screen ad is no longer loaded.
        AppLovinSdk.failingAdUnits.add("YOUR_INTERSTITIAL_AD_UNIT_ID")
        activity.findViewById<View>(R.id.gallery_open).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        assertFalse(fragment.fullScreenCenter.isLoaded())
    }

    @Test
    fun failedNativeAdsGiveWayToTheBanners() {
        // Both native units fail, so the frames hold the banner views, sized 50 dp and 250 dp; at
        // a density of 2.0 those heights are 100 and 500 pixels.
        AppLovinSdk.failingAdUnits.addAll(listOf("YOUR_MIN_NATIVE_AD_UNIT_ID", "YOUR_NATIVE_AD_UNIT_ID"))
        val activity = home()
        val fragment = activity.fragmentManager.findFragmentById(R.id.container) as MainFragment
        val density = activity.resources.displayMetrics.density
        val banner = activity.frame(R.id.banner_container_main)
        assertEquals(fragment.bannerAdCenter.adView, banner)
        assertEquals(Math.round(50 * density), banner.layoutParams.height)
        val bigBanner = activity.frame(R.id.native_ad_frame)
        assertEquals(fragment.bigBannerCenter.adView, bigBanner)
        assertEquals(Math.round(250 * density), bigBanner.layoutParams.height)
    }
}
