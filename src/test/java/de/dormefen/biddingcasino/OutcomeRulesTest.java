/*
 * Checks the payout arithmetic of CasinoGame and CasinoManager. It covers the return for a given
 * house edge, sampled draws that must match that return, payout rounding and saturation, the happy
 * hour that lowers the edge for a while, and per-game custom multipliers that rescale outcome
 * tables. It also covers multiplier text parsing and formatting, and the animation seeds from
 * visual, which must encode the drawn row. Multipliers are integers where 10000 means ×1, as
 * payout(150, 25000) = 375 shows. One Session serves the whole class, and reset clears the manager
 * and the configuration before each test, so the tests do not depend on each other's order.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.api.BiddingApi;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Outcome tables, the house edge on their return, custom multipliers and the happy hour. */
class OutcomeRulesTest {
    @TempDir
    static Path dir;
    /**
     * A fixed moment one day ahead of the real clock. It is used both as the pinned clock and as
     * the happy-hour start, so expiry can be checked at exact offsets from it.
     */
    static final long T = System.currentTimeMillis() + 86_400_000L;
    final CasinoManager m = CasinoManager.get();

    /**
     * Started once in BeforeAll; each test then resets the manager and the configuration instead
     * of starting a new session.
     */
    static Session session;

    @BeforeAll
    static void start() {
        session = Session.start(dir);
    }

    @BeforeEach
    void reset() {
        m.resetForTests();
        CasinoConfig.resetForTests();
        // Set after the configuration reset, because that reset would otherwise leave the casino
        // off for the payment in the happy-hour test.
        CasinoConfig.get().enabled = true;
    }

    /**
     * Reads the current outcome table, so it reflects any custom multiplier set in the
     * configuration.
     */
    static List<Integer> multipliers(CasinoGame game) {
        return game.outcomes().stream().map(CasinoGame.Outcome::multiplier).toList();
    }

    @Test
    void houseEdgeSetsTheReturnOfTheDraws() {
        // rtp(2) equals rtp() at 0.97, not 0.98, while rtp(10) gives 0.90, so a smaller edge does
        // not always raise the return.
        assertEquals(0.97, CasinoGame.COINFLIP.rtp(), 1e-9);
        assertEquals(0.90, CasinoGame.COINFLIP.rtp(10), 1e-9);
        assertEquals(0.97, CasinoGame.COINFLIP.rtp(2), 1e-9);
        assertEquals(0.4, CasinoGame.DROPPER.rtp(80), 1e-9);
        assertEquals(0.90, CasinoGame.HORSE_RACE.rtp(10), 1e-9);
        // Pairs of edge and expected horse-race multiplier: 37000 up to edge 5, falling to 24000
        // at edge 40. horseMultiplier and maxMultiplier must agree at every edge.
        int[][] horse = {{0, 37_000}, {5, 37_000}, {8, 36_500}, {10, 36_000}, {40, 24_000}};
        for (int[] h : horse) {
            assertEquals(h[1], CasinoGame.horseMultiplier(h[0]), "edge " + h[0]);
            assertEquals(h[1], CasinoGame.HORSE_RACE.maxMultiplier(h[0]), "edge " + h[0]);
        }
        // Each game is sampled at the edge given next to it; crash is sampled at edge 0.
        Object[][] drawn = {{CasinoGame.COINFLIP, 10}, {CasinoGame.DROPPER, 40}, {CasinoGame.BLACKJACK, 5},
                {CasinoGame.CRASH, 0}, {CasinoGame.WHEEL, 20}};
        for (Object[] d : drawn) {
            CasinoGame game = (CasinoGame) d[0];
            int edge = (int) d[1];
            // A fixed seed makes the 200000-roll average repeatable, so the 0.012 tolerance tests
            // the outcome table against rtp(edge) without random failures.
            Random random = new Random(11);
            double sum = 0;
            int n = 200_000;
            for (int i = 0; i < n; i++) {
                sum += game.outcomes().get(game.roll(random, edge)).multiplier();
            }
            // Dividing the mean multiplier by ONE turns it into a return fraction; for example, a
            // mean of 9000 gives 0.90.
            assertEquals(game.rtp(edge), sum / n / CasinoGame.ONE, 0.012, game + " at edge " + edge);
        }
        // 150 at ×2.5 gives 375, and 3 at ×1.5 is 4.5, which comes out as 4. Long.MAX_VALUE at the
        // maximum multiplier saturates instead of overflowing, and a negative multiplier pays 0.
        assertEquals(375, CasinoGame.payout(150, 25_000));
        assertEquals(4, CasinoGame.payout(3, 15_000));
        assertEquals(Long.MAX_VALUE, CasinoGame.payout(Long.MAX_VALUE, CasinoGame.MAX_MULTIPLIER));
        assertEquals(0, CasinoGame.payout(1000, -1));
    }

    @Test
    void happyHourGivesItsBetterEdgeWhileItRuns() {
        // The pinned clock is what expectedRate reads to decide whether the happy hour is still
        // running.
        m.clock = () -> T;
        assertEquals(0.90, m.expectedRate(CasinoGame.COINFLIP), 1e-9);
        // A happy-hour edge of 10 is no better than the normal edge and is refused, leaving 0.90.
        // Edge 5 starts the happy hour and raises coinflip to 0.95.
        assertEquals(CasinoManager.HappyHourResult.NO_BETTER_EDGE, m.startHappyHour(30, 10, T));
        assertEquals(0.90, m.expectedRate(CasinoGame.COINFLIP), 1e-9);
        assertEquals(CasinoManager.HappyHourResult.STARTED, m.startHappyHour(30, 5, T));
        assertEquals(0.95, m.expectedRate(CasinoGame.COINFLIP), 1e-9);

        m.random = () -> 0L;
        // With random pinned to 0, the 1290-cent payment seats a bet with multiplier 37000, so it
        // pays 1290 × 3.7 = 4773.
        BiddingApi.offerPayment("Ann", 1290, "", T + 1);
        CasinoSeat seat = m.activeRounds().getFirst().seats().getFirst();
        assertEquals(37_000, seat.multiplier());
        assertEquals(4773, seat.payout());

        // The end is exclusive: one millisecond before the 30-minute mark the better edge still
        // applies, and at the mark it no longer does.
        m.clock = () -> T + 30 * 60_000L - 1;
        assertEquals(0.95, m.expectedRate(CasinoGame.COINFLIP), 1e-9);
        m.clock = () -> T + 30 * 60_000L;
        assertEquals(0.90, m.expectedRate(CasinoGame.COINFLIP), 1e-9);
        // A tick at the end also clears the stored happyHourUntilMs back to 0.
        m.tick(T + 30 * 60_000L);
        assertEquals(0, CasinoConfig.get().happyHourUntilMs);
        // A happy hour at edge 0 is accepted, but effectiveEdge reports 1 while it runs.
        assertEquals(CasinoManager.HappyHourResult.STARTED, m.startHappyHour(30, 0, T));
        assertEquals(1, CasinoConfig.get().effectiveEdge(T));
        // A second stop returns NOT_RUNNING, and the normal edge of 10 applies again.
        assertEquals(CasinoManager.HappyHourResult.STOPPED, m.stopHappyHour(T));
        assertEquals(CasinoManager.HappyHourResult.NOT_RUNNING, m.stopHappyHour(T));
        assertEquals(10, CasinoConfig.get().effectiveEdge(T));

        // The real current time is used here because effectiveMultiplier takes no time argument.
        // Horse race moves between 36000 at edge 10 and 37000 at edge 5, matching the table above.
        long now = System.currentTimeMillis();
        assertEquals(36_000, CasinoManager.effectiveMultiplier(CasinoGame.HORSE_RACE));
        m.startHappyHour(10, 5, now);
        assertEquals(37_000, CasinoManager.effectiveMultiplier(CasinoGame.HORSE_RACE));
        m.stopHappyHour(now);
        assertEquals(36_000, CasinoManager.effectiveMultiplier(CasinoGame.HORSE_RACE));
    }

    @Test
    void customMultiplierRescalesTheWinningRows() {
        CasinoConfig config = CasinoConfig.get();
        // Only the winning rows change. A custom value of 52000 replaces the top row and leaves
        // the two 30000 rows alone, while a setting of 10 yields 100 on every winning row; the
        // losing rows stay 0.
        config.game(CasinoGame.DICE).customMultiplier = 52_000;
        assertEquals(List.of(0, 0, 0, 30_000, 30_000, 52_000), multipliers(CasinoGame.DICE));
        assertEquals(52_000, CasinoManager.effectiveMultiplier(CasinoGame.DICE));
        config.game(CasinoGame.DICE).customMultiplier = 10;
        assertEquals(List.of(0, 0, 0, 100, 100, 100), multipliers(CasinoGame.DICE));
        // An oversized setting is capped at MAX_MULTIPLIER. A setting of 0 means no custom value,
        // and outcomes then returns the same base table object.
        config.game(CasinoGame.DICE).customMultiplier = 5_000_000;
        assertEquals(CasinoGame.MAX_MULTIPLIER, CasinoGame.DICE.maxMultiplier());
        config.game(CasinoGame.DICE).customMultiplier = 0;
        assertSame(CasinoGame.DICE.baseOutcomes(), CasinoGame.DICE.outcomes());

        // A rtp of 1.455 at ×3 means the single winning row carries 0.485 of the weight, which is
        // also why the base table gives 0.97 at ×2.
        config.game(CasinoGame.COINFLIP).customMultiplier = 30_000;
        assertEquals(List.of(30_000, 0), multipliers(CasinoGame.COINFLIP));
        assertEquals(1.455, CasinoGame.COINFLIP.rtp(), 1e-9);
        config.game(CasinoGame.DROPPER).customMultiplier = 40_000;
        assertEquals(List.of(40_000, 12_500, 6_000, 8_000, 4_000, 8_000, 6_000, 12_500, 40_000),
                multipliers(CasinoGame.DROPPER));

        // For horse race the custom value only lowers the win multiplier: 30000 is used, but 50000
        // stays at the edge-10 value of 36000. The outcome table itself is never replaced.
        config.game(CasinoGame.HORSE_RACE).customMultiplier = 30_000;
        assertEquals(30_000, CasinoGame.HORSE_RACE.horseWinMultiplier(10));
        config.game(CasinoGame.HORSE_RACE).customMultiplier = 50_000;
        assertEquals(36_000, CasinoGame.HORSE_RACE.horseWinMultiplier(10));
        assertSame(CasinoGame.HORSE_RACE.baseOutcomes(), CasinoGame.HORSE_RACE.outcomes());

        // Crash uses the custom value as its target, and falls back to 20000 when the setting is
        // 0. With crashReal set, rtp becomes 0.9455 and the maximum multiplier becomes
        // MAX_MULTIPLIER.
        CasinoConfig.GameSettings crash = config.game(CasinoGame.CRASH);
        crash.customMultiplier = 30_000;
        assertEquals(30_000, CasinoGame.CRASH.crashTarget());
        crash.crashReal = true;
        assertEquals(0.9455, CasinoGame.CRASH.rtp(), 1e-9);
        assertEquals(CasinoGame.MAX_MULTIPLIER, CasinoGame.CRASH.maxMultiplier());
        crash.customMultiplier = 0;
        assertEquals(20_000, CasinoGame.CRASH.crashTarget());
    }

    @Test
    void multipliersParseAndFormat() {
        // Accepted forms include ×, x or X on either side, a trailing percent (150% is ×1.5),
        // comma or dot decimals, and surrounding spaces. Reset words, zero, blanks, junk,
        // negatives and null all give 0.
        Object[][] parsed = {{"×5,67", 56_700}, {"5.67", 56_700}, {"x2", 20_000}, {"2X", 20_000}, {"150%", 15_000},
                {" 1,5 ", 15_000}, {"std", 0}, {"default", 0}, {"RESET", 0}, {"0", 0}, {"", 0}, {"abc", 0},
                {"-2", 0}, {null, 0}};
        for (Object[] p : parsed) {
            assertEquals(p[1], CasinoManager.parseMultiplier((String) p[0]), String.valueOf(p[0]));
        }
        Object[][] formatted = {{25_000, "×2.5"}, {200_000, "×20"}, {12_345, "×1.2345"}, {10_000, "×1"}, {0, "×0"}};
        for (Object[] f : formatted) {
            assertEquals(f[1], CasinoManager.formatMultiplier((int) f[0]));
        }
        // Formatting and then parsing must return the same value, down to four decimal places as
        // in 12345.
        for (int mult : new int[] {100, 12_345, 25_000, CasinoGame.MAX_MULTIPLIER}) {
            assertEquals(mult, CasinoManager.parseMultiplier(CasinoManager.formatMultiplier(mult)));
        }
        // With German selected, formatting uses a decimal comma and parsing still reads it back.
        // The finally block restores en_us so later tests see English again.
        Language.setSelected("de_de");
        try {
            assertEquals("×2,5", CasinoManager.formatMultiplier(25_000));
            assertEquals(25_000, CasinoManager.parseMultiplier(CasinoManager.formatMultiplier(25_000)));
        } finally {
            Language.setSelected("en_us");
        }
    }

    @Test
    void drawnRowShowsInItsAnimationSeed() {
        // One seeded generator with eight repetitions per row tries several random seeds for every
        // row of every built-in game.
        Random random = new Random(5);
        for (CasinoGame game : CasinoGame.builtins()) {
            List<CasinoGame.Outcome> table = game.outcomes();
            // Maps a slot symbol index to the row that symbol wins; the SLOTS case below uses it.
            List<Integer> symbols = CasinoGame.symbolRows(table);
            for (int row = 0; row < table.size(); row++) {
                for (int rep = 0; rep < 8; rep++) {
                    int[] v = game.visual(row, random);
                    String at = game + " row " + row + " " + java.util.Arrays.toString(v);
                    switch (game.template()) {
                        case COINFLIP -> assertEquals(row == 0 ? 1 : 0, v[0], at);
                        case DROPPER -> assertEquals(row, IntStream.of(v).sum(), at);
                        case DICE -> assertEquals(row + 1, v[0], at);
                        case ROULETTE -> assertEquals(row, CasinoGame.rouletteRow(v[0], v[1]), at);
                        case POKER -> assertEquals(row, CasinoGame.pokerClass(v), at);
                        case KENO -> assertEquals(row, CasinoGame.kenoMatches(v), at);
                        case WHEEL, CRATE, FISHING, MINES, TARGET -> assertEquals(row, v[0], at);
                        // Only row 0 shows a crash point of 200 or more.
                        case CRASH -> assertEquals(row == 0, v[0] >= 200, at);
                        case SHELLS -> assertEquals(row == 0, v[1] == v[2], at);
                        case JACKPOT -> {
                            // Jackpot seeds are ticket numbers. Row r owns the tickets that start
                            // one past the summed weights of the rows before it; for example,
                            // weights 5 and 3 give row 1 tickets 6 to 8.
                            int first = 1 + table.subList(0, row).stream().mapToInt(CasinoGame.Outcome::weight).sum();
                            assertTrue(v[0] >= first && v[0] < first + table.get(row).weight(), at);
                        }
                        case SLOTS -> {
                            // A slot row counts as a win only when it has an item and a positive
                            // multiplier, and three equal reels must appear exactly in that case.
                            boolean win = table.get(row).item() != null && table.get(row).multiplier() > 0;
                            assertEquals(win, v[0] == v[1] && v[1] == v[2], at);
                            if (win) {
                                assertEquals(row, (int) symbols.get(v[0]), at);
                            }
                        }
                        case TOURNAMENT -> {
                            // v[4] is compared with the semifinal slot at 5 + v[4] / 2 and with
                            // v[7]. Row 0 needs both to match, row 1 only the semifinal slot, and
                            // later rows neither.
                            int semi = v[5 + v[4] / 2];
                            assertEquals(row == 0, v[7] == v[4], at);
                            assertEquals(row < 2, semi == v[4], at);
                        }
                        case BLACKJACK -> {
                            List<Integer> player = new ArrayList<>();
                            List<Integer> dealer = new ArrayList<>();
                            // v[0] and v[1] are the card counts, followed first by the player's
                            // cards and then by the dealer's.
                            IntStream.range(0, v[0]).forEach(i -> player.add(v[2 + i]));
                            IntStream.range(0, v[1]).forEach(i -> dealer.add(v[2 + v[0] + i]));
                            int p = CasinoGame.handValue(player);
                            int d = CasinoGame.handValue(dealer);
                            switch (row) {
                                // Row 0 is a two-card 21 against a dealer without 21, row 1 is a
                                // higher or surviving player total, row 2 is a tie, and any other
                                // row is a player bust or a lower total.
                                case 0 -> assertTrue(v[0] == 2 && v[1] == 2 && p == 21 && d != 21, at);
                                case 1 -> assertTrue(p <= 21 && (d > 21 || p > d), at);
                                case 2 -> assertEquals(p, d, at);
                                default -> assertTrue(p > 21 || d <= 21 && d > p, at);
                            }
                        }
                        // Any template not handled above must be horse race.
                        default -> assertEquals(CasinoGame.Template.HORSE_RACE, game.template(), at);
                    }
                }
            }
        }
    }
}
