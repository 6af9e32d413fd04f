/*
 * Runs AuctionTask against an AuctionManager built with two pending items and a chosen state. The
 * tests check where the items, events and state end up. The manager's callback adds to ready,
 * which the first test expects to stay empty.
 */
package com.ironsource.mediationsdk

import com.ironsource.mediationsdk.AuctionManager.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AuctionTaskTest {
    private val ready = mutableListOf<AuctionManager>()

    /**
     * waitTime goes into the manager's Config; the tests use 0 and 300.
     */
    private fun manager(state: State, waitTime: Long = 0) =
        AuctionManager("Interstitial", AuctionManager.Config(waitTime)) { ready.add(it) }.apply {
            pendingItems.addAll(listOf("a", "b"))
            setState(state)
        }

    @Test
    fun emptyAnswerReportsError1005AndGoesBackToReadyToLoad() {
        val inAuction = manager(State.AUCTION)
        AuctionTask(inAuction).run()
        assertEquals(listOf("a", "b"), inAuction.waterfallStore)
        assertTrue(inAuction.pendingItems.isEmpty())
        assertEquals(listOf("3500 auctionId=0", "3501 auctionId=0 errorCode=1005 duration=0",
            "3111 auctionId=0 errorCode=1005"), inAuction.events)
        assertEquals(State.READY_TO_LOAD, inAuction.state)
        assertTrue(ready.isEmpty())
    }

    @Test
    fun withinTheWaitTimeOnlyTheItemsMoveAndTheAuctionRunsAfterTheWait() {
        val manager = manager(State.AUCTION, 300)
        // A last auction time of now puts the run inside the 300 wait, so only the items move at
        // once and no event is logged yet.
        manager.lastAuctionTime = Date().time
        AuctionTask(manager).run()
        assertEquals(listOf("a", "b"), manager.waterfallStore)
        assertTrue(manager.events.isEmpty())

        // Polls for up to 5 seconds, in 20 ms steps, for the delayed auction to bring the state
        // back.
        val end = System.currentTimeMillis() + 5000
        while (manager.state != State.READY_TO_LOAD && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("3500 auctionId=0", manager.events.first())
        assertEquals(State.READY_TO_LOAD, manager.state)
    }
}
