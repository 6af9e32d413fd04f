// Stands in for AppLovin MAX's MaxError: why an ad failed.
package com.applovin.mediation;

public class MaxError {
}
