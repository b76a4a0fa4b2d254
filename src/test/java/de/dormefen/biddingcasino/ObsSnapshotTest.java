/*
 * Drives one roulette round through its joining, playing and result phases and checks the JSON
 * that CasinoObs.build returns at each phase. It then checks the casino-wide happy hour,
 * last-call, guide and switched-off fields. Session.start prepares a temporary folder, a random
 * source pinned to 0 fixes the draw, and CasinoManager.tick moves the round from phase to phase.
 * Each build call uses a time taken from the round's own joinUntilMs, startedAtMs and durationMs.
 * The steps build on each other's state and must stay in the order written.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OBS snapshot through a roulette round (always a straight hit) and the casino-wide fields. */
class ObsSnapshotTest {
    /**
     * Static, so the class shares a single folder, which Session.start writes into.
     */
    @TempDir
    static Path dir;

    /**
     * Fails unless the snapshot holds exactly one table, and prints the whole snapshot so the
     * failure shows what was there.
     */
    private static JsonObject table(JsonObject snapshot) {
        JsonArray tables = snapshot.getAsJsonArray("tables");
        assertEquals(1, tables.size(), snapshot.toString());
        return tables.get(0).getAsJsonObject();
    }

    private static JsonObject seat(JsonObject table, int i) {
        return table.getAsJsonArray("seats").get(i).getAsJsonObject();
    }

    @Test
    void snapshotFollowsRoundAndCasinoState() {
        Session s = Session.start(dir);
        CasinoManager m = CasinoManager.get();
        // A random source that always returns 0 fixes the outcome; the result checks below expect
        // the "Ball 0, pick 0: Straight hit" this draw produces.
        m.random = () -> 0L;
        // Unlisting dice keeps it out of the guide, which later holds one game fewer than
        // CasinoGame.values().
        CasinoConfig.get().game(CasinoGame.DICE).listed = false;
        // The three .30 payments seat Ann and Bob. Ann's second payment shows up as one entry in
        // waiting and next, not as a third seat.
        s.run("/bidding casino on", "paid Ann 12.30", "paid Bob 12.30", "paid Ann 13.30");
        CasinoRound round = m.activeRounds().getFirst();

        // At 1001 ms before the join window closes, joinLeft reads 2, and at 1000 ms it reads 1.
        // This pins where remaining milliseconds turn into whole seconds.
        JsonObject joining = CasinoObs.build(round.joinUntilMs - 1001, false);
        assertEquals("ACTIVE", joining.get("status").getAsString());
        assertEquals("0.37$", joining.get("pot").getAsString());
        assertEquals(1, joining.get("waiting").getAsInt());
        assertFalse(joining.get("german").getAsBoolean());
        JsonObject t = table(joining);
        assertEquals("roulette", t.get("key").getAsString());
        assertEquals(".3", t.get("code").getAsString());
        assertEquals("JOINING", t.get("phase").getAsString());
        assertEquals(0f, t.get("progress").getAsFloat());
        assertEquals(2, t.get("joinLeft").getAsLong());
        assertEquals(1, table(CasinoObs.build(round.joinUntilMs - 1000, false)).get("joinLeft").getAsLong());
        assertEquals(1, t.get("waiting").getAsInt());
        assertEquals("[\"Ann\"]", t.get("next").toString());
        assertEquals("/pay Streamer <amount>.3", t.get("command").getAsString());
        assertEquals("roulette", t.get("view").getAsString());
        assertEquals("Bob", seat(t, 1).get("name").getAsString());
        assertEquals("12.30$", seat(t, 0).get("bet").getAsString());
        assertEquals("#38BDF8", seat(t, 1).get("color").getAsString());
        assertFalse(seat(t, 0).has("visual"));
        assertFalse(seat(t, 0).has("won"));

        // Ticking at joinUntilMs ends joining and starts play. From then on, progress is the
        // elapsed part of durationMs counted from startedAtMs.
        m.tick(round.joinUntilMs);
        long mid = round.startedAtMs() + round.durationMs() / 2;
        t = table(CasinoObs.build(mid, false));
        assertEquals("PLAYING", t.get("phase").getAsString());
        assertEquals(0.5f, t.get("progress").getAsFloat(), 0.01f);
        assertEquals(0, t.get("joinLeft").getAsLong());
        assertEquals("[0,0]", seat(t, 0).get("visual").toString());
        assertTrue(seat(t, 0).get("seatT").getAsFloat() > seat(t, 1).get("seatT").getAsFloat());
        assertFalse(seat(t, 0).has("won"));

        long end = round.startedAtMs() + round.durationMs();
        // A tick at the round's end settles it. Passing true to build switches to German
        // formatting, which shows as comma decimals in the bet and payout.
        m.tick(end);
        JsonObject result = CasinoObs.build(end, true);
        assertTrue(result.get("german").getAsBoolean());
        t = table(result);
        assertEquals("RESULT", t.get("phase").getAsString());
        assertEquals(1f, t.get("progress").getAsFloat());
        assertTrue(t.get("big").getAsBoolean());
        JsonObject ann = seat(t, 0);
        assertEquals("12,30$", ann.get("bet").getAsString());
        // Ann's 12.30$ at ×26 gives the 319.80$ payout checked below.
        assertTrue(ann.get("won").getAsBoolean() && ann.get("profit").getAsBoolean() && ann.get("big").getAsBoolean());
        assertFalse(ann.get("jackpot").getAsBoolean());
        assertEquals("×26", ann.get("multiplier").getAsString());
        assertEquals("319,80$", ann.get("payout").getAsString());
        assertEquals("Ball 0, pick 0: Straight hit", ann.get("detail").getAsString());
        JsonArray top = result.getAsJsonArray("top");
        assertEquals(2, top.size());
        assertEquals("319,80$", top.get(0).getAsJsonObject().get("amount").getAsString());
        JsonArray recent = result.getAsJsonArray("recent");
        assertEquals(2, recent.size());
        assertTrue(recent.get(0).getAsJsonObject().get("big").getAsBoolean());
        assertFalse(result.has("happy") || result.has("lastCall"));

        // Starts a 30-minute happy hour at edge 5, which the snapshot reports as rtp 95 with more
        // than 29 minutes left.
        s.run("/bidding casino happyhour 30 5");
        long now = System.currentTimeMillis();
        // The next-auction time is pinned 10 s after now, so lastCall.remainingMs comes out at
        // exactly 10000.
        m.nextAuctionAt = () -> now + 10_000;
        JsonObject state = CasinoObs.build(now, false);
        JsonObject happy = state.getAsJsonObject("happy");
        assertEquals(95, happy.get("rtp").getAsInt());
        assertTrue(happy.get("remainingMs").getAsLong() > 29 * 60_000L);
        assertEquals("Players get 95% back", happy.get("text").getAsString());
        assertEquals(10_000, state.getAsJsonObject("lastCall").get("remainingMs").getAsLong());
        JsonObject guide = state.getAsJsonObject("guide");
        assertEquals("/pay Streamer <amount>.<code>", guide.get("command").getAsString());
        assertTrue(guide.get("example").getAsString().startsWith("Example: /pay Streamer 100.10 for "), guide.toString());
        JsonArray games = guide.getAsJsonArray("games");
        assertEquals(CasinoGame.values().length - 1, games.size());
        JsonObject first = games.get(0).getAsJsonObject();
        assertEquals("whole", first.get("code").getAsString());
        assertEquals("10$", first.get("min").getAsString());
        assertFalse(games.toString().contains("\".2\""));

        // The pot percent is set to 0 before switching off, so the off-state snapshot shows a
        // blank pot and drops the guide and lastCall.
        CasinoConfig.get().potPercent = 0;
        s.run("/bidding casino off");
        JsonObject off = CasinoObs.build(now, false);
        assertEquals("", off.get("pot").getAsString());
        assertFalse(off.get("enabled").getAsBoolean());
        assertFalse(off.has("guide") || off.has("lastCall"));
    }
}
