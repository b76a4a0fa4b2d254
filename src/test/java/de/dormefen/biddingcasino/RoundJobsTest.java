/*
 * Plays full tables through one shared session and checks what rounds emit. It covers played
 * sounds and chat notices under their on/off switches, the German line in the game log file, the
 * log command that opens that file, and the OBS JSON snapshot and page. `fullTable` seats four
 * payers with one amount, which starts a round at once, and `soundsSince` compares the sound
 * manager's played list against an earlier size.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.dormefen.bidding.util.Money;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15, 19 and 20: round sounds and chat notices, the game log, the OBS overlay. */
class RoundJobsTest {
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() {
        s = Session.start(dir);
        s.run("/bidding casino on");
    }

    /** Four payments fill a table, so its round starts at once; then waits the given seconds. */
    private static List<String> fullTable(String amount, String prefix, double wait) {
        // The cent part of the amount picks the table: 10.20 lands at Dice, 10 at Coin Flip and
        // 10.40 at Card Poker, as the asserts show.
        return s.run("paid " + prefix + "1 " + amount, "paid " + prefix + "2 " + amount,
                "paid " + prefix + "3 " + amount, "paid " + prefix + "4 " + amount, "wait " + wait);
    }

    /**
     * Returns the sounds played from index `from` on, so earlier tests' sounds don't count.
     */
    private static Set<SoundEvent> soundsSince(int from) {
        List<SoundInstance> played = Minecraft.getInstance().getSoundManager().played();
        return played.subList(from, played.size()).stream().map(SoundInstance::sound).collect(Collectors.toSet());
    }

    @Test
    void roundSoundsAndChatNoticesFollowTheirSwitches() {
        assertTrue(s.run("/bidding casino sounds off", "/bidding casino chat off").containsAll(List.of(
                "[chat] [Bidding] Game sounds are off.", "[chat] [Bidding] Casino messages in chat are off.")));
        int from = Minecraft.getInstance().getSoundManager().played().size();
        // With both switches off, the Dice round plays no pot-hit sound and writes no " at Dice
        // with " line.
        String silent = Session.tagged(fullTable("10.20", "D", 3.4), "[chat]");
        assertFalse(soundsSince(from).contains(SoundEvents.DECORATED_POT_HIT));
        assertFalse(silent.contains(" at Dice with "), silent);

        assertTrue(s.run("/bidding casino sounds on", "/bidding casino chat on").containsAll(List.of(
                "[chat] [Bidding] Game sounds are on.", "[chat] [Bidding] Casino messages in chat are on.")));
        from = Minecraft.getInstance().getSoundManager().played().size();
        List<String> loud = fullTable("10", "C", 3.4);
        assertTrue(soundsSince(from).contains(SoundEvents.STONE_BUTTON_CLICK_ON));
        // Each of the four players gets one line, either lost or won ×2 with 20$ back.
        assertEquals(4, loud.stream().filter(l -> l.matches(
                "\\[chat] \\[Bidding] C\\d at Coin Flip with 10\\$: (lost|won ×2 \\(20\\$\\))\\.")).count(), loud.toString());
    }

    @Test
    void everyRoundWritesAGermanLogLineAndLogHandsTheFileOn() throws Exception {
        s.run("paid Lea 12.30");
        Path log = dir.resolve("logs/casino_games.log");
        String line = "";
        // The line may not be in the file right away, so the file is polled up to 40 times, 50 ms
        // apart, for about two seconds.
        for (int i = 0; i < 40 && line.isEmpty(); i++) {
            Thread.sleep(50);
            line = !Files.exists(log) ? "" : Files.readAllLines(log).stream()
                    .filter(l -> l.contains("SPIELER: Lea ")).findFirst().orElse("");
        }
        // 12.30 is a roulette bet; the line carries game, player, bet, result, odds, winnings and
        // status with German labels.
        assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d [\\d:.]+] SPIEL: ROULETTE +\\| SPIELER: Lea +\\| EINSATZ: 12\\.30\\$ +"
                + "\\| ERGEBNIS: Kugel \\d+, Tipp \\d+: .+ \\((GEWINN|VERLUST)\\) +\\| QUOTE: ×[\\d.]+ +\\| GEWINN: \\S+ +"
                + "\\| STATUS: (AUSZAHLUNG VORGEMERKT|KEIN GEWINN)"), line);
        List<String> out = s.run("/bidding casino log");
        assertTrue(out.contains("[open] " + log.toAbsolutePath()), out.toString());
        assertTrue(out.contains("[chat] [Bidding] The game log was opened."));
    }

    @Test
    void obsSnapshotHasTablesSeatsResultsAndPotAndThePageRunsTheScript() {
        long pot = CasinoManager.get().pot();
        fullTable("10.40", "O", 0);
        // Ticking ten seconds ahead moves the full table into its RESULT phase before the
        // snapshot.
        CasinoManager.get().tick(System.currentTimeMillis() + 10_000);
        List<String> out = s.run("obs");
        // Cutting six characters removes the "[obs] " prefix and leaves the JSON.
        JsonObject snapshot = JsonParser.parseString(out.stream().filter(l -> l.startsWith("[obs] {"))
                .findFirst().orElseThrow().substring(6)).getAsJsonObject();
        // 1 % of each 10.40$ bet goes to the pot.
        assertEquals(Money.format(pot + 40), snapshot.get("pot").getAsString());
        // The amounts being asserted are 40 cents for four bets, so each 1 % share of 1040 cents
        // counts as 10, not 10.4.
        JsonObject table = snapshot.getAsJsonArray("tables").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(t -> t.get("game").getAsString().equals("Card Poker")).findFirst().orElseThrow();
        assertEquals("RESULT", table.get("phase").getAsString());
        List<JsonObject> seats = table.getAsJsonArray("seats").asList().stream().map(JsonElement::getAsJsonObject).toList();
        assertEquals(List.of("O1", "O2", "O3", "O4"), seats.stream().map(o -> o.get("name").getAsString()).toList());
        for (JsonObject seat : seats) {
            assertEquals("10.40$", seat.get("bet").getAsString());
            assertTrue(seat.has("won") && seat.has("multiplier") && seat.has("payout") && seat.has("detail"), seat.toString());
        }
        assertTrue(snapshot.has("top") && snapshot.has("recent"));
        Path page = dir.resolve("obs/casino.html");
        assertTrue(out.contains("[obs] page " + page.toAbsolutePath()));
        String html = s.read("obs/casino.html");
        assertTrue(html.contains("window.renderCasino = (root, snapshot, texts) =>"));
        assertTrue(html.contains("\"game\":\"Card Poker\""));
    }
}
