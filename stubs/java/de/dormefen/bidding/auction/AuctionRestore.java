// Stand-in for the bidding core's AuctionRestore: no auction restore is ever waiting here.
package de.dormefen.bidding.auction;

import org.jspecify.annotations.Nullable;

public final class AuctionRestore {
    private AuctionRestore() {}

    public static @Nullable Object pending() {
        return null;
    }
}
