/*
 * Checks that casino state written to disk comes back after the manager reloads. The states
 * covered are payouts with their rounds, the pot, lifetime stats (including clamping and trimming
 * of a hand-written file) and custom game definitions. One session with the casino switched on
 * serves all tests. Each test builds state, snapshots it as strings or JSON, calls the reload
 * hooks and compares.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import de.dormefen.bidding.chat.ChatPacketListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What is saved comes back: payouts (with restored rounds), lifetime stats and custom games. */
class PersistenceTest {
    @TempDir
    static Path dir;
    static Session s;
    static CasinoManager m;

    @BeforeAll
    static void start() {
        s = Session.start(dir);
        s.run("/bidding casino on");
        m = CasinoManager.get();
        // A constant random source makes the rounds' outcomes the same on every run.
        m.random = () -> 0L;
    }

    /**
     * Flattens each payout's fields, including `roundId` and `createdAtMs` read as fields, into
     * one pipe-joined string. A null game becomes "-", so whole lists can be compared with
     * `equals`.
     */
    private static List<String> payouts() {
        return m.payouts().stream().map(p -> String.join("|", String.valueOf(p.id()), p.player(),
                String.valueOf(p.amount()), p.reason().name(), p.game() == null ? "-" : p.game().name(),
                String.valueOf(p.roundId), String.valueOf(p.createdAtMs), p.serverKey(), String.valueOf(p.simulated()),
                p.status().name(), String.valueOf(p.sentAtMs()), p.hold(), p.note(), String.valueOf(p.secret()))).toList();
    }

    @Test
    void payoutsSurviveReloadEvenWithoutServerKey() throws Exception {
        // Nul's payment arrives while no server key is known, so its payout is stored with a null
        // key.
        ChatPacketListener.setServerKey(null);
        s.run("paid Nul 5.30");
        ChatPacketListener.setServerKey("localhost");
        CasinoConfig.get().maxBetsPerMinute = 1;
        s.run("paid Ann 12.30", "paid Ann 13.30", "/bidding casino test Tim 5.20", "paid Low 5.30");
        // Marking Low's payout done puts a non-open status into the saved data as well.
        assertTrue(m.markDone(m.payouts().stream().filter(p -> p.player().equals("Low")).findFirst().orElseThrow().id()));
        // Written to disk before the snapshot, so the reload reads the same state that is
        // compared.
        m.flushForTests();
        List<String> before = payouts();
        long pot = m.pot();
        assertTrue(before.size() >= 5, before.toString());

        // Open real payouts pause automatic sending after the reload, until someone resumes it.
        CasinoConfig.get().payoutMode = "AUTO";
        m.reloadForTests();
        assertTrue(m.autoPaused());
        CasinoConfig.get().payoutMode = "MANUAL";
        assertEquals(before, payouts());
        assertEquals(pot, m.pot());
        // The first seat of the first active round is Ann's again, so rounds are restored along
        // with the payouts.
        assertEquals("Ann", m.activeRounds().getFirst().seats().getFirst().player());
        Payout ann = m.payouts().stream().filter(p -> p.reason() == Payout.Reason.WIN).findFirst().orElseThrow();
        assertTrue(ann.secret());
        Payout nul = m.payouts().stream().filter(p -> p.player().equals("Nul")).findFirst().orElseThrow();
        // A missing server key comes back as null.
        assertEquals(null, nul.serverKey());
    }

    @Test
    void lifetimeStatsSurviveReloadAndFileIsTrimmed() throws Exception {
        s.run("paid Bo 12.14", "paid Cy 12.14");
        CasinoRound round = m.activeRounds().stream().filter(r -> r.game() == CasinoGame.TARGET).findFirst().orElseThrow();
        // The first tick reaches the round's join deadline and the second reaches its end, so the
        // round finishes and enters the lifetime stats.
        m.tick(round.joinUntilMs);
        m.tick(round.startedAtMs() + round.durationMs());
        String before = m.lifetime().toJson().toString();
        assertTrue(m.lifetime().total()[0] >= 2);
        m.reloadForTests();
        assertEquals(before, m.lifetime().toJson().toString());

        StringBuilder wins = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            wins.append(i > 1 ? "," : "").append("{\"player\":\"P").append(i).append("\",\"game\":\"Dice\",\"payout\":")
                    .append(i * 100).append(",\"multiplier\":20000,\"at\":1}");
        }
        // Overwrites the saved stats with negative counters and twelve wins paying 100 to 1200.
        // After the reload the negative counters read 0 while paid keeps 7, and only KEEP_WINS
        // wins remain, from P12 down to P3, highest payout first.
        Files.writeString(CasinoManager.lifetimeFile(), "{\"since\":5,\"games\":{\"DICE\":{\"rounds\":-3,\"wagered\":-1,"
                + "\"paid\":7,\"wins\":-2,\"biggest\":-9}},\"players\":[],\"wins\":[" + wins + "]}");
        m.reloadForTests();
        CasinoManager.GameStats dice = m.lifetime().gameStats().getFirst();
        assertEquals("0 0 7 0 0", dice.rounds() + " " + dice.wagered() + " " + dice.paid() + " " + dice.wins() + " " + dice.biggest());
        List<CasinoLifetime.Win> top = m.lifetime().topWins();
        assertEquals(CasinoLifetime.KEEP_WINS, top.size());
        assertEquals("P12 P3", top.getFirst().player() + " " + top.getLast().player());
    }

    @Test
    void customGamesSurviveReload() {
        CustomGames.Def def = CustomGames.create(CasinoGame.Template.SLOTS);
        def.name = "Fruit";
        def.color = 0x33AA55;
        def.icon = "minecraft:emerald";
        def.rows.getFirst().label = "Top";
        // An empty list from save is expected for this definition.
        assertEquals(List.of(), CustomGames.save(def));
        Gson gson = new Gson();
        String before = gson.toJson(CustomGames.defs());
        assertTrue(s.read("config/bidding/casino-games.json").contains("\"id\": \"" + def.id + "\""));

        // Reloading from disk must give the same definitions JSON and register the game's id
        // again.
        CustomGames.load();
        assertEquals(before, gson.toJson(CustomGames.defs()));
        assertNotNull(CasinoGame.byId(def.id));
    }
}
