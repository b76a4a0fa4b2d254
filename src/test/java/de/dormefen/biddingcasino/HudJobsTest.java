/*
 * Renders the casino HUD, the big-win card and the world board through one session and checks the
 * text they draw, read from the "[hud]" and "[board]" tagged output. Setup turns the casino on and
 * animations off. Tests that change config flags put them back in finally blocks so the shared
 * session keeps its defaults.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.dormefen.bidding.config.ModConfig;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13, 14 and 21: the big-win card, the HUD with its modes, the world board. */
class HudJobsTest {
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() {
        s = Session.start(dir);
        // Without animations the card shows its full amount at once.
        ModConfig.get().animations = false;
        s.run("/bidding casino on");
    }

    /**
     * Runs the hud command and keeps only its [hud] lines; an empty string means nothing was
     * drawn.
     */
    private static String hud() {
        return Session.tagged(s.run("hud"), "[hud]");
    }

    @Test
    void bigWinCardIsShownOnTheHudAndRefusedWhenSwitchedOff() {
        CasinoConfig.get().bigWinCard = false;
        try {
            assertTrue(s.run("/bidding casino bigwin").contains("[chat] [Bidding] The big-win card is switched off."));
            // The refused card must also leave the HUD without its +1,250$ amount.
            assertFalse(hud().contains("+1,250$"));
        } finally {
            CasinoConfig.get().bigWinCard = true;
        }
        s.run("/bidding casino bigwin jackpot", "wait 0.5");
        String hud = hud();
        for (String text : List.of("★ JACKPOT ★", " Streamer", " +1,250$", " Jackpot Draw", " ×100")) {
            assertTrue(hud.contains(text), text + " missing in\n" + hud);
        }
    }

    @Test
    void hudDrawsMiniHudTablesBoardStageAndBadgeAndModesAreSaved() {
        String live = hud();
        assertTrue(live.contains(" CASINO LIVE") && live.contains(" +15 more tables")
                && live.contains(" /pay Streamer <amount>.<code>"), live);

        // A 20,000.30$ Roulette payment leaves one open payout, which the idle mini HUD then
        // reports as 20k$.
        s.run("paid Eve 20000.30");
        assertTrue(s.run("/bidding casino minihud on").contains(
                "[chat] [Bidding] The mini HUD now shows only while games are running."));
        String idle = hud();
        assertTrue(idle.contains(" 1 open payouts · 20k$") && idle.contains(" /pay Streamer <amount>.<code>"), idle);
        assertFalse(idle.contains("CASINO LIVE") || idle.contains("more tables"), idle);

        assertTrue(s.run("/bidding casino hudmode stage").contains("[chat] [Bidding] The games now play on one stage."));
        s.run("/bidding casino test Ann 12.30");
        String stage = hud();
        assertTrue(stage.contains(" Roulette") && stage.contains(" Join now: /pay Streamer <amount>.3")
                && stage.contains(" CASINO LIVE"), stage);

        // With the mini HUD off nothing is drawn; the display key then switches it to always shown
        // and the layout key to stacked tables.
        s.run("/bidding casino minihud off");
        assertEquals("", hud());
        assertTrue(s.run("key display", "key layout").containsAll(List.of(
                "[chat] [Bidding] The mini HUD is now always shown.",
                "[chat] [Bidding] The tables are now stacked on the HUD.")));
        // Waits out the delayed save before casino.json is read.
        s.run("wait 0.4");
        JsonObject saved = JsonParser.parseString(s.read("config/bidding/casino.json")).getAsJsonObject();
        assertEquals("LIVE", saved.get("miniLiveHudMode").getAsString());
        assertEquals("STACKED", saved.get("hudMode").getAsString());
    }

    @Test
    void worldBoardIsDrawnWhenEnabledAndHidesTheHud() {
        CasinoConfig config = CasinoConfig.get();
        config.worldBoardEnabled = true;
        try {
            List<String> out = s.run("wait 0.1", "hud");
            assertTrue(Session.tagged(out, "[board]").contains("CASINO ROYALE • JACKPOT"), out.toString());
            // With hideHud on, the board replaces the HUD; turning hideHud off brings the live HUD
            // back alongside it.
            assertEquals("", Session.tagged(out, "[hud]"));
            config.worldBoardHideHud = false;
            assertTrue(hud().contains(" CASINO LIVE"));
        } finally {
            config.worldBoardEnabled = false;
            config.worldBoardHideHud = true;
        }
    }
}
