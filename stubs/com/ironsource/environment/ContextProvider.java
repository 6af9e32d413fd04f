// Stands in for the ironSource SDK's ContextProvider, which holds the context the SDK was started
// with. Nothing starts the SDK with one here, so there is none to give.
package com.ironsource.environment;

import android.content.Context;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();

    public static ContextProvider getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return null;
    }
}
