// Stand-in for the bidding core's AuctionRestore: an auction restore still waiting, or null.
package de.dormefen.bidding.auction;

import org.jspecify.annotations.Nullable;

public final class AuctionRestore {
    private static volatile @Nullable Object pending;

    private AuctionRestore() {}

    public static @Nullable Object pending() {
        return pending;
    }

    /** Host: simulates a restore waiting after a crash or rejoin (null clears it). */
    public static void setPending(@Nullable Object restore) {
        pending = restore;
    }
}
