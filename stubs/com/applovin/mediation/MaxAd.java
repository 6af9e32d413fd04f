// Stands in for AppLovin MAX's MaxAd: the ad that a listener call is about.
package com.applovin.mediation;

public interface MaxAd {
}
