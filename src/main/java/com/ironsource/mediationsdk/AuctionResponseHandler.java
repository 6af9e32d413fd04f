package com.ironsource.mediationsdk;

import android.content.Context;

import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.List;
import java.util.Map;

/**
 * Receives the auction result for one AuctionTask and routes it through that task's manager.
 */
final class AuctionResponseHandler implements AuctionClient.AuctionListener {
    private AuctionTask task;

    @Override
    public final void onAuctionComplete(Map<String, Object> auctionResponse, List<String> errors, StringBuilder demandSourceDebugInfo) {
        IronLog.INTERNAL.verbose("auction waterfallString = " + demandSourceDebugInfo);
        // This path is taken only when there are no candidates and no errors; any error or
        // candidate goes to the auction handler instead.
        if (auctionResponse.size() == 0 && errors.size() == 0) {
            // No candidates were returned, no errors were recorded.
            this.task.auctionManager.logEvent(3501, new Object[][]{
                    {"errorCode", 1005},
                    {"duration", 0}}, this.task.auctionManager.auctionId);
            // An empty waterfall is never ready: report it and go back to READY_TO_LOAD
            ErrorReporter.getInstance().reportError(this.task.auctionManager.adUnit, new IronSourceError(1005, "No candidates available for auctioning"));
            this.task.auctionManager.logEvent(3111, new Object[][]{{"errorCode", 1005}}, this.task.auctionManager.auctionId);
            this.task.auctionManager.setState(AuctionManager.State.READY_TO_LOAD);
        } else {
            this.task.auctionManager.logEvent(3510, new Object[][]{
                    {"ext1", demandSourceDebugInfo.toString()}}, this.task.auctionManager.auctionId);

            if (this.task.auctionManager.auctionHandler != null) {
                Context context = ContextProvider.getInstance().getApplicationContext();
                // The manager's waterfall key is set on the handler before handle runs, so the
                // call sees the current key.
                this.task.auctionManager.auctionHandler.waterfallKey = this.task.auctionManager.waterfallKey;
                this.task.auctionManager.auctionHandler.handle(context, auctionResponse, errors, this.task.auctionManager.waterfallStore, this.task.auctionManager.auctionId);
            } else {
                // Without an auction handler the response is only logged, and the manager's state
                // is left unchanged.
                IronLog.INTERNAL.error("mAuctionHandler is null");
            }
        }
    }

    AuctionResponseHandler(AuctionTask task) {
        this.task = task;
    }
}
