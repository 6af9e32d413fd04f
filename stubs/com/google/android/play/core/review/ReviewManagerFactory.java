// Stands in for Play Core's ReviewManagerFactory. No store is present here, so every flow fails.
package com.google.android.play.core.review;

import android.content.Context;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    private static final String NO_STORE = "No store app is present on this device";

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                // Returned already failed, so listeners run at once, unlike Play Core's
                // asynchronous tasks.
                return new Task<>(null, new IllegalStateException(NO_STORE));
            }

            @Override
            public Task<Void> launchReviewFlow(android.app.Activity activity, ReviewInfo reviewInfo) {
                return new Task<>(null, new IllegalStateException(NO_STORE));
            }
        };
    }
}
