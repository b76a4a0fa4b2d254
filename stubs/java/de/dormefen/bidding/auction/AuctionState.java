// Stand-in for the bidding core's auction phases.
package de.dormefen.bidding.auction;

public enum AuctionState {
    IDLE,
    RUNNING,
    FINISHED
}
