package com.sh.camera

import android.app.Application
import com.applovin.sdk.AppLovinSdk
import com.sh.camera.newad.AdConfig

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppLovinSdk.initializeSdk(this) { AdConfig.isReady = true }
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
