// Stands in for AppLovin MAX's MaxAdViewAdListener: what happens to a banner view's ad.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
