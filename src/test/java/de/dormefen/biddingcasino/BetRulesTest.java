/*
 * Tests how offered payments become accepted bets or refunds, driving the singleton CasinoManager
 * with explicit timestamps instead of the wall clock. Before each test, manager and config are
 * reset, the casino is enabled and outgoing commands are captured in a list. The helpers refused
 * and accepted check each payment's outcome through the visible payouts and the bets total. Ticks
 * at chosen times then run rounds and automatic payouts, and the captured commands show what was
 * actually paid.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager.PaymentResult;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Limits, caps and refunds of a payment, offered to the registered handler at chosen times. */
class BetRulesTest {
    /**
     * Shared by all tests, because the Session is started once for the class.
     */
    @TempDir
    static Path dir;
    /** Far ahead of the wall clock, so the host's own ticks never reach these rounds. */
    static final long T = System.currentTimeMillis() + 86_400_000L;
    /**
     * A shared singleton, so the reset before each test keeps state from leaking between tests.
     */
    final CasinoManager m = CasinoManager.get();
    final List<String> sent = new ArrayList<>();

    static Session session;

    @BeforeAll
    static void start() {
        session = Session.start(dir);
    }

    @BeforeEach
    void reset() {
        m.resetForTests();
        CasinoConfig.resetForTests();
        CasinoConfig.get().enabled = true;
        // Captures commands instead of running them, so tests can assert exactly what was paid.
        m.commandSink = c -> sent.add(c);
    }

    static PaymentResult pay(String player, long cents, long now) {
        return BiddingApi.offerPayment(player, cents, player + " paid " + cents, now);
    }

    /**
     * Picks the payout with the highest id, which these tests treat as the newest.
     */
    Payout last() {
        return m.visiblePayouts().stream().max(Comparator.comparingLong(Payout::id)).orElseThrow();
    }

    /**
     * Asserts that the payment creates exactly one refund of the full stake, tagged with the
     * reason and ready at the same moment.
     */
    void refused(String reason, String player, long cents, long now) {
        int before = m.visiblePayouts().size();
        assertEquals(PaymentResult.HANDLED, pay(player, cents, now));
        assertEquals(before + 1, m.visiblePayouts().size(), reason);
        Payout p = last();
        assertEquals(reason, p.note());
        assertEquals(Payout.Reason.REFUND, p.reason());
        assertEquals(cents, p.amount());
        assertTrue(p.ready(now), reason);
        // Only rate_limit and player_queue refunds are held for review; the others carry no hold.
        assertEquals(reason.equals("rate_limit") || reason.equals("player_queue") ? "review" : null, p.hold(), reason);
    }

    /**
     * Asserts that the payment is accepted with no payout created and the bets total grows by the
     * stake.
     */
    void accepted(String player, long cents, long now) {
        int before = m.visiblePayouts().size();
        long bets = m.stats().bets();
        assertEquals(PaymentResult.HANDLED, pay(player, cents, now));
        assertEquals(before, m.visiblePayouts().size(), player + " " + cents);
        assertEquals(bets + cents, m.stats().bets());
    }

    @Test
    void betLimitsRefundWithTheirReason() {
        CasinoConfig.get().game(CasinoGame.ROULETTE).enabled = false;
        CasinoConfig.GameSettings dice = CasinoConfig.get().game(CasinoGame.DICE);
        dice.minBet = 1220;
        dice.maxBet = 100;

        // This amount is rejected outright and creates no refund.
        assertEquals(PaymentResult.INVALID, pay("Ann", 1205, T));
        assertEquals(0, m.visiblePayouts().size());
        refused("disabled", "Ann", 2230, T);
        refused("below_min", "Ann", 990, T);
        refused("above_max", "Ann", 1_000_050, T);
        refused("above_max", "Ann", 1320, T);
        accepted("Ann", 1220, T);
        accepted("Bob", 1000, T);
        accepted("Cid", 1_000_000, T);
        // Refunds are only queued here, so the refunded total stays at 0.
        assertEquals(0, m.stats().refunded());
    }

    @Test
    void playerAndQueueCapsRefund() {
        CasinoConfig.get().maxBetsPerMinute = 3;
        accepted("Ann", 1230, T);
        // Differently cased names count as the same player.
        accepted("ann", 1220, T + 1);
        accepted("ANN", 1215, T + 2);
        refused("rate_limit", "Ann", 1250, T + 3);
        // The bet at T still counts at exactly 60 000 ms elapsed.
        refused("rate_limit", "Ann", 1250, T + 60_000);
        // At T+60_001 the bet at T has aged out, leaving two. Refused bets do not count, or three
        // would remain and this would be refused.
        accepted("Ann", 1250, T + 60_001);
        refused("rate_limit", "Ann", 1250, T + 60_001);

        CasinoConfig.get().maxBetsPerMinute = 120;
        for (int i = 0; i < 6; i++) {
            accepted("Bob", 1211, T + i);
        }
        // A seventh waiting bet from the same player is refused.
        refused("player_queue", "bob", 1211, T + 6);
        for (int i = 0; i < 58; i++) {
            accepted("P" + i, 1211, T + 7);
        }
        assertEquals(CasinoManager.MAX_WAITING_PER_TABLE, m.table(CasinoGame.SLOTS).waitingCount());
        refused("queue_full", "Zed", 1211, T + 8);
        // A different amount is accepted although the other table is full.
        accepted("Zed", 1212, T + 8);

        CasinoConfig.get().payoutMode = "AUTO";
        m.tick(T + 9);
        m.tick(T + 9 + CasinoConfig.get().payoutIntervalMs);
        // Held refunds stay unsent, so only Zed's queue_full refund goes out: 1211 cents formats
        // as 12.11.
        assertEquals(List.of("pay Zed 12.11"), sent);
    }

    @Test
    void lossLimitHoldsWinsAndStopsAutoPayouts() {
        CasinoConfig config = CasinoConfig.get();
        config.payoutMode = "AUTO";
        config.lossLimit = 1199;
        // A fixed random value makes the coinflip a win.
        m.random = () -> 0L;
        accepted("Ann", 1200, T);
        // One tick ends the join window and the next comes after the coinflip animation, so the
        // round is settled.
        m.tick(T + CasinoManager.JOIN_WINDOW_MS);
        m.tick(T + CasinoManager.JOIN_WINDOW_MS + CasinoGame.COINFLIP.animationMs());
        Payout win = last();
        assertEquals(Payout.Reason.WIN, win.reason());
        assertEquals(2400, win.amount());
        // Paying 2400 against 1200 bet loses 1200, which exceeds the limit of 1199, so the win is
        // held and auto payouts pause.
        assertEquals("loss_limit", win.hold());
        assertTrue(m.autoPaused());
        assertEquals(List.of(), sent);
        assertEquals(1.0, m.lossLimitUsage(), 0.01);

        // A loss of exactly 1200 is within the limit, so once unpaused the win is sent. Note that
        // 2400 cents formats as 24.
        config.lossLimit = 1200;
        m.setAutoPaused(false);
        m.tick(T + 10_000);
        assertEquals(List.of("pay Ann 24"), sent);
        assertNull(win.hold());
        assertEquals(Payout.Status.SENT, win.status());

        // A limit of 0 is no limit: a win beyond the session's bets is still sent.
        config.lossLimit = 0;
        accepted("Ann", 1200, T + 20_000);
        m.tick(T + 20_000 + CasinoManager.JOIN_WINDOW_MS);
        m.tick(T + 20_000 + CasinoManager.JOIN_WINDOW_MS + CasinoGame.COINFLIP.animationMs());
        m.tick(T + 40_000);
        assertEquals(List.of("pay Ann 24", "pay Ann 24"), sent);
        assertTrue(!m.autoPaused());
    }
}
