// Stands in for the AppLovin SDK's entry point: there is no ad service here, so initialisation
// completes at once.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AppLovinSdk {
    // Ad units whose loads fail; only tests add to it.
    public static final Set<String> failingAdUnits = new HashSet<>();

    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        listener.onSdkInitialized();
    }
}
