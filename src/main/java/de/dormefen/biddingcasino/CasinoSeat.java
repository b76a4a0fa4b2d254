package de.dormefen.biddingcasino;

/** Ein Sitz am Casino-Tisch mit Einsatz, Ergebnis, Multiplikator und Auszahlung. */
public record CasinoSeat(long id, CasinoGame game, String player, long bet,
                         int outcome, int multiplier, long payout, long potWon, int[] visual,
                         long receivedAtMs, boolean simulated) {

    /** true bei jeder Auszahlung größer 0. */
    public boolean won() {
        return payout > 0L;
    }

    /** true bei einem Multiplikator über 10000 (1×). */
    public boolean profit() {
        // 10000 means 1×, so exactly getting the stake back is a win but not a profit.
        return multiplier > CasinoGame.ONE;
    }
}
