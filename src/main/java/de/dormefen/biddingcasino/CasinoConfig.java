/*
 * Holds the casino settings as one process-wide instance that Gson reads from and writes to
 * casino.json under the Fabric config directory. load replaces that instance with the parsed file
 * or with fresh defaults, runs sanitize, and schedules a write-back, so after startup the stored
 * file holds normalized values. save sanitizes and then debounces: each call cancels a write that
 * is still waiting and schedules flushSave 250 ms later on a single daemon thread. flushSave
 * writes a temp file and moves it over the target. sanitize clamps numeric fields, canonicalizes
 * the mode strings and, through syncGames, gives each CasinoGame constant a GameSettings entry.
 */
package de.dormefen.biddingcasino;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * {@code config/bidding/casino.json}. Manuelle Auszahlung ist der Standard.
 * Einstellungen werden beim Laden und Speichern validiert und geklemmt.
 */
public final class CasinoConfig {
    /**
     * Pretty printing keeps the file readable by hand, and disabling HTML escaping writes
     * characters such as < and = literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as unsanitized defaults and is replaced wholesale by load and resetForTests, so a
     * reference kept across load points at the discarded object; fetch it through get() instead.
     */
    private static CasinoConfig instance = new CasinoConfig();

    /** Master-Schalter fürs ganze Casino. Standardmäßig aus. */
    public boolean enabled = false;
    /** Modus der Auszahlung: MANUAL, SEMI oder AUTO. */
    public String payoutMode = "MANUAL";
    /** Hausvorteil in Prozent (0..40). */
    public int houseEdge = 10;
    /** Obergrenze für automatische Auszahlungen. */
    public long autoPayoutMax = 5_000_000L;
    /**
     * sanitize only keeps this at zero or above; it has no upper bound.
     */
    public long lossLimit = 10_000_000L;
    /**
     * sanitize forces this into 1000..30000 ms, so the default 1500 stays while 500 becomes 1000.
     */
    public int payoutIntervalMs = 1500;
    /** Pause nach einer Auktion in Sekunden. */
    public int pauseAfterAuctionSeconds = 60;
    /**
     * Clamped to 1..120 by sanitize.
     */
    public int maxBetsPerMinute = 10;
    /**
     * Clamped to 0..10 by sanitize.
     */
    public int potPercent = 1;
    /** STACKED, INDIVIDUAL oder STAGE. */
    public String hudMode = "STACKED";
    public boolean infoBoard = true;
    public float infoBoardX = 0.02F;
    public float infoBoardY = 0.05F;
    public float infoBoardScale = 1.0F;
    public int infoBoardWidth = 265;
    /** Zentrierter Spiel-Screen in relativen Koordinaten (0..1). */
    public float stageX = 0.5F;
    public float stageY = 0.40F;
    public float stageScale = 1.0F;
    public int stageWidth = 360;
    public int stageHeight = 200;
    /** LIVE zeigt Mini-Live immer, ON nur bei aktiver/wartender Wette, OFF nie. */
    public String miniLiveHudMode = "LIVE";
    /** Spielsounds abspielen. */
    public boolean gameSounds = true;
    /** Casino-Meldungen im Chat anzeigen. Standard aus. */
    public boolean chatNotifications = false;
    public boolean hudOpenPayouts = true;
    public boolean payoutPing = true;
    public boolean bigWinCard = true;
    public boolean thousandCodes = true;
    /**
     * Clamped to 1..40, and it only takes effect while it is lower than houseEdge (see happyHour).
     */
    public int happyHourEdge = 5;
    public int happyHourMinutes = 15;
    public int lastCallSeconds = 20;
    /**
     * Stored and loaded like the other fields but never changed by sanitize.
     */
    public int keyDefaultsVersion = 0;

    /**
     * Weltbrett, gespeichert in Weltkoordinaten (x/y/z + yaw).
     */
    public boolean worldBoardEnabled = false;
    public double worldBoardX = 0.0D;
    public double worldBoardY = 0.0D;
    public double worldBoardZ = 0.0D;
    public float worldBoardYaw = 0.0F;
    public float worldBoardScale = 1.0F;
    public boolean worldBoardSmartFit = true;
    public float worldBoardDistance = 3.4F;
    public boolean worldBoardChasingBorder = true;
    public boolean worldBoardEffects = true;
    public boolean worldBoardHideHud = true;
    /** Ende der Happy Hour in ms; wird nicht in die config gespeichert. */
    public transient long happyHourUntilMs;

    /**
     * Steps the board scale to the next entry of a fixed ladder. A value within 0.05 of an entry
     * counts as that entry, so 0.92 is read as 0.90 and becomes 1.0. The last entry, 2.5, wraps to
     * 0.40, and a value that matches no entry, such as 3.0, which sanitize allows, jumps to 0.40.
     */
    public void cycleWorldBoardScale() {
        float[] scales = {0.40f, 0.50f, 0.65f, 0.75f, 0.90f, 1.0f, 1.15f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f};
        int nextIdx = 0;
        for (int i = 0; i < scales.length; i++) {
            if (Math.abs(worldBoardScale - scales[i]) < 0.05f) {
                nextIdx = (i + 1) % scales.length;
                break;
            }
        }
        worldBoardScale = scales[nextIdx];
    }

    /**
     * Same stepping with a wider tolerance of 0.15 over four distances; 4.2 wraps to 2.2, and a
     * distance outside the ladder, e.g. 6.0, restarts at 2.2.
     */
    public void cycleWorldBoardDistance() {
        float[] dists = {2.2f, 2.8f, 3.4f, 4.2f};
        int nextIdx = 0;
        for (int i = 0; i < dists.length; i++) {
            if (Math.abs(worldBoardDistance - dists[i]) < 0.15f) {
                nextIdx = (i + 1) % dists.length;
                break;
            }
        }
        worldBoardDistance = dists[nextIdx];
    }

    /**
     * Same stepping for the stage scale with a tolerance of 0.05; 1.5 wraps to 0.50.
     */
    public void cycleStageScale() {
        float[] scales = {0.50f, 0.65f, 0.75f, 0.85f, 1.0f, 1.15f, 1.25f, 1.5f};
        int nextIdx = 0;
        for (int i = 0; i < scales.length; i++) {
            if (Math.abs(stageScale - scales[i]) < 0.05f) {
                nextIdx = (i + 1) % scales.length;
                break;
            }
        }
        stageScale = scales[nextIdx];
    }

    /**
     * Same ladder and tolerance as cycleStageScale, applied to the info board.
     */
    public void cycleInfoBoardScale() {
        float[] scales = {0.50f, 0.65f, 0.75f, 0.85f, 1.0f, 1.15f, 1.25f, 1.5f};
        int nextIdx = 0;
        for (int i = 0; i < scales.length; i++) {
            if (Math.abs(infoBoardScale - scales[i]) < 0.05f) {
                nextIdx = (i + 1) % scales.length;
                break;
            }
        }
        infoBoardScale = scales[nextIdx];
    }
    /** Einstellungen je Spiel, nach Enum-Name. */
    public Map<String, GameSettings> games = new LinkedHashMap<>();

    /**
     * During happy hour the edge is happyHourEdge raised to at least 1, otherwise houseEdge; with
     * houseEdge 10, happyHourEdge 5 and an end time in the future, the result is 5.
     */
    public int effectiveEdge(long now) { return happyHour(now) ? Math.max(1, happyHourEdge) : houseEdge; }
    /**
     * Needs both an end time still ahead and a happy-hour edge strictly below houseEdge. With
     * houseEdge 3 and happyHourEdge 5, happy hour stays off even while the timer runs.
     * happyHourUntilMs is transient, so it is 0 after a load.
     */
    public boolean happyHour(long now) { return happyHourUntilMs > now && Math.max(1, happyHourEdge) < houseEdge; }
    /**
     * Returns 0 outside happy hour, so callers never get a negative remainder.
     */
    public long happyHourRemainingMs(long now) { return happyHour(now) ? happyHourUntilMs - now : 0L; }
    public boolean stage() { return "STAGE".equalsIgnoreCase(hudMode); }
    /** Ob die Mini-Live-Anzeige ausgeschaltet ist. */
    public boolean displayOff() { return "OFF".equalsIgnoreCase(miniLiveHudMode); }
    /**
     * Needs the master switch. LIVE shows whatever busy is, ON shows only when busy, and OFF never
     * shows.
     */
    public boolean displayVisible(boolean busy) { return enabled && !displayOff() && ("LIVE".equalsIgnoreCase(miniLiveHudMode) || busy); }
    /**
     * Busy means at least one active round or at least one waiting entry.
     */
    public boolean shouldShowMiniLiveHud(int activeRounds, int waiting) { return displayVisible(activeRounds > 0 || waiting > 0); }
    /**
     * Cycles LIVE to ON to OFF and back to LIVE, ignoring case; a null or unknown value restarts
     * at LIVE.
     */
    public void cycleMiniLiveHudMode() { miniLiveHudMode = switch (miniLiveHudMode == null ? "LIVE" : miniLiveHudMode.toUpperCase(Locale.ROOT)) { case "LIVE" -> "ON"; case "ON" -> "OFF"; default -> "LIVE"; }; }
    /**
     * Cycles STACKED to INDIVIDUAL to STAGE and back to STACKED; a null or unknown value goes to
     * STACKED.
     */
    public void cycleHudMode() { hudMode = switch (hudMode == null ? "STACKED" : hudMode.toUpperCase(Locale.ROOT)) { case "STACKED" -> "INDIVIDUAL"; case "INDIVIDUAL" -> "STAGE"; default -> "STACKED"; }; }
    public void cycleChatNotifications() { chatNotifications = !chatNotifications; }

    public static final class GameSettings {
        public boolean enabled = true;
        public long minBet = 1_000L;
        public long maxBet = 1_000_000L;
        public int customMultiplier = 0;
        public boolean listed = true;
        public boolean crashReal = false;
        public boolean hudEnabled = true;
        public boolean customPos = false;
        public float hudX = 0.80F;
        public float hudY = 0.05F;
        public float hudScale = 1.0F;
        public int hudWidth = 240;
        public int hudHeight = 130;

        /**
         * Starts from the field defaults, then shrinks the panel to 220 by 110 at scale 0.85 and
         * places it in the grid by the game's ordinal.
         */
        public static GameSettings createDefault(CasinoGame game) {
            GameSettings s = new GameSettings();
            s.hudWidth = 220;
            s.hudHeight = 110;
            s.hudScale = 0.85f;
            float[] pos = gridPosition(game.ordinal());
            s.hudX = pos[0];
            s.hudY = pos[1];
            return s;
        }

        /**
         * Fills five rows per column, at y = 0, 0.25, 0.5, 0.75 and 1. Columns go left edge, right
         * edge, then inward. Index 7 gives column 1 (x 1.00) and row 2 (y 0.5). Columns repeat
         * after 25 indices, and negative indices are treated as 0.
         */
        static float[] gridPosition(int index) {
            float[] columns = {0.00f, 1.00f, 0.25f, 0.75f, 0.50f};
            int column = Math.max(0, index) / 5 % columns.length;
            int row = Math.max(0, index) % 5;
            return new float[]{columns[column], row / 4.0f};
        }
    }

    public static CasinoConfig get() { return instance; }
    public static Path file() { return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("casino.json"); }

    /**
     * A missing file, a read or parse failure, or a null result from Gson all fall back to a new
     * default instance; failures are logged as a warning.
     */
    public static void load() {
        Path file = file();
        CasinoConfig loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(reader, CasinoConfig.class);
            } catch (IOException | RuntimeException e) {
                CasinoAddon.LOGGER.warn("[Casino] casino.json konnte nicht gelesen werden – Standardwerte.", e);
            }
        }
        instance = loaded != null ? loaded : new CasinoConfig();
        instance.sanitize();
        // Writing back at once stores the sanitized values and any game entries that syncGames
        // added.
        save();
    }

    /**
     * A single daemon thread, so writes run one at a time and do not keep the JVM running.
     */
    private static final ScheduledExecutorService ASYNC_SAVER = 
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Casino-Config-Saver");
            t.setDaemon(true);
            return t;
        });
    
    /**
     * Only read and replaced inside the synchronized save.
     */
    private static ScheduledFuture<?> pendingSaveTask = null;

    /**
     * sanitize runs at once, so the values in memory are normalized before the delayed write;
     * calls less than 250 ms apart collapse into one write.
     */
    public static synchronized void save() {
        if (instance == null) {
            return;
        }
        instance.sanitize();
        
        // Debounce: Cancel any pending save task
        if (pendingSaveTask != null && !pendingSaveTask.isDone()) {
            // cancel(false) only drops a write that is still waiting; a write already running is
            // not interrupted.
            pendingSaveTask.cancel(false);
        }
        
        pendingSaveTask = ASYNC_SAVER.schedule(CasinoConfig::flushSave, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * Holds the class lock for the whole write and the instance lock while sanitizing and
     * serializing, so sanitize, syncGames or game() cannot change the object during serialization.
     */
    public static synchronized void flushSave() {
        Path file = file();
        CasinoConfig current = instance;
        if (current == null) {
            return;
        }
        try {
            String text;
            synchronized(current) {
                current.sanitize();
                text = GSON.toJson(current);
            }
            Path dir = file.getParent();
            if (dir != null && !Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            // Writing a sibling temp file and then moving it replaces the target with a fully
            // written file, instead of truncating the target and rewriting it in place.
            Path tmp = file.resolveSibling("casino.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            CasinoAddon.LOGGER.warn("[Casino] casino.json konnte nicht gespeichert werden.", e);
        }
    }

    /**
     * Resets to a sanitized default instance without touching the disk.
     */
    static void resetForTests() { instance = new CasinoConfig(); instance.sanitize(); }

    /**
     * Locks the instance, the same lock flushSave takes around serialization.
     */
    synchronized void sanitize() {
        // A null or unknown payout mode falls back to MANUAL.
        payoutMode = switch (payoutMode == null ? "" : payoutMode.toUpperCase(Locale.ROOT)) {
            case "SEMI" -> "SEMI";
            case "AUTO" -> "AUTO";
            default -> "MANUAL";
        };
        // Values outside a bound are pulled to the nearest limit, so houseEdge 55 becomes 40 and
        // -3 becomes 0.
        houseEdge = Math.max(0, Math.min(40, houseEdge));
        autoPayoutMax = Math.max(0L, autoPayoutMax);
        lossLimit = Math.max(0L, lossLimit);
        payoutIntervalMs = Math.max(1_000, Math.min(30_000, payoutIntervalMs));
        pauseAfterAuctionSeconds = Math.max(0, Math.min(600, pauseAfterAuctionSeconds));
        maxBetsPerMinute = Math.max(1, Math.min(120, maxBetsPerMinute));
        potPercent = Math.max(0, Math.min(10, potPercent));
        happyHourEdge = Math.max(1, Math.min(40, happyHourEdge));
        happyHourMinutes = Math.max(1, Math.min(240, happyHourMinutes));
        lastCallSeconds = Math.max(0, Math.min(120, lastCallSeconds));
        // Stores the canonical upper-case value; anything else becomes STACKED.
        hudMode = "INDIVIDUAL".equalsIgnoreCase(hudMode) ? "INDIVIDUAL" : "STAGE".equalsIgnoreCase(hudMode) ? "STAGE" : "STACKED";
        // ACTIVITY is accepted as another name for ON, and anything unrecognized becomes LIVE.
        miniLiveHudMode = "ON".equalsIgnoreCase(miniLiveHudMode) || "ACTIVITY".equalsIgnoreCase(miniLiveHudMode) ? "ON" : "OFF".equalsIgnoreCase(miniLiveHudMode) ? "OFF" : "LIVE";
        // NaN or infinite positions reset to each field's default, not to 0.
        stageX = clamp01(stageX, .50f); stageY = clamp01(stageY, .40f); infoBoardX = clamp01(infoBoardX, .02f); infoBoardY = clamp01(infoBoardY, .05f);
        stageScale = Float.isFinite(stageScale) ? Math.max(.40f, Math.min(2.5f, stageScale)) : 1.0f;
        infoBoardScale = Float.isFinite(infoBoardScale) ? Math.max(.40f, Math.min(2.5f, infoBoardScale)) : 1.0f;
        // Weltbrett-Werte müssen endlich sein; Skalierung und Abstand werden zusätzlich begrenzt.
        if (!Double.isFinite(worldBoardX)) worldBoardX = 0.0D;
        if (!Double.isFinite(worldBoardY)) worldBoardY = 0.0D;
        if (!Double.isFinite(worldBoardZ)) worldBoardZ = 0.0D;
        if (!Float.isFinite(worldBoardYaw)) worldBoardYaw = 0.0F;
        worldBoardScale = Float.isFinite(worldBoardScale) ? Math.max(.25f, Math.min(3.0f, worldBoardScale)) : 1.0f;
        // Unlike the scale, a distance outside 1.5..8.0 is reset rather than clamped, so 9.0
        // becomes 3.4, not 8.0.
        if (!Float.isFinite(worldBoardDistance) || worldBoardDistance < 1.5f || worldBoardDistance > 8.0f) worldBoardDistance = 3.4f;
        stageWidth = Math.max(240, Math.min(640, stageWidth)); stageHeight = Math.max(140, Math.min(380, stageHeight)); infoBoardWidth = Math.max(200, Math.min(420, infoBoardWidth));
        if (games == null) { games = new LinkedHashMap<>(); }
        // Null values, such as a game mapped to null in the JSON, are removed so that syncGames
        // recreates them with defaults.
        games.values().removeIf(Objects::isNull);
        syncGames();
    }
    private static float clamp01(float value, float fallback) { return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : fallback; }

    /**
     * Java monitors are reentrant, so calling this from the synchronized sanitize reuses the lock
     * already held.
     */
    synchronized void syncGames() {
        if (games == null) {
            games = new LinkedHashMap<>();
        }
        // Eingebaute Spiele sind immer vorhanden; unbekannte CUSTOM_-Einträge werden entfernt.
        Set<String> known = new HashSet<>();
        for (CasinoGame game : CasinoGame.values()) {
            known.add(game.name());
            // computeIfAbsent fills missing entries with createDefault, so every built-in game has
            // settings after this loop.
            GameSettings settings = games.computeIfAbsent(game.name(), ignored -> GameSettings.createDefault(game));
            // Both bet limits are raised to at least 1.
            settings.minBet = Math.max(1, settings.minBet);
            settings.maxBet = Math.max(1, settings.maxBet);
            // Clamped into 0..CasinoGame.MAX_MULTIPLIER.
            settings.customMultiplier = Math.max(0, Math.min(CasinoGame.MAX_MULTIPLIER, settings.customMultiplier));
            // The negated comparisons also catch NaN, which fails both tests, so it resets the
            // scale to 0.85 too.
            if (!(settings.hudScale >= .30f) || !(settings.hudScale <= 3.0f)) settings.hudScale = 0.85f;
            // Sizes out of range reset to the createDefault size rather than being clamped.
            if (settings.hudWidth < 120 || settings.hudWidth > 800) settings.hudWidth = 220;
            if (settings.hudHeight < 50 || settings.hudHeight > 500) settings.hudHeight = 110;
            // Non-finite positions go to 0, unlike the top-level positions, which fall back to
            // their defaults.
            settings.hudX = Float.isFinite(settings.hudX) ? Math.max(0.0f, Math.min(1.0f, settings.hudX)) : 0.0f;
            settings.hudY = Float.isFinite(settings.hudY) ? Math.max(0.0f, Math.min(1.0f, settings.hudY)) : 0.0f;
        }
        // Only keys with the CUSTOM_ prefix that match no enum name are dropped; other unknown
        // keys stay.
        games.keySet().removeIf(key -> key.startsWith("CUSTOM_") && !known.contains(key));
    }

    /**
     * A missing entry gets a default, which is stored only when CasinoGame.byId for the name
     * returns this same constant; otherwise each call returns a new default that is not kept.
     */
    public synchronized GameSettings game(CasinoGame game) {
        GameSettings settings = games.get(game.name());
        if (settings == null) {
            settings = GameSettings.createDefault(game);
            if (CasinoGame.byId(game.name()) == game) {
                games.put(game.name(), settings);
            }
        }
        return settings;
    }

    /** Ordnet alle Spiele neu im Raster an. */
    public synchronized void autoArrangeGrid() {
        // values() is in ordinal order, so i equals the ordinal and the positions match
        // createDefault; this also sets customPos to true.
        CasinoGame[] all = CasinoGame.values();
        for (int i = 0; i < all.length; i++) {
            GameSettings s = game(all[i]);
            s.hudWidth = 220;
            s.hudHeight = 110;
            s.hudScale = 0.85f;
            s.customPos = true;
            float[] pos = GameSettings.gridPosition(i);
            s.hudX = pos[0];
            s.hudY = pos[1];
        }
    }

    /**
     * Cycles MANUAL to SEMI to AUTO and back to MANUAL; any other value goes to MANUAL.
     */
    public void cyclePayoutMode() { payoutMode = switch (payoutMode) { case "MANUAL" -> "SEMI"; case "SEMI" -> "AUTO"; default -> "MANUAL"; }; }
}
