// Stands in for the ironSource SDK's AuctionRetryTask: when its timer fires, it runs the auction
// cycle again for its manager.
package com.ironsource.mediationsdk;

import java.util.TimerTask;

class AuctionRetryTask extends TimerTask {
    private final AuctionManager auctionManager;

    AuctionRetryTask(AuctionManager auctionManager) {
        this.auctionManager = auctionManager;
    }

    @Override
    public void run() {
        new AuctionTask(auctionManager).run();
    }
}
