package de.dormefen.biddingcasino;

import java.util.ArrayDeque;
import java.util.List;

/**
 * One casino table: the game it runs, its current and last round, and the bets waiting
 * for it.
 */
public final class CasinoTable {

    /**
     * Can be swapped by update() while rounds exist; callers read it each time.
     */
    private CasinoGame game;

    /** True once this table was retired. */
    boolean retired;

    /** The round in flight (null while the table waits for bets). */
    CasinoRound round;
    /** The round before it. */
    CasinoRound last;

    /** Bets waiting for the current round to finish. */
    final ArrayDeque<CasinoManager.PendingBet> waiting = new ArrayDeque<>();

    CasinoTable(CasinoGame game) {
        this.game = game;
    }

    public CasinoGame game() {
        return game;
    }

    /** Replaces the game this table runs. */
    void update(CasinoGame game) {
        this.game = game;
    }

    public CasinoRound round() {
        return round;
    }

    public CasinoRound last() {
        return last;
    }

    /**
     * Returns a snapshot; changes to the queue after the call do not show in it.
     */
    public List<CasinoManager.PendingBet> waiting() {
        return List.copyOf(waiting);
    }

    public int waitingCount() {
        return waiting.size();
    }

    /**
     * Busy only while a round is in flight; waiting bets alone do not count.
     */
    public boolean busy() {
        return round != null;
    }
}
