/*
 * Records casino rounds and payout actions in two ways. addHistory keeps an in-memory,
 * newest-first list of up to 100 HistoryEntry records, which recent() hands out as snapshots.
 * logGame and logPayoutAction format one text line on the calling thread and pass it to a single
 * daemon writer thread, which appends it to logs/casino_games.log in the game directory, so lines
 * land in the order they were submitted. shutdown stops accepting work and waits briefly for
 * queued lines.
 */
package de.dormefen.biddingcasino;

import de.dormefen.bidding.compat.McCompat;
import de.dormefen.bidding.util.Money;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Protokolliert Spiel- und Auszahlungsaktionen in {@code logs/casino_games.log}.
 * Das Schreiben erfolgt über einen eigenen Hintergrund-Thread.
 */
public final class CasinoGameLog {
    /**
     * Both formatters use the system default zone, so logged times follow the local clock.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter SHORT_TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * One daemon thread, so appends never interleave and do not keep the JVM running.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Casino-GameLog");
        t.setDaemon(true);
        return t;
    });
    private static final int MAX_RECENT = 100;

    /**
     * addHistory sets status to VORGEMERKT when payout is positive and to BEENDET otherwise.
     */
    public record HistoryEntry(long timestampMs, CasinoGame game, String player, long bet, int multiplier, String resultText, long payout, boolean win, String status) {
        public String formattedTime() {
            return SHORT_TIME.format(Instant.ofEpochMilli(timestampMs));
        }
    }

    /**
     * Guarded by the class lock of the synchronized addHistory and recent; index 0 holds the
     * newest entry.
     */
    private static final List<HistoryEntry> RECENT = new ArrayList<>();
    private CasinoGameLog() {}

    public static Path file() { return FabricLoader.getInstance().getGameDir().resolve("logs").resolve("casino_games.log"); }

    public static synchronized void addHistory(long now, CasinoGame game, String player, long bet, int multiplier, String resultText, long payout, boolean win) {
        // Inserting at 0 and trimming the last element keeps the list newest-first and capped, so
        // the 101st add drops the oldest entry.
        RECENT.add(0, new HistoryEntry(now, game, player, bet, multiplier, resultText, payout, win, payout > 0 ? "VORGEMERKT" : "BEENDET"));
        if (RECENT.size() > MAX_RECENT) { RECENT.remove(RECENT.size() - 1); }
    }

    public static void logGame(long now, CasinoGame game, String player, long bet, int multiplier, String resultText, long payout, boolean win, boolean test) {
        String formattedTime = TIMESTAMP.format(Instant.ofEpochMilli(now));
        String multFormatted = CasinoManager.formatMultiplier(multiplier);
        // Fixed-width columns keep lines aligned, and longer values push later columns right. The
        // status text depends on win, not on payout, and test rounds get a SIMULATION suffix.
        String line = String.format("[%s] SPIEL: %-10s | SPIELER: %-16s | EINSATZ: %-10s | ERGEBNIS: %-24s | QUOTE: %-6s | GEWINN: %-10s | STATUS: %s%s%n",
                formattedTime,
                game.name(),
                player,
                Money.compact(bet),
                resultText + (win ? " (GEWINN)" : " (VERLUST)"),
                multFormatted,
                Money.compact(payout),
                win ? "AUSZAHLUNG VORGEMERKT" : "KEIN GEWINN",
                test ? " [SIMULATION]" : "");
        // The line is built before it is queued, so its timestamp comes from now and not from when
        // the write runs.
        WRITER.execute(() -> write(line));
    }

    public static void logPayoutAction(long now, String action, String player, long amount, String details) {
        String formattedTime = TIMESTAMP.format(Instant.ofEpochMilli(now));
        String line = String.format("[%s] AUSZAHLUNG: %-8s | SPIELER: %-16s | BETRAG: %-10s | DETAILS: %s%n",
                formattedTime,
                action,
                player,
                Money.compact(amount),
                details);
        WRITER.execute(() -> write(line));
    }

    /**
     * Each call opens, appends to and closes the file, creating the directory and the file if they
     * are missing; IO failures are only logged.
     */
    private static void write(String line) {
        try {
            Path f = file();
            Path dir = f.getParent();
            if (dir != null && !Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            Files.writeString(f, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            CasinoAddon.LOGGER.warn("[Casino] casino_games.log konnte nicht geschrieben werden.", e);
        }
    }

    /**
     * Copies under the lock, so later adds do not change a list already returned.
     */
    public static synchronized List<HistoryEntry> recent() { return Collections.unmodifiableList(new ArrayList<>(RECENT)); }

    public static boolean openLogFile() {
        try {
            Path f = file();
            // Writes the header directly on the caller's thread, not through the writer, so the
            // file exists before it is opened.
            if (!Files.exists(f)) { write("# Live Bidding Casino – Spiel- und Auszahlungsprotokoll" + System.lineSeparator()); }
            McCompat.openPath(f);
            return true;
        } catch (RuntimeException e) {
            CasinoAddon.LOGGER.warn("[Casino] Log-Datei konnte nicht geöffnet werden.", e);
            return false;
        }
    }

    /**
     * Waits up to 2 seconds for queued lines and restores the interrupt flag if interrupted.
     */
    public static void shutdown() {
        WRITER.shutdown();
        try {
            if (!WRITER.awaitTermination(2, TimeUnit.SECONDS)) {
                CasinoAddon.LOGGER.warn("[Casino] Log-Writer konnte nicht rechtzeitig beendet werden.");
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
