// Stands in for the ironSource SDK's IronLog: writes each message, with its log and level, to
// standard output.
package com.ironsource.mediationsdk.logger;

public enum IronLog {
    INTERNAL;

    public void verbose(String message) {
        System.out.println(name() + " verbose: " + message);
    }

    public void error(String message) {
        System.out.println(name() + " error: " + message);
    }
}
