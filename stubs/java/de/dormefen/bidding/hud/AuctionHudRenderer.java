// Stand-in for the bidding core's auction HUD: whether it needs the screen, and its "next up" plate.
package de.dormefen.bidding.hud;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import org.jspecify.annotations.Nullable;

public final class AuctionHudRenderer {
    private AuctionHudRenderer() {}

    /** True while an auction runs (the host sets it on AuctionManager). */
    public static boolean auctionNeedsHud(long now) {
        return AuctionManager.get().state() == AuctionState.RUNNING;
    }

    /** {x, y, w, h} of the "next up" plate; null: not shown (the stand-in plans no auctions). */
    public static int @Nullable [] nextUpRect() {
        return null;
    }
}
