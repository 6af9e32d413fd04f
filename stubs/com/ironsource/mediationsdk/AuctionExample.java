// Does the ironSource SDK's part around the first commit's AuctionTask and AuctionResponseHandler:
// a manager with pending items runs one auction cycle, then a second one within the wait time,
// whose retry runs once the wait is over.
package com.ironsource.mediationsdk;

import java.util.Arrays;
import java.util.Date;

public class AuctionExample {
    private static final long WAIT_TIME = 1000;

    public static void main(String[] args) throws InterruptedException {
        AuctionManager manager = new AuctionManager("Interstitial", new AuctionManager.Config(WAIT_TIME),
                m -> System.out.println("callback: onAuctionReady"));
        manager.pendingItems.addAll(Arrays.asList("instance-1", "instance-2"));
        manager.setState(AuctionManager.State.AUCTION);

        System.out.println("== run 1: no auction before, state " + manager.state);
        new AuctionTask(manager).run();
        print(manager);

        // The SDK notes the auction's time; the next cycle starts right away, within the wait time.
        manager.lastAuctionTime = new Date().getTime();
        manager.auctionId++;
        manager.pendingItems.add("instance-3");
        System.out.println("== run 2: last auction just now, wait time " + WAIT_TIME + " ms, state " + manager.state);
        new AuctionTask(manager).run();
        print(manager);

        Thread.sleep(WAIT_TIME + 500);
        System.out.println("== after the wait time: the retry has run");
        print(manager);
    }

    private static void print(AuctionManager manager) {
        System.out.println("store: " + manager.waterfallStore + ", pending: " + manager.pendingItems);
        System.out.println("events: " + manager.events);
        System.out.println("state: " + manager.state);
    }
}
