/*
 * Runs one session through a payment that becomes a Plinko bet, the session figures, refused
 * payments and a test bet, in that order. The Plinko payout parsed in the first test is kept in
 * won and reused by the statistics checks of the second. The second test resets the figures, the
 * third switches the casino off, and the fourth places simulated bets. payouts flushes the manager
 * and reads the stored payout file, so checks can see what was queued.
 */
package de.dormefen.biddingcasino;

import static de.dormefen.biddingcasino.JobsSupport.chat;
import static de.dormefen.biddingcasino.JobsSupport.logLine;
import static de.dormefen.biddingcasino.JobsSupport.tickAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.dormefen.bidding.util.Money;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 (a payment becomes a bet), 8 (session figures), 4 (refused payments) and 12 (test bet). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaymentJobsTest {
    @TempDir
    static Path dir;
    static Session s;
    /** What the Plinko round of job 3 paid Eve, in cents (every Plinko bin pays). */
    static long won;

    /**
     * The casino and its chat output are switched on once; the tests then rely on the state each
     * earlier one leaves behind.
     */
    @BeforeAll
    static void start() {
        s = Session.start(dir);
        s.run("/bidding casino on", "/bidding casino chat on");
    }

    /**
     * Flushes pending writes first so the file holds the payouts queued so far.
     */
    static List<JsonObject> payouts() throws Exception {
        CasinoManager.get().flushForTests();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(s.read("config/bidding/casino-payouts.json"))
                .getAsJsonObject().getAsJsonArray("payouts")) list.add(e.getAsJsonObject());
        return list;
    }

    @Test
    @Order(1)
    void codedPaymentIsPlayedLoggedAndPaidOut() throws Exception {
        // In auto mode, the win is sent as a /pay command on the ticks below.
        s.run("/bidding casino payout auto");
        assertTrue(s.run("paid Eve 10.10").contains("[core] Eve paid you $10.10 -> HANDLED"));
        // The game log is German and written in the background, so logLine polls until the
        // matching line appears.
        String line = logLine(s, "SPIEL: DROPPER +\\| SPIELER: Eve +\\| EINSATZ: 10.10\\$");
        assertTrue(line.contains("(GEWINN)") && line.contains("STATUS: AUSZAHLUNG VORGEMERKT"), line);

        long t = System.currentTimeMillis();
        // The first tick closes the join window, and the second, 4.3 s later, finds the round
        // finished and announces its result.
        List<String> out = tickAt(t + CasinoManager.JOIN_WINDOW_MS, t + CasinoManager.JOIN_WINDOW_MS + 4_300);
        Matcher m = Pattern.compile("\\[chat] \\[Bidding] Eve at Plinko Dropper with 10\\.10\\$: won ×[\\d.]+ \\(([\\d.]+)\\$\\)\\.")
                .matcher(String.join("\n", out));
        assertTrue(m.find(), String.join("\n", out));
        // The chat shows dollars with two decimals; multiplying by 100 and rounding gives cents
        // again.
        won = Math.round(Double.parseDouble(m.group(1)) * 100);
        assertTrue(out.contains("[server] /pay Eve " + Money.input(won)), String.join("\n", out));
        assertTrue(out.contains("[chat] [Bidding] Paid " + Money.format(won) + " to Eve."));
        // Manual mode is set again so that the later tests do not send their payouts
        // automatically.
        s.run("/bidding casino payout manual");
        JsonObject payout = payouts().getFirst();
        assertEquals("WIN", payout.get("reason").getAsString());
        assertEquals(won, payout.get("amount").getAsLong());
    }

    @Test
    @Order(2)
    void sessionFiguresShowTheRoundUntilReset() {
        String stats = chat(s.run("/bidding casino stats"));
        assertTrue(stats.contains("[Bidding] This session: 1 rounds, 10.10$ bet."), stats);
        // A win counts only if the payout exceeds the 1010-cent bet. The percent back is won /
        // 1010, so 909 cents paid would read 90%.
        assertTrue(stats.contains("[Bidding] .1 Plinko Dropper: 1 rounds, " + (won > 1010 ? 1 : 0) + " wins, 10.10$ bet, "
                + Money.format(won) + " paid, " + Math.round(won * 100.0 / 1010) + "% back (expected 90%)"), stats);
        List<String> summary = s.run("summary");
        assertTrue(summary.containsAll(List.of("[summary] Casino", "[summary]   Rounds: 1", "[summary]   Bets: 10.10$",
                "[summary]   Paid out: " + Money.format(won))), String.join("\n", summary));
        String diagnostics = Session.tagged(s.run("diagnostics"), "[diagnostics]");
        assertTrue(diagnostics.startsWith("[diagnostics] Casino-Addon: ACTIVE · payout MANUAL"), diagnostics);
        assertTrue(diagnostics.contains(" · pot 0.10$"), diagnostics);

        // After the reset, both the stats command and the summary report no rounds.
        assertTrue(chat(s.run("/bidding casino reset")).contains("[Bidding] Session figures reset."));
        assertTrue(chat(s.run("/bidding casino stats")).contains("[Bidding] No rounds have been played this session."));
        assertTrue(s.run("summary").contains("[summary] (no section)"));
    }

    @Test
    @Order(3)
    void refusedPaymentsAreRefundedOrLeftUnclaimed() throws Exception {
        // Disabling dice makes the .20 payment below be refused with the "Game switched off"
        // reason.
        CasinoConfig.get().game(CasinoGame.DICE).enabled = false;
        // The .05 amount names no game, so it is INVALID and nothing is queued. 20000.30 is above
        // the maximum bet and 12.20 targets the disabled game; both are HANDLED and queued as OPEN
        // refunds.
        List<String> out = s.run("paid Ann 10.05", "paid Ann 20000.30", "paid Ann 12.20");
        assertEquals("[core] Ann paid you $10.05 -> INVALID\n[core] Ann paid you $20000.30 -> HANDLED\n"
                + "[core] Ann paid you $12.20 -> HANDLED", Session.tagged(out, "[core]"));
        assertEquals("[chat] [Bidding] Ann paid 10.05$, but the amount names no game.\n"
                + "[chat] [Bidding] Refund queued: Ann gets 20,000.30$ back (Above maximum bet).\n"
                + "[chat] [Bidding] Refund queued: Ann gets 12.20$ back (Game switched off).", chat(out));
        List<String> refunds = payouts().stream().filter(p -> p.get("reason").getAsString().equals("REFUND"))
                .map(p -> p.get("player").getAsString() + " " + p.get("amount") + " " + p.get("note").getAsString()
                        + " " + p.get("status").getAsString()).toList();
        assertEquals(List.of("Ann 2000030 above_max OPEN", "Ann 1220 disabled OPEN"), refunds);

        // With the casino off, a payment is not claimed at all.
        assertTrue(s.run("/bidding casino off", "paid Ann 12.30").contains("[core] Ann paid you $12.30 (not claimed)"));
    }

    @Test
    @Order(4)
    void testBetTakesThePaymentPathWithoutMoney() throws Exception {
        // The valid .30 test bet prints nothing in chat, so only the uncoded 12.05 gets an answer.
        String chat = chat(s.run("/bidding casino test Tom 12.30", "/bidding casino test Tom 12.05"));
        assertTrue(chat.endsWith("[chat] [Bidding] 12.05$ does not name a game, so no test bet was placed."), chat);
        assertFalse(chat.contains("12.30"), chat);
        // The simulated bet is still written to the game log, marked [SIMULATION].
        assertTrue(logLine(s, "SPIEL: ROULETTE +\\| SPIELER: Tom ").endsWith("[SIMULATION]"));

        long t = System.currentTimeMillis();
        List<String> out = tickAt(t + CasinoManager.JOIN_WINDOW_MS, t + CasinoManager.JOIN_WINDOW_MS + 4_300);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] [Bidding] Tom at Roulette with 12.30$: ")));
        // No [server] line means no /pay was sent for the simulated result.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[server]")));
    }
}
