package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.random.RandomGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Minecraft-themed stages of CasinoMcRenderer, drawn on the HUD through paid rounds. */
class StagesTest {
    @TempDir
    static Path dir;
    static Session session;

    @BeforeAll
    static void start() {
        session = Session.start(dir);
    }

    /** Zeros for the draw, so every seat lands on row 0, then a seeded stream for the animation. */
    static final class FirstRow implements RandomGenerator {
        final Random seeded = new Random(3);
        int zeros;

        @Override
        public long nextLong() {
            return zeros-- > 0 ? 0L : seeded.nextLong();
        }
    }

    @Test
    void everyStageShowsItsRoundResultOnceItHasPlayed() {
        session.run("/bidding casino on", "/bidding casino hudmode stage");
        CustomGames.Def arena = CustomGames.create(CasinoGame.Template.ARENA);
        assertEquals(List.of(), CustomGames.save(arena));
        CasinoManager m = CasinoManager.get();
        FirstRow random = new FirstRow();
        m.random = random;
        List<CasinoGame> games = List.of(CasinoGame.SLOTS, CasinoGame.CRATE, CasinoGame.FISHING, CasinoGame.TARGET,
                CasinoGame.SHELLS, CasinoGame.byId(arena.id), CasinoGame.MINES, CasinoGame.BLACKJACK);
        for (CasinoGame game : games) {
            random.zeros = 2;
            session.run("paid Alex 12." + game.code());
            CasinoRound round = m.table(game).round();
            CasinoSeat seat = round.seats().getFirst();
            assertEquals(0, seat.outcome(), game.id());
            String name = game.rowName(0).getString();
            String mult = seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716";

            m.tick(round.joinUntilMs);
            assertEquals(CasinoRound.Phase.PLAYING, round.phase());
            List<String> playing = session.run("hud");
            m.tick(round.startedAtMs() + round.durationMs());
            assertTrue(round.revealed());
            List<String> shown = session.run("hud");

            String at = game.template() + " " + name + " " + mult;
            for (List<String> frame : List.of(playing, shown)) {
                assertTrue(frame.stream().anyMatch(l -> l.startsWith("[hud]")), at);
                assertTrue(frame.stream().noneMatch(l -> l.contains("\u26A0")), at + "\n" + frame);
            }
            assertTrue(playing.stream().noneMatch(l -> l.contains(name) && l.contains(mult)), at + "\n" + playing);
            assertTrue(shown.stream().anyMatch(l -> l.startsWith("[hud]") && l.contains(name) && l.contains(mult)),
                    at + "\n" + shown);
            m.tick(round.revealedAtMs() + CasinoManager.RESULT_SHOW_MS);
        }
    }

    @Test
    void rarityRisesWithTheMultiplierAndTakesNothing() {
        int nothing = CasinoMcRenderer.rarity(0);
        assertEquals(0xFF, nothing >>> 24);
        assertEquals(nothing, CasinoMcRenderer.rarity(-10_000));
        Set<Integer> seen = new HashSet<>(Set.of(nothing));
        int[] tiers = {1, 10_000, 15_000, 20_000, 30_000, 50_000, 100_000, 200_000, CasinoGame.MAX_MULTIPLIER + 1};
        for (int i = 0; i + 1 < tiers.length; i++) {
            int color = CasinoMcRenderer.rarity(tiers[i]);
            assertEquals(0xFF, color >>> 24, "from " + tiers[i]);
            assertTrue(seen.add(color), "a new colour from " + tiers[i]);
            assertEquals(color, CasinoMcRenderer.rarity(tiers[i + 1] - 1), "up to " + tiers[i + 1]);
        }
        int top = CasinoMcRenderer.rarity(200_000);
        assertTrue((top >> 16 & 0xFF) > (top >> 8 & 0xFF) && (top >> 16 & 0xFF) > (top & 0xFF), "×20 is red");
        assertFalse(seen.add(CasinoMcRenderer.rarity(CasinoGame.MAX_MULTIPLIER)));
    }
}
