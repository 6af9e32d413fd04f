/*
 * Shows a 300 by 250 dp banner through the NativeAdCenter load path. The load starts at once, and
 * the only change is the layout the loaded view gets.
 */
package com.sh.camera.newad

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinSdkUtils

class BigBannerAdCenter : NativeAdCenter() {

    fun load(activity: Activity, container: FrameLayout, admobId: String, unitId: String) {
        load(activity, container, unitId, 0L)
    }

    // A 300 x 250 dp rectangle, centred in the frame.
    override fun adLayoutParams(activity: Activity) = FrameLayout.LayoutParams(
        AppLovinSdkUtils.dpToPx(activity, 300),
        AppLovinSdkUtils.dpToPx(activity, 250),
        Gravity.CENTER_HORIZONTAL
    )
}
