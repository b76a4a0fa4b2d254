// Stand-in for the bidding core's AuctionManager: holds the phase the host sets (IDLE by default).
package de.dormefen.bidding.auction;

public final class AuctionManager {
    private static final AuctionManager INSTANCE = new AuctionManager();

    private volatile AuctionState state = AuctionState.IDLE;
    private volatile long finishedAtMs;

    private AuctionManager() {}

    public static AuctionManager get() {
        return INSTANCE;
    }

    public AuctionState state() {
        return state;
    }

    public long finishedAtMs() {
        return finishedAtMs;
    }

    /** Host: plays the core's auction (e.g. FINISHED with the time it ended). */
    public void setState(AuctionState state, long finishedAtMs) {
        this.state = state;
        this.finishedAtMs = finishedAtMs;
    }

    /** Outcome of a payment handler: HANDLED = taken, INVALID = rejected as invalid. */
    public enum PaymentResult {
        HANDLED,
        INVALID
    }
}
