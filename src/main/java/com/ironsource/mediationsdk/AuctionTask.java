package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronLog;

import java.util.Date;
import java.util.Timer;

/**
 * Runs one auction cycle for its manager: moves pending items into the waterfall store, then
 * either defers by the remaining throttle time or starts the request.
 */
final class AuctionTask implements Runnable {

    final AuctionManager auctionManager;

    AuctionTask(AuctionManager auctionManager) {
        this.auctionManager = auctionManager;
    }

    @Override
    public final void run() {

        // 1. Hand the pending items over to the waterfall store
        // Pending items are moved before the throttle check, so they reach the store even when the
        // auction is deferred.
        if (!auctionManager.pendingItems.isEmpty()) {
            auctionManager.waterfallStore.addAll(auctionManager.pendingItems);
            auctionManager.pendingItems.clear();
        }

        // 2. Implement the throttle logic.
        // If we are expected to wait before auction, schedule a task after the remaining waiting time, and break

        boolean shouldStartAuction = true;
        // Example: a wait time of 5000 ms with the last auction 2000 ms ago leaves 3000 ms; zero
        // or less means the auction starts now.
        long remainingWaitingTime = auctionManager.config.getAuctionWaitTime() - (new Date().getTime() - auctionManager.lastAuctionTime);

        if (remainingWaitingTime > 0) {
            IronLog.INTERNAL.verbose("waiting before auction - timeToWaitBeforeAuction = " + remainingWaitingTime);
            shouldStartAuction = false;
            // we're setting a new timer for the auction; its thread is a daemon, so it keeps no process alive
            new Timer(true).schedule(new AuctionRetryTask(auctionManager), remainingWaitingTime);
        }
        if (shouldStartAuction) {

            this.auctionManager.logEvent(3500);

            // 3. Ready to start next auction
            AuctionClient.requestAuction(this.auctionManager.buildRequestUrl(),
                    this.auctionManager.auctionRequestData,
                    new AuctionResponseHandler(this));
        }
    }
}
