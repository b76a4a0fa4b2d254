/*
 * Plays a fixed series of payments into one session and checks the lines written to
 * logs/casino_games.log. A fixed random source makes each outcome known. A clock fixed after the
 * bets gives the payout lines an exact stamp, and the log is read after the host is stopped.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** logs/casino_games.log: one German line per seated bet and one per payout action. */
class GameLogTest {
    @TempDir
    static Path dir;

    @Test
    void linesFollowTheGermanFormat() {
        Session s = Session.start(dir);
        CasinoManager m = CasinoManager.get();
        // A random source that always returns 0 yields the Roulette and Dice results the first two
        // log lines expect.
        m.random = () -> 0L;
        s.run("/bidding casino on", "paid Ann 12.30", "paid Ben 12.20", "/bidding casino test Tim 12.14",
                "paid Low 5.30", "paid Lea 5.30");
        m.clock = () -> LocalDateTime.of(2024, 5, 1, 12, 34, 56, 789_000_000)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The two 5.30$ payments became refunds; one is ticked off and one cancelled, and each
        // action writes one payout line.
        List<Payout> refunds = m.payouts().stream().filter(p -> p.reason() == Payout.Reason.REFUND).toList();
        assertTrue(m.markDone(refunds.get(0).id()));
        assertTrue(m.cancel(refunds.get(1).id()));
        s.host.stop();

        List<String> lines = s.read("logs/casino_games.log").lines().toList();
        // Three seated bets and two payout actions: the refunded payments add no bet line of their
        // own.
        assertEquals(5, lines.size(), String.join("\n", lines));
        String stamp = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] ";
        // Winning ×26 on 12.30$ pays 319.80$.
        assertTrue(lines.get(0).matches(stamp + "SPIEL: ROULETTE   \\| SPIELER: Ann {14}\\| EINSATZ: 12\\.30\\$ {5}"
                + "\\| ERGEBNIS: Kugel 0, Tipp 0: Volltreffer \\(GEWINN\\) \\| QUOTE: ×26    \\| GEWINN: 319\\.80\\$    "
                + "\\| STATUS: AUSZAHLUNG VORGEMERKT"), lines.get(0));
        assertTrue(lines.get(1).matches(stamp + "SPIEL: DICE       \\| SPIELER: Ben {14}\\| EINSATZ: 12\\.20\\$ {5}"
                + "\\| ERGEBNIS: Gewürfelt: 1 \\(VERLUST\\) {3}\\| QUOTE: ×0 {5}\\| GEWINN: 0\\$ {9}"
                + "\\| STATUS: KEIN GEWINN"), lines.get(1));
        assertTrue(lines.get(2).matches(stamp + "SPIEL: TARGET .*\\(GEWINN\\).*\\| STATUS: AUSZAHLUNG VORGEMERKT \\[SIMULATION\\]"),
                lines.get(2));
        assertEquals("[2024-05-01 12:34:56.789] AUSZAHLUNG: ERLEDIGT | SPIELER: Low              | BETRAG: 5.30$      "
                + "| DETAILS: Manuell als erledigt abgehakt", lines.get(3));
        assertEquals("[2024-05-01 12:34:56.789] AUSZAHLUNG: STORNIERT | SPIELER: Lea              | BETRAG: 5.30$      "
                + "| DETAILS: Auszahlung storniert/verworfen", lines.get(4));
    }
}
