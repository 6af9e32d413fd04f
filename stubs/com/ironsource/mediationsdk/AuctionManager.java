// Stands in for the ironSource SDK's auction manager: the state and data that AuctionTask and
// AuctionResponseHandler work on. Logged events are kept in order in `events`.
package com.ironsource.mediationsdk;

import android.content.Context;

import com.ironsource.mediationsdk.logger.IronLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AuctionManager {

    enum State { READY_TO_LOAD, AUCTION, LOADED }

    interface Callback {
        void onAuctionReady(AuctionManager auctionManager);
    }

    static class Config {
        private final long auctionWaitTime;

        Config(long auctionWaitTime) {
            this.auctionWaitTime = auctionWaitTime;
        }

        // The least time, in ms, from one auction to the next.
        long getAuctionWaitTime() {
            return auctionWaitTime;
        }
    }

    // Builds the waterfall from an auction's answer.
    static class AuctionHandler {
        String waterfallKey;

        void handle(Context context, Map<String, Object> auctionResponse, List<String> errors, List<String> waterfall, int auctionId) {
            IronLog.INTERNAL.verbose("auction " + auctionId + " for waterfall " + waterfallKey + ": candidates "
                    + auctionResponse.keySet() + ", errors " + errors + ", waterfall " + waterfall);
        }
    }

    final String adUnit;
    final Config config;
    final Callback callback;
    final List<String> pendingItems = new ArrayList<>();
    final List<String> waterfallStore = new ArrayList<>();
    final Map<String, Object> auctionRequestData = new HashMap<>();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    AuctionHandler auctionHandler;
    String waterfallKey;
    volatile long lastAuctionTime;
    int auctionId;
    volatile State state = State.READY_TO_LOAD;

    AuctionManager(String adUnit, Config config, Callback callback) {
        this.adUnit = adUnit;
        this.config = config;
        this.callback = callback;
    }

    // Moves to `to` only when the state is `from`; tells whether it moved.
    synchronized boolean transitionState(State from, State to) {
        if (state != from) {
            return false;
        }
        state = to;
        return true;
    }

    synchronized void setState(State state) {
        this.state = state;
    }

    void logEvent(int eventId) {
        logEvent(eventId, new Object[0][], auctionId);
    }

    void logEvent(int eventId, Object[][] params, int auctionId) {
        StringBuilder event = new StringBuilder().append(eventId).append(" auctionId=").append(auctionId);
        for (Object[] param : params) {
            event.append(' ').append(param[0]).append('=').append(param[1]);
        }
        events.add(event.toString());
    }

    String buildRequestUrl() {
        return "https://auction.invalid/" + adUnit + "?auctionId=" + auctionId;
    }
}
