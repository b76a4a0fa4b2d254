package de.dormefen.biddingcasino;

/** Ein wartender Einsatz mit Spiel und Position. */
record Row(CasinoGame game, CasinoManager.PendingBet bet, int position) {
}
