package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start with a hand-edited casino.json and casino-games.json: the config is clamped, unknown
 * CUSTOM_ settings are pruned, a loaded custom game keeps its own, and invalid custom games are skipped.
 */
class ConfigRulesTest {
    @TempDir
    static Path dir;

    private static final String ROWS = "\"rows\":[{\"weight\":1,\"multiplier\":30000,\"item\":\" Diamond \"},"
            + "{\"weight\":3,\"multiplier\":0,\"item\":\"dirt\"}]";

    @Test
    void startCleansConfigAndKeepsCustomGameSettings() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config/bidding"));
        Files.writeString(config.resolve("casino-games.json"), "{\"version\":1,\"games\":["
                + "{\"id\":\"CUSTOM_KEPT\",\"name\":\" Lucky\\u0007  Box \",\"code\":21,\"template\":\"CRATE\",\"color\":-1," + ROWS + "},"
                + "{\"id\":\"CUSTOM_KEPT\",\"name\":\"Twin\",\"code\":22,\"template\":\"CRATE\"," + ROWS + "},"
                + "{\"id\":\"CUSTOM_CLASH\",\"name\":\"Clash\",\"code\":21,\"template\":\"CRATE\"," + ROWS + "},"
                + "{\"id\":\"bad id\",\"name\":\"Bad\",\"code\":23,\"template\":\"CRATE\"," + ROWS + "}]}");
        Files.writeString(config.resolve("casino.json"), """
                {"enabled":true,"houseEdge":99,"payoutIntervalMs":10,"maxBetsPerMinute":0,"potPercent":50,
                 "happyHourEdge":0,"lastCallSeconds":999,"hudMode":"stage","miniLiveHudMode":"ACTIVITY",
                 "stageX":7,"stageScale":9,"worldBoardDistance":9,"stageWidth":10,
                 "games":{"COINFLIP":{"minBet":0,"customMultiplier":5000000,"hudScale":0.1,"hudWidth":5,"hudX":-3},
                          "DICE":null,"CUSTOM_KEPT":{"minBet":5000,"maxBet":20000},"CUSTOM_GONE":{"minBet":7000}}}""");
        Session s = Session.start(dir);

        CasinoConfig c = CasinoConfig.get();
        assertEquals("40 1000 1 10 1 120 STAGE ON 1.0 2.5 3.4 240",
                Stream.of(c.houseEdge, c.payoutIntervalMs, c.maxBetsPerMinute, c.potPercent, c.happyHourEdge,
                        c.lastCallSeconds, c.hudMode, c.miniLiveHudMode, c.stageX, c.stageScale,
                        c.worldBoardDistance, c.stageWidth).map(String::valueOf).reduce((a, b) -> a + " " + b).get());
        CasinoConfig.GameSettings coin = c.games.get("COINFLIP");
        assertEquals("1 1000000 0.85 220 0.0", coin.minBet + " " + coin.customMultiplier + " " + coin.hudScale
                + " " + coin.hudWidth + " " + coin.hudX);
        assertEquals(1_000L, c.games.get("DICE").minBet);
        assertTrue(Arrays.stream(CasinoGame.values()).allMatch(g -> c.games.containsKey(g.name())));

        CasinoGame kept = CasinoGame.byId("CUSTOM_KEPT");
        assertNotNull(kept);
        assertEquals(1, CasinoGame.customs().size());
        CustomGames.Def def = CustomGames.def("CUSTOM_KEPT");
        assertEquals("Lucky Box 21 16777215 minecraft:diamond", def.name + " " + def.code + " " + def.color
                + " " + def.rows.get(0).item);
        assertTrue(s.host.chat().contains("[Bidding] 3 own games were invalid and skipped; a copy of the file was kept."),
                s.host.chat().toString());
        try (Stream<Path> files = Files.list(config)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("casino-games.broken-")).count());
        }

        assertEquals(5_000L, c.game(kept).minBet);
        assertEquals(20_000L, c.game(kept).maxBet);
        assertFalse(c.games.containsKey("CUSTOM_GONE"));
        CasinoConfig.flushSave();
        JsonObject saved = JsonParser.parseString(s.read("config/bidding/casino.json")).getAsJsonObject();
        assertEquals(40, saved.get("houseEdge").getAsInt());
        JsonObject games = saved.getAsJsonObject("games");
        assertEquals(20_000L, games.getAsJsonObject("CUSTOM_KEPT").get("maxBet").getAsLong());
        assertFalse(games.has("CUSTOM_GONE"));

        s.run("paid Ann 30.21");
        Payout refund = CasinoManager.get().payouts().getFirst();
        assertEquals("Ann REFUND below_min CUSTOM_KEPT", refund.player() + " " + refund.reason() + " "
                + refund.note() + " " + refund.game().name());
    }
}
