// Stands in for the ironSource SDK's ErrorReporter: there is no server to report to here, so a
// reported error goes to the log.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.mediationsdk.logger.IronSourceError;

class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    static ErrorReporter getInstance() {
        return instance;
    }

    void reportError(String adUnit, IronSourceError error) {
        IronLog.INTERNAL.error("reported for " + adUnit + ": " + error);
    }
}
