// Stands in for the ironSource SDK's AuctionClient. There is no auction server here: every request
// is answered at once with an empty response, no errors and an empty debug text.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AuctionClient {

    interface AuctionListener {
        void onAuctionComplete(Map<String, Object> auctionResponse, List<String> errors, StringBuilder demandSourceDebugInfo);
    }

    static void requestAuction(String url, Map<String, Object> requestData, AuctionListener listener) {
        IronLog.INTERNAL.verbose("auction request to " + url + " with " + requestData);
        listener.onAuctionComplete(new HashMap<>(), new ArrayList<>(), new StringBuilder());
    }
}
