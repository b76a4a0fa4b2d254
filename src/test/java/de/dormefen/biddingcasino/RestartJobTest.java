/*
 * Builds casino state in this JVM: a raised auto maximum, a custom coin flip game with limits,
 * open payouts (one without a server key) and a finished round. It then stops the host and twice
 * starts ExampleHost in a fresh JVM on the same run folder. Each restart is fed commands through
 * standard input, and its output lines are checked for the open-payout hint (exactly once), the
 * diagnostics line, the game's limits, a handled payment and the lifetime stats. The widget
 * positions are read before the stop because the child process only receives them as text in click
 * commands.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.chat.ChatPacketListener;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.Money;
import de.dormefen.example.ExampleHost;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: after a stop, the game starts again (twice, each in a fresh JVM) with everything it had. */
class RestartJobTest {
    @TempDir
    static Path dir;

    @Test
    @Timeout(90)
    void configCustomGamesOpenPayoutsAndLifetimeStatsComeBack() throws Exception {
        Session s = Session.start(dir);
        ModConfig.get().animations = false;
        // The restarted diagnostics must still show "auto max 123$".
        s.run("/bidding casino on", "/bidding casino autopay max 123", "/bidding casino editor");
        Widgets.click(s, "+ New game");
        s.run("click " + Widgets.textAt(s, "Coin flip"));
        Widgets.click(s, "Save");
        s.run("esc", "/bidding casino");
        String topTab = Widgets.at(s, "Top");
        s.run("click " + topTab);
        String totalChip = Widgets.textAt(s, "Total");
        // Per the expected notice, limit 19 gives the game with code 19 bets from 20$ to 500$. The
        // 1000.19 payments then lie above that range.
        s.run("esc", "/bidding casino limit 19 20 500", "paid Eve 1000.19");
        // A payment while no server key is known: its refund is stored without one.
        ChatPacketListener.setServerKey(null);
        s.run("paid Bob 1000.19");
        ChatPacketListener.setServerKey("localhost");
        // Four 20$ bets give the "4 rounds · 80$ bet" stats line expected after each restart.
        s.run("paid A 20", "paid B 20", "paid C 20", "paid D 20");
        CasinoManager casino = CasinoManager.get();
        casino.tick(System.currentTimeMillis() + 10_000);
        assertTrue(casino.openPayoutCount() >= 2);
        // Built before the stop from the live counts, so every restart must report exactly the
        // same open payouts.
        String hint = "[chat] [Bidding] You have %d open payouts totalling %s."
                .formatted(casino.openPayoutCount(), Money.format(casino.openPayoutTotal()));
        s.host.stop();

        // The second run starts from a folder the first restart already wrote, so state must also
        // survive a restart of a restart.
        for (int run = 1; run <= 2; run++) {
            List<String> out = restart("diagnostics", "/bidding casino limit 19", "paid Cy" + run + " 30.19",
                    "/bidding casino", "wait 0.3", "click " + topTab, "click " + totalChip, "screen", "quit");
            String all = String.join("\n", out);
            assertEquals(1, out.stream().filter(hint::equals).count(), "run " + run + ":\n" + all);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[diagnostics] Casino-Addon: ACTIVE")
                    && l.contains(" · auto max 123$")), all);
            assertTrue(out.contains("[chat] [Bidding] Coin flip: bets from 20$ to 500$."), all);
            assertTrue(out.contains("[core] Cy" + run + " paid you $30.19 -> HANDLED"), all);
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[text] \\d+,\\d+ Since .+: 4 rounds · 80\\$ bet.*")), all);
        }
    }

    /** Starts the example host in a new JVM on the same run folder, feeds it the lines, returns its output. */
    private static List<String> restart(String... lines) throws IOException, InterruptedException {
        // A LinkedHashSet keeps the class path entries in order and drops the duplicates added
        // from the loader's URLs.
        Set<String> classPath = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // A launcher may load the tests through its own class loader instead of the class path.
        if (RestartJobTest.class.getClassLoader() instanceof URLClassLoader loader) {
            Arrays.stream(loader.getURLs()).map(u -> Path.of(u.getPath()).toString()).forEach(classPath::add);
        }
        // Starts the same java executable as this JVM and points it at the test's run folder.
        // Standard error is merged into the output so both are read as one stream.
        Process host = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", String.join(File.pathSeparator, classPath), "-Djoml.nounsafe=true",
                "-Dbidding.runDir=" + dir, ExampleHost.class.getName()).redirectErrorStream(true).start();
        // Closing standard input after writing tells the child that no more lines follow.
        try (OutputStream in = host.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading all output before waiting keeps the child from blocking on a full pipe; the read
        // ends when the child closes its output.
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(host.waitFor(30, TimeUnit.SECONDS));
        return out.lines().toList();
    }
}
