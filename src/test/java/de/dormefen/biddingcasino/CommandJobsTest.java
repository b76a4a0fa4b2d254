/*
 * Drives the casino's chat commands and keybinds through one shared Session, then checks the chat
 * replies and the casino.json written afterwards. The tests run in the given order against the
 * same session and config file, so later tests depend on earlier state. The first test leaves the
 * casino on, and the third test expects the 15$ Roulette minimum set by the second. Saved settings
 * are read back through saved(), which first waits out the delayed write.
 */
package de.dormefen.biddingcasino;

import static de.dormefen.biddingcasino.JobsSupport.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 (on/off), 7 (game settings), 9 (happy hour), 10 (advertise) and 11 (demo) by command. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandJobsTest {
    /**
     * Static, so the one session started before all tests keeps its files across them.
     */
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() {
        s = Session.start(dir);
    }

    /** casino.json as saved (the config is written 250 ms after a change). */
    static JsonObject saved() {
        // 0.4 s is longer than the 250 ms save delay, so the file read next already holds the last
        // change.
        s.run("wait 0.4");
        return JsonParser.parseString(s.read("config/bidding/casino.json")).getAsJsonObject();
    }

    /**
     * The saved "games" object is keyed by each game's enum name, such as "ROULETTE" or "DICE".
     */
    static JsonObject game(JsonObject cfg, String id) {
        return cfg.getAsJsonObject("games").getAsJsonObject(id);
    }

    @Test
    @Order(1)
    void casinoSwitchesByKeyAndCommand() {
        // The toggle key is expected to turn the casino on, so the fresh session starts with it
        // off.
        assertTrue(chat(s.run("key toggle")).contains("[Bidding] The casino is now on."));
        assertTrue(saved().get("enabled").getAsBoolean());
        assertTrue(chat(s.run("/bidding casino off")).contains("[Bidding] The casino is now off."));
        assertEquals(false, saved().get("enabled").getAsBoolean());
        assertTrue(chat(s.run("/bidding casino on")).contains("[Bidding] The casino is now on."));
    }

    @Test
    @Order(2)
    void gameSettingsAreShownAndSaved() {
        // Codes, names and "all" are all accepted as targets: ".1" and "dropper" both address
        // Plinko Dropper, and "3" addresses Roulette.
        String chat = chat(s.run("/bidding casino limit roulette 20 500", "/bidding casino max wuerfel 5",
                "/bidding casino mult .1 5.5", "/bidding casino crash real", "/bidding casino limit 3",
                "/bidding casino mult dropper", "/bidding casino games"));
        for (String line : List.of("Bets for Roulette now go from 20$ to 500$.", "The maximum bet for Dice is now 5$.",
                "The multiplier for Plinko Dropper is now ×5.5.", "Crash now pays the real crash multiplier.",
                "Roulette: bets from 20$ to 500$.", "Plinko Dropper: ×5.5 (custom)", "Casino games of Streamer:",
                ".3 Roulette: 20$ to 500$, up to ×26, On", ".1 Plinko Dropper: 10$ to 10,000$, up to ×5.5, On",
                "House edge 10%: players get 90% back on average.")) {
            assertTrue(chat.contains("[Bidding] " + line), line);
        }
        // The games listing has one ", up to ×" line per entry of CasinoGame.values().
        assertEquals(CasinoGame.values().length, chat.lines().filter(l -> l.contains(", up to ×")).count());
        JsonObject cfg = saved();
        // Amounts are saved in cents and multipliers in ten-thousandths: 20$ becomes 2000, 500$
        // becomes 50000 and ×5.5 becomes 55000.
        assertEquals(List.of(2000L, 50000L, 500L, 500L, 55000L), List.of(game(cfg, "ROULETTE").get("minBet").getAsLong(),
                game(cfg, "ROULETTE").get("maxBet").getAsLong(), game(cfg, "DICE").get("minBet").getAsLong(),
                game(cfg, "DICE").get("maxBet").getAsLong(), game(cfg, "DROPPER").get("customMultiplier").getAsLong()));
        assertTrue(game(cfg, "CRASH").get("crashReal").getAsBoolean());

        chat = chat(s.run("/bidding casino min all 15", "/bidding casino mult all std"));
        assertTrue(chat.contains("[Bidding] The minimum bet for all games is now 15$."));
        assertTrue(chat.contains("[Bidding] The multiplier for all games is now the default."));
        cfg = saved();
        // Setting every minimum to 15$ also lifts Dice's 5$ maximum to 1500, and "std" clears the
        // custom multiplier to 0.
        assertEquals(List.of(1500L, 50000L, 1500L, 1500L, 0L), List.of(game(cfg, "ROULETTE").get("minBet").getAsLong(),
                game(cfg, "ROULETTE").get("maxBet").getAsLong(), game(cfg, "DICE").get("minBet").getAsLong(),
                game(cfg, "DICE").get("maxBet").getAsLong(), game(cfg, "DROPPER").get("customMultiplier").getAsLong()));
    }

    @Test
    @Order(3)
    void unknownGameAndInvalidLimitAreRefused() {
        String chat = chat(s.run("/bidding casino limit foo", "/bidding casino mult foo 2", "/bidding casino min foo 5",
                "/bidding casino limit 3 500 20"));
        // Splitting with limit -1 yields one more piece than there are matches, so this counts the
        // refusals for the three commands that name foo.
        assertEquals(3, chat.split("Unknown game: foo\\. Use a code, a name or all\\.", -1).length - 1, chat);
        assertTrue(chat.endsWith("[Bidding] That amount is not valid."), chat);
        // The refused range, with a 500$ minimum over a 20$ maximum, left the 15$ minimum from the
        // previous test unchanged.
        assertEquals(1500L, game(saved(), "ROULETTE").get("minBet").getAsLong());
    }

    @Test
    @Order(4)
    void happyHourLowersTheEdgeUntilStopped() {
        // The second start is refused because 10% is not below the normal edge, and the second off
        // finds nothing to stop.
        List<String> out = s.run("/bidding casino happyhour 30 3", "diagnostics", "/bidding casino happyhour 30 10",
                "/bidding casino happyhour off", "/bidding casino happyhour off");
        assertEquals("[chat] [Bidding] Happy hour for 30 minutes: house edge 3%, players get 97% back.\n"
                + "[chat] [Bidding] The happy hour edge must be lower than the normal 10%.\n"
                + "[chat] [Bidding] The happy hour was stopped.\n"
                + "[chat] [Bidding] No happy hour is running.", chat(out));
        // diagnostics runs while the 3% happy hour is active, so its tagged output must report it.
        assertTrue(Session.tagged(out, "[diagnostics]").contains(" · happy hour 3% ("), String.join("\n", out));
    }

    @Test
    @Order(5)
    void advertiseSendsOneLineThenWaitsAndNeedsAConnection() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // Without a connection advertise refuses; the connection is put back right after the call
        // so later steps and tests still have one.
        mc.setConnection(null);
        List<String> out = s.run("/bidding casino advertise");
        mc.setConnection(connection);
        assertEquals("[chat] [Bidding] You are not connected to a server, so no advert was sent.", chat(out));

        // Of two adverts in a row, only the first reaches the server and the second hits the wait.
        out = s.run("/bidding casino advertise", "/bidding casino advertise");
        String server = Session.tagged(out, "[server]");
        assertTrue(server.startsWith("[server] Casino at Streamer: bet with /pay Streamer <amount>.<code> · .1 "), server);
        assertEquals(1, server.lines().count());
        // The advert must fit on one line of at most 250 characters after the "[server] " tag.
        assertTrue(server.length() <= "[server] ".length() + 250);
        assertEquals("[chat] [Bidding] Please wait a little before advertising again.", chat(out));
    }

    @Test
    @Order(6)
    void demoPlacesASimulatedBetAtEveryTable() {
        // While an auction runs the tables count as not running, so demo is refused; the state
        // goes back to IDLE before the assert so a failure cannot leave the auction running.
        AuctionManager.get().setState(AuctionState.RUNNING, 0);
        String paused = chat(s.run("/bidding casino demo"));
        AuctionManager.get().setState(AuctionState.IDLE, 0);
        assertEquals("[chat] [Bidding] The tables are not running right now.", paused);
        // Once idle, demo places one simulated bet per entry of CasinoGame.values(), built-in or
        // custom.
        assertEquals("[chat] [Bidding] Demo bets placed at " + CasinoGame.values().length + " tables.",
                chat(s.run("/bidding casino demo")));
    }
}
