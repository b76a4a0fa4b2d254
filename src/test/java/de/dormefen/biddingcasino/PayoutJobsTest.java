/*
 * Starts a session on a folder prepared as if a previous run had left AUTO payout mode and one
 * open 12.30$ win for Eve. It then walks the payout modes in order. Joining resets the mode to
 * manual and mentions the open payout once. Auto sends only payouts up to its maximum and waits
 * while stopped, manual refuses pay but prepares the command in a chat box, and semi sends on pay
 * and on the next-payout key. Each test reads state left by the one before, and payout reads the
 * stored payout file after a flush.
 */
package de.dormefen.biddingcasino;

import static de.dormefen.biddingcasino.JobsSupport.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 (join a server) and 5 (payouts), on a run folder left with AUTO mode and one open payout. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PayoutJobsTest {
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void previousSession() throws Exception {
        // Both files are written before Session.start, so the session loads them as leftovers from
        // the earlier run.
        Path cfg = Files.createDirectories(dir.resolve("config/bidding"));
        Files.writeString(cfg.resolve("casino.json"), "{\"payoutMode\": \"AUTO\"}");
        // Eve's open payout of 1230 cents is above the 5$ limit set later, so auto mode holds it.
        Files.writeString(cfg.resolve("casino-payouts.json"), """
                {"nextId": 10, "payouts": [{"id": 5, "player": "Eve", "amount": 1230, "reason": "WIN",
                "game": "ROULETTE", "roundId": 0, "createdAtMs": 1, "serverKey": "localhost",
                "simulated": false, "status": "OPEN", "sentAtMs": 0, "secret": false}]}""");
        s = Session.start(dir);
    }

    static JsonObject payout(String player) throws Exception {
        CasinoManager.get().flushForTests();
        for (JsonElement e : JsonParser.parseString(s.read("config/bidding/casino-payouts.json"))
                .getAsJsonObject().getAsJsonArray("payouts")) {
            if (e.getAsJsonObject().get("player").getAsString().equals(player)) return e.getAsJsonObject();
        }
        throw new AssertionError("no payout for " + player);
    }

    @Test
    @Order(1)
    void joinResetsModeToManualAndHintsOpenPayoutsOnce() {
        // The first empty run produces the join messages; the second produces no chat, so the
        // hints appear only once.
        String chat = chat(s.run(""));
        assertTrue(chat.contains("[Bidding] For safety, the payout mode was reset to manual on joining the server."), chat);
        assertTrue(chat.contains("[Bidding] You have 1 open payouts totalling 12.30$."), chat);
        assertEquals("MANUAL", JsonParser.parseString(s.read("config/bidding/casino.json"))
                .getAsJsonObject().get("payoutMode").getAsString());
        assertEquals("", chat(s.run("")));
    }

    @Test
    @Order(2)
    void autoSendsDuePayoutsUpToTheMaxAndHoldsWhileStopped() throws Exception {
        // While stopped, auto mode sends nothing, so there is no [server] line even after Cid's
        // payment.
        List<String> out = s.run("/bidding casino on", "/bidding casino autopay max 5", "/bidding casino payout auto",
                "/bidding casino stop", "paid Cid 4.30");
        String chat = chat(out);
        assertTrue(chat.contains("[Bidding] Automatic payouts now go up to 5$."), chat);
        assertTrue(chat.contains("[Bidding] Payouts are now sent automatically."), chat);
        assertTrue(chat.contains("[Bidding] Automatic payouts are stopped."), chat);
        assertEquals("", Session.tagged(out, "[server]"));

        // The payout_stop key lifts the stop, and the 4.30$ payout to Cid, under the 5$ maximum,
        // is sent and confirmed.
        out = s.run("key payout_stop", "");
        assertTrue(chat(out).contains("[Bidding] Automatic payouts are running again."));
        assertEquals("[server] /pay Cid 4.30\n[server] You paid Cid 4.30$", Session.tagged(out, "[server]"));
        assertTrue(chat(s.run("/bidding casino autopay")).contains("[Bidding] Payouts are now manual."));
        JsonObject eve = payout("Eve");
        assertEquals("OPEN", eve.get("status").getAsString());
        // Eve stays OPEN with hold "limit" because her 12.30$ is above the automatic maximum.
        assertEquals("limit", eve.get("hold").getAsString());
        assertEquals("CONFIRMED", payout("Cid").get("status").getAsString());
    }

    @Test
    @Order(3)
    void manualRefusesPayButPreparesTheCommandWhichTheServerConfirms() throws Exception {
        List<String> out = s.run("/bidding casino pay");
        assertTrue(chat(out).contains("[Bidding] Payouts are manual; use the casino screen or switch the mode."));
        assertEquals("", Session.tagged(out, "[server]"));

        s.run("/bidding casino prepare");
        // prepare opens a chat screen prefilled with Eve's command, and key code 257 (Enter) sends
        // it.
        ChatScreen box = (ChatScreen) Minecraft.getInstance().gui.screen();
        assertEquals("/pay Eve 12.30", box.initial());
        box.keyPressed(new KeyEvent(257, 0, 0));
        assertTrue(s.run("").contains("[server] You paid Eve 12.30$"));
        assertEquals("DONE", payout("Eve").get("status").getAsString());
        // The German game log records the payout as done and confirmed.
        assertTrue(JobsSupport.logLine(s, "AUSZAHLUNG: ERLEDIGT \\| SPIELER: Eve ").contains("bestätigt"));

        // With Eve confirmed, nothing is left for the prepare key.
        assertTrue(chat(s.run("key payout_prepare")).contains("[Bidding] There is no open payout."));
    }

    @Test
    @Order(4)
    void semiSendsOnPayAndOnTheNextKey() {
        // In semi mode, pay sends one payout, Fay's, and Gus's waits until the payout_next key
        // sends it.
        List<String> out = s.run("/bidding casino payout semi", "paid Fay 5.30", "paid Gus 6.30", "/bidding casino pay");
        assertTrue(chat(out).contains("[Bidding] Payouts are now semi-automatic."));
        assertTrue(chat(out).contains("[Bidding] The payout was sent."));
        assertEquals("[server] /pay Fay 5.30\n[server] You paid Fay 5.30$", Session.tagged(out, "[server]"));

        assertTrue(s.run("key payout_next").contains("[server] /pay Gus 6.30"));
    }
}
