/*
 * Drives the casino's payout queue with a frozen clock, a command sink that records each outgoing
 * command in `sent`, and a swappable server-key supplier. The tests check which payouts are sent
 * and when. They cover the payout modes, auto pause, one send per interval, name checks, the auto
 * maximum, matching of the server's confirmations, the confirmation timeout and server matching.
 * The session is started once for the class, while the manager and config are reset before every
 * test. Refunds are created through the bidding API, so they take the same path as real payments.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.chat.ChatPacketListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Payout modes, the auto maximum, the server's confirmation and its timeout, the server key. */
class PayoutRulesTest {
    @TempDir
    static Path dir;
    /**
     * One day past the current time. Every clock and tick in these tests is this value or an
     * offset from it, so interval and timeout edges can be hit to the millisecond.
     */
    static final long T = System.currentTimeMillis() + 86_400_000L;
    /**
     * The manager is a singleton shared by all tests; `reset` clears it rather than making a new
     * one.
     */
    final CasinoManager m = CasinoManager.get();
    CasinoConfig config;
    /**
     * Holds each command string the manager hands to its sink, in order. JUnit's default per-test
     * instances give every test an empty list.
     */
    final List<String> sent = new ArrayList<>();

    static Session session;

    @BeforeAll
    static void start() {
        session = Session.start(dir);
    }

    @BeforeEach
    void reset() {
        // The manager and config are reset before `config` is fetched, so the field refers to the
        // instance `get()` returns after the reset.
        m.resetForTests();
        CasinoConfig.resetForTests();
        config = CasinoConfig.get();
        config.enabled = true;
        m.clock = () -> T;
        m.commandSink = c -> sent.add(c);
        // Tests that swap the server key end with this supplier or rely on it being restored here.
        m.serverKey = ChatPacketListener::serverKey;
    }

    /** A refund (below the minimum bet), due at once. */
    Payout refund(String player, long cents) {
        BiddingApi.offerPayment(player, cents, "", T);
        // Takes the payout with the highest id as the one this payment just created.
        Payout p = m.payouts().stream().max(Comparator.comparingLong(Payout::id)).orElseThrow();
        // Fails the calling test at once if the payment did not produce a refund.
        assertEquals(Payout.Reason.REFUND, p.reason());
        return p;
    }

    @Test
    void onlyAutoSendsOnTickOnePerInterval() {
        // A payout from this call with the final flag set is already DONE and adds nothing to the
        // refunded total, as the asserts below show.
        m.onPayment("Sim", 990, "", T, true);
        Payout sim = m.payouts().getFirst();
        Payout ann = refund("Ann", 990);
        Payout bob = refund("Bob", 980);
        // Neither MANUAL nor SEMI sends anything on a tick; refunds stay OPEN.
        for (String mode : new String[] {"MANUAL", "SEMI"}) {
            config.payoutMode = mode;
            m.tick(T);
            assertEquals(List.of(), sent, mode);
            assertEquals(Payout.Status.OPEN, ann.status(), mode);
        }
        assertEquals(Payout.Status.DONE, sim.status());
        assertEquals(0, m.stats().refunded());
        config.payoutMode = "AUTO";
        // While paused, AUTO sends nothing even though Ann's refund is due.
        m.setAutoPaused(true);
        m.tick(T);
        assertEquals(List.of(), sent);
        m.setAutoPaused(false);
        m.tick(T);
        // Amounts are cents shown with two decimals, so 990 becomes "9.90". Only the older refund
        // goes out on this tick, and it counts toward refunded stats once sent.
        assertEquals(List.of("pay Ann 9.90"), sent);
        assertEquals(Payout.Status.SENT, ann.status());
        assertEquals(990, m.stats().refunded());
        // One millisecond short of the interval sends nothing; exactly one interval later the next
        // refund goes, so the gap is measured inclusively.
        m.tick(T + config.payoutIntervalMs - 1);
        assertEquals(1, sent.size());
        m.tick(T + config.payoutIntervalMs);
        assertEquals(List.of("pay Ann 9.90", "pay Bob 9.80"), sent);
        assertEquals(Payout.Status.SENT, bob.status());
    }

    @Test
    void unsafeNamesAreParkedAndSpacedNamesQuoted() {
        config.payoutMode = "AUTO";
        Payout bad = refund("Ann\"; /op Ann", 990);
        refund("Ab Cd", 980);
        m.tick(T);
        assertEquals("name", bad.hold());
        assertEquals(List.of("pay \"Ab Cd\" 9.80"), sent);
        assertEquals(CasinoManager.SendResult.INVALID_NAME, m.send(bad.id(), T + 5000));
        assertEquals(Payout.Status.OPEN, bad.status());
    }

    @Test
    void autoMaxHoldsLargerPayouts() {
        config.payoutMode = "AUTO";
        config.game(CasinoGame.DICE).maxBet = 2000;
        // 5020 cents exceeds the maximum by one cent and is held as "limit". Raising the maximum
        // to 5020 releases it on the next tick and clears the hold, so a payout equal to the
        // maximum is allowed.
        config.autoPayoutMax = 5019;
        Payout big = refund("Ann", 5020);
        m.tick(T);
        assertEquals("limit", big.hold());
        assertEquals(List.of(), sent);
        config.autoPayoutMax = 5020;
        m.tick(T + 1);
        assertEquals(List.of("pay Ann 50.20"), sent);
        assertNull(big.hold());
    }

    @Test
    void confirmationMarksTheOldestMatchingPayout() {
        config.payoutMode = "AUTO";
        Payout first = refund("Ann", 990);
        Payout second = refund("Ann", 990);
        m.tick(T);
        m.tick(T + config.payoutIntervalMs);
        assertEquals(2, sent.size());
        // Neither a wrong amount (991) nor another player matches. The lowercase "ann" does match,
        // so names compare ignoring case, and of two equal SENT payouts the older one is
        // confirmed.
        BiddingApi.confirmOutgoingPayment("Ann", 991);
        BiddingApi.confirmOutgoingPayment("Bob", 990);
        assertEquals(Payout.Status.SENT, first.status());
        BiddingApi.confirmOutgoingPayment("ann", 990);
        assertEquals(Payout.Status.CONFIRMED, first.status());
        assertEquals(Payout.Status.SENT, second.status());

        // In MANUAL mode a confirmation completes a payout marked prepared no longer than
        // PREPARED_WINDOW_MS ago. Cid, prepared exactly one window before the clock, becomes DONE,
        // while Dan, one millisecond older, stays OPEN.
        config.payoutMode = "MANUAL";
        Payout fresh = refund("Cid", 980);
        Payout stale = refund("Dan", 980);
        m.markPrepared(fresh, T);
        m.markPrepared(stale, T - 1);
        m.clock = () -> T + CasinoManager.PREPARED_WINDOW_MS;
        BiddingApi.confirmOutgoingPayment("Cid", 980);
        BiddingApi.confirmOutgoingPayment("Dan", 980);
        assertEquals(Payout.Status.DONE, fresh.status());
        assertEquals(Payout.Status.OPEN, stale.status());
        // Refunded counts Ann's two sent refunds (990 + 990) and Cid's completed 980, giving 2960;
        // Dan's open refund is not counted.
        assertEquals(990 + 990 + 980, m.stats().refunded());
    }

    @Test
    void unconfirmedPayoutIsHeldAfterTheTimeoutNotResent() {
        config.payoutMode = "AUTO";
        Payout p = refund("Ann", 990);
        m.tick(T);
        // At exactly the timeout the payout is not held; one millisecond later it is held as
        // "unconfirmed" but stays SENT and is never sent again. A late confirmation still confirms
        // it and clears the hold.
        m.tick(T + CasinoManager.CONFIRM_TIMEOUT_MS);
        assertNull(p.hold());
        m.tick(T + CasinoManager.CONFIRM_TIMEOUT_MS + 1);
        assertEquals("unconfirmed", p.hold());
        assertEquals(Payout.Status.SENT, p.status());
        m.tick(T + 60_000);
        assertEquals(1, sent.size());
        BiddingApi.confirmOutgoingPayment("Ann", 990);
        assertEquals(Payout.Status.CONFIRMED, p.status());
        assertNull(p.hold());
    }

    @Test
    void payoutsGoOnlyToTheServerTheyBelongTo() {
        config.payoutMode = "AUTO";
        // One refund is stored with no server key and one with another server's key. Neither
        // matches the key restored below, so both are held as "server", and a manual send,
        // sendNext and nextOpenPayout all refuse them.
        m.serverKey = () -> null;
        Payout keyless = refund("Ann", 990);
        m.serverKey = () -> "mc.example.net:25565";
        Payout other = refund("Bob", 980);
        m.serverKey = ChatPacketListener::serverKey;
        m.tick(T);
        assertEquals(List.of(), sent);
        assertEquals("server", keyless.hold());
        assertEquals("server", other.hold());
        assertEquals(CasinoManager.SendResult.OTHER_SERVER, m.send(keyless.id(), T));
        assertEquals(CasinoManager.SendResult.NOT_OPEN, m.sendNext(T));
        assertNull(m.nextOpenPayout(T));

        // This key counts as the same server as "mc.example.net:25565", so Bob's refund goes out.
        // The keyless refund stays OPEN even a minute later.
        m.serverKey = () -> "play.example.net";
        m.tick(T + 1);
        assertEquals(List.of("pay Bob 9.80"), sent);
        m.tick(T + 60_000);
        assertEquals(1, sent.size());
        assertEquals(Payout.Status.OPEN, keyless.status());

        // These pairs show that a port and letter case are ignored and hosts sharing their last
        // two labels match. The pairs below show that a single label does not match a longer name
        // ending in it and that null never matches, not even null itself.
        String[][] same = {{"a.b.c:25565", "a.b.c"}, {"x.example.net", "example.net"}, {"LOCAL", "local"},
                {"play.example.net", "mc.example.net"}, {"localhost", "localhost:25566"}};
        for (String[] pair : same) {
            assertTrue(CasinoManager.isSameServer(pair[0], pair[1]), String.join(" ", pair));
        }
        String[][] different = {{"example.net", "example.org"}, {"local", "x.local"}, {"localhost", "otherhost"},
                {"a", null}, {null, "a"}, {null, null}};
        for (String[] pair : different) {
            assertFalse(CasinoManager.isSameServer(pair[0], pair[1]), pair[0] + " " + pair[1]);
        }
    }
}
