package de.dormefen.biddingcasino;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.util.ChatSafety;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The custom games an admin defines in the casino editor: the plain-data
 * model, validation, {@code normalize}, the id/code allocation, and
 * persistence into {@code casino-games.json}.
 */
public final class CustomGames {

    /** At most this many games per server. */
    public static final int MAX_GAMES = 40;
    /** Display-name cap; markup stripped. */
    public static final int MAX_NAME = 24;
    /** Per-outcome label cap. */
    public static final int MAX_LABEL = 20;
    /** Highest allowed multiplier of the worst row. */
    public static final int MAX_WORST = 6000;

    /**
     * CUSTOM_ plus 1 to 24 of A-Z, 0-9 or _. Ids that fail get a new id on save and are skipped on
     * load.
     */
    private static final Pattern ID = Pattern.compile("CUSTOM_[A-Z0-9_]{1,24}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Guarded by the class monitor; every method touching DEFS is synchronized or called from one.
     */
    private static final List<Def> DEFS = new ArrayList<>();
    private static boolean loaded;
    /** False in tests: the registry/model logic runs without real files. */
    static boolean persist = true;

    // ---- model ---------------------------------------------------------

    /**
     * A user-defined game in editor-config form. Plain public fields on
     * purpose: this is exactly what Gson reads and writes.
     */
    public static final class Def {
        /** {@code CUSTOM_<base36>} — generated on first save. */
        public String id = "";
        /** Display name, markup stripped, <= {@link #MAX_NAME}. */
        public String name = "";
        /** Dot code, unique among the custom games. */
        public int code;
        /** {@link CasinoGame.Template} name, chosen on creation. */
        public String template = CasinoGame.Template.CRATE.name();
        /** Accent color RGB (no alpha), 0 = default. */
        public int color;
        /** Optional icon item; null = none chosen. */
        public @Nullable String icon;
        public List<Row> rows = new ArrayList<>();

        /**
         * An unknown or null template name falls back to CRATE instead of throwing.
         */
        public CasinoGame.Template template() {
            try {
                return CasinoGame.Template.valueOf(template);
            } catch (RuntimeException e) {
                return CasinoGame.Template.CRATE;
            }
        }

        /** Deep copy — defs handed out never alias the registry. */
        public Def copy() {
            Def c = new Def();
            c.id = id;
            c.name = name;
            c.code = code;
            c.template = template;
            c.color = color;
            c.icon = icon;
            // Null rows are kept for normalize, which replaces them with default rows.
            if (rows != null) for (Row r : rows) c.rows.add(r == null ? null : r.copy());
            return c;
        }
    }

    /** One outcome row. */
    public static final class Row {
        public int weight = 1;
        public int multiplier;
        /** Optional item shown on the row; null = no item. */
        public @Nullable String item;
        /** Optional short text overlays the row label; null/blank = none. */
        public @Nullable String label;

        public Row() {}

        Row(CasinoGame.Outcome o) {
            this.weight = o.weight();
            this.multiplier = o.multiplier();
            this.item = o.item();
            this.label = o.label();
        }

        public Row copy() {
            Row c = new Row();
            c.weight = weight;
            c.multiplier = multiplier;
            c.item = item;
            c.label = label;
            return c;
        }
    }

    private CustomGames() {}

    // ---- registry ------------------------------------------------------

    public static synchronized List<Def> defs() {
        ensureLoaded();
        List<Def> out = new ArrayList<>();
        // Callers get copies; edits reach the registry only through save.
        for (Def d : DEFS) out.add(d.copy());
        return out;
    }

    public static synchronized @Nullable Def def(String id) {
        ensureLoaded();
        for (Def d : DEFS) {
            if (d.id.equals(id)) return d.copy();
        }
        return null;
    }

    /** A fresh, unsaved definition for the "create" flow: template defaults,
     *  next free numeric code. */
    public static Def create(CasinoGame.Template template) {
        Def d = new Def();
        d.template = template.name();
        // With a null ignoreId, every stored game's code counts as taken.
        d.code = nextFreeCode(null);
        // The translated template name serves as the initial game name.
        d.name = Component.translatable("bidding.casino.template." + template.key()).getString();
        for (CasinoGame.Outcome o : template.defaults()) d.rows.add(new Row(o));
        return d;
    }

    /** Copy an existing game as a new custom game for editing. Games whose
     *  template is not available in the editor only yield a fresh crate. */
    public static Def copyOf(CasinoGame game) {
        Def d = create(game.template().inEditor() ? game.template() : CasinoGame.Template.CRATE);
        // Templates not available in the editor keep the fresh crate defaults; nothing of the
        // source game is copied.
        if (!game.template().inEditor()) return d;
        d.rows.clear();
        for (CasinoGame.Outcome o : game.baseOutcomes()) d.rows.add(new Row(o));
        // The " 2" suffix can be cut: a 23-character name plus " 2" is 25, cut to 24 and trimmed,
        // leaving the bare name.
        d.name = clean(game.displayName().getString() + " 2", MAX_NAME);
        // Alpha is dropped to keep the Def.color rule.
        d.color = game.accent() & 0xFFFFFF;
        d.icon = game.icon();
        return d;
    }

    /** The first allowed dot code 19..99 not used by another custom game
     *  (except {@code ignoreId}), or 0 if exhausted. */
    public static synchronized int nextFreeCode(@Nullable String ignoreId) {
        ensureLoaded();
        for (int code = 19; code <= 99; code++) {
            boolean taken = false;
            for (Def d : DEFS) taken |= (d.code == code && !d.id.equals(ignoreId));
            // A code must be both unused and allowed; 0 means none of 19..99 qualifies.
            if (CasinoGame.customCodeAllowed(code) && !taken) return code;
        }
        return 0;
    }

    // ---- validation ------------------------------------------------------

    /** Every reason {@code def} must not be saved — empty list = valid. */
    public static synchronized List<Component> validate(Def def) {
        ensureLoaded();
        List<Component> problems = new ArrayList<>();
        CasinoGame.Template t;
        try {
            t = CasinoGame.Template.valueOf(def.template);
        } catch (RuntimeException e) {
            problems.add(Component.translatable("bidding.casino.editor.err.template"));
            // An unparseable template ends validation at once, since every later check needs t.
            return problems;
        }
        if (!t.inEditor()) problems.add(Component.translatable("bidding.casino.editor.err.template"));
        if (clean(def.name, MAX_NAME).isEmpty())
            problems.add(Component.translatable("bidding.casino.editor.err.name"));
        // Codes must be allowed and not shared with another custom game.
        if (!CasinoGame.customCodeAllowed(def.code)) {
            problems.add(Component.translatable("bidding.casino.editor.err.code", def.code));
        } else {
            // Each game sharing the code is reported separately.
            for (Def other : DEFS) {
                if (other.code == def.code && !other.id.equals(def.id))
                    problems.add(Component.translatable("bidding.casino.editor.err.code_used",
                            "." + def.code, other.name));
            }
        }
        int rowCount = def.rows == null ? 0 : def.rows.size();
        // Templates without free rows need exactly defaultRows.
        int lo = t.freeRows() ? t.minRows() : t.defaultRows();
        int hi = t.freeRows() ? t.maxRows() : t.defaultRows();
        if (rowCount < lo || rowCount > hi) {
            problems.add(Component.translatable("bidding.casino.editor.err.rows", lo, hi));
            return problems; // further checks need sane rows
        }
        long weightSum = 0;
        int worst = Integer.MAX_VALUE, best = 0, itemRows = 0;
        for (Row r : def.rows) {
            // The loop stops at the first out-of-range weight or multiplier, so later rows go
            // unchecked.
            if (r.weight < 1 || r.weight > CasinoGame.MAX_WEIGHT) {
                problems.add(Component.translatable("bidding.casino.editor.err.weight", CasinoGame.MAX_WEIGHT));
                break;
            }
            if (r.multiplier < 0 || r.multiplier > CasinoGame.MAX_MULTIPLIER) {
                problems.add(Component.translatable("bidding.casino.editor.err.multiplier",
                        CasinoManager.formatMultiplier(CasinoGame.MAX_MULTIPLIER)));
                break;
            }
            if (r.item != null && !CasinoItems.exists(r.item))
                problems.add(Component.translatable("bidding.casino.editor.err.item", r.item));
            if (r.item != null) itemRows++;
            weightSum += r.weight;
            worst = Math.min(worst, r.multiplier);
            best = Math.max(best, r.multiplier);
        }
        if (worst > MAX_WORST)
            problems.add(Component.translatable("bidding.casino.editor.err.worst", CasinoManager.formatMultiplier(MAX_WORST)));
        if (best <= 0) problems.add(Component.translatable("bidding.casino.editor.err.no_win"));
        // Jackpot weights may total at most 999; 500 + 400 + 100 = 1000 fails.
        if (t == CasinoGame.Template.JACKPOT && weightSum > 999)
            problems.add(Component.translatable("bidding.casino.editor.err.jackpot_numbers", weightSum));
        // Slots need at least two rows with an item.
        if (t == CasinoGame.Template.SLOTS && itemRows < 2)
            problems.add(Component.translatable("bidding.casino.editor.err.slots_symbols"));
        if (def.icon != null && !CasinoItems.exists(def.icon))
            problems.add(Component.translatable("bidding.casino.editor.err.item", def.icon));
        // The game cap only applies to new ids; editing an existing game at the cap still passes.
        if (DEFS.stream().noneMatch(d -> d.id.equals(def.id)) && DEFS.size() >= MAX_GAMES)
            problems.add(Component.translatable("bidding.casino.editor.err.too_many", MAX_GAMES));
        return problems;
    }

    // ---- normalize ---------------------------------------------------------

    /** Chat-safe plain text: the section sign stripped along with control
     *  and format characters, trimmed, whitespace collapsed, cut to max. */
    static String clean(@Nullable String raw, int max) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        raw.codePoints().forEach(cp -> {
            if (cp == 0xA7) return; // chat formatting code
            if (Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT) return;
            sb.appendCodePoint(cp);
        });
        String out = sb.toString().trim().replaceAll("\\s+", " ");
        // Trimmed again so the cut does not leave a trailing space.
        return out.length() > max ? out.substring(0, max).trim() : out;
    }

    /** A cleaned copy: valid template, cleaned name and labels, color
     *  without alpha, fixed weights where the template does not allow
     *  editing them, items only where the template uses them. */
    static Def normalize(Def in) {
        Def d = in.copy();
        // A bad template becomes CRATE here, so the template error in validate only fires for
        // unnormalized defs.
        CasinoGame.Template t = d.template();
        d.template = t.name();
        d.name = clean(d.name, MAX_NAME);
        d.color &= 0xFFFFFF;
        d.icon = CasinoItems.normalize(d.icon);
        if (d.rows == null) d.rows = new ArrayList<>();
        List<CasinoGame.Outcome> base = t.defaults();
        // Roulette rows weighted 18/18/1 get the template's default
        // multipliers; the weights stay as they are.
        if (t == CasinoGame.Template.ROULETTE && d.rows.size() == 3
                && d.rows.get(0) != null && d.rows.get(1) != null && d.rows.get(2) != null
                && d.rows.get(0).weight == 18 && d.rows.get(1).weight == 18 && d.rows.get(2).weight == 1) {
            for (int index = 0; index < 3; index++) d.rows.get(index).multiplier = base.get(index).multiplier();
        }
        for (int i = 0; i < d.rows.size(); i++) {
            Row r = d.rows.get(i);
            // A null entry becomes a default Row: weight 1, multiplier 0.
            if (r == null) { r = new Row(); d.rows.set(i, r); }
            // Only the first base.size() rows get fixed weights; extra rows keep theirs.
            if (!t.weightsEditable() && i < base.size()) r.weight = base.get(i).weight();
            r.label = clean(r.label, MAX_LABEL);
            // A blank label is stored as null.
            if (r.label.isEmpty()) r.label = null;
            r.item = t.usesItems() ? CasinoItems.normalize(r.item) : null;
        }
        return d;
    }

    // ---- save / delete ----------------------------------------------------

    /**
     * Normalize + validate + persist one game, then republish everything.
     * Empty list = saved. Defs without a valid id get a fresh
     * {@code CUSTOM_<base36>} id, which is written back into the input so
     * the GUI can keep editing the same game.
     */
    public static synchronized List<Component> save(Def input) {
        ensureLoaded();
        Def def = normalize(input);
        // The id is set on the normalized copy; input only receives it below, after validation
        // passes.
        if (def.id == null || !ID.matcher(def.id).matches()) def.id = newId();
        List<Component> problems = validate(def);
        if (!problems.isEmpty()) return problems;
        boolean created = true;
        // Replacing in place keeps the order of games in the file.
        for (int i = 0; i < DEFS.size(); i++) {
            if (DEFS.get(i).id.equals(def.id)) { DEFS.set(i, def); created = false; }
        }
        if (created) DEFS.add(def);
        input.id = def.id; // let the GUI adopt the new id if it edits on
        AuditLog.log(created ? "CASINO_GAME_CREATED" : "CASINO_GAME_CHANGED",
                "id=" + def.id + " | code=." + def.code + " | template=" + def.template
                        + " | name=" + AuditLog.quote(def.name) + " | rows=" + describeRows(def));
        // Published before writing: a failed write is only logged, so the change still applies
        // until the next load.
        apply();
        write();
        return List.of();
    }

    /** Delete one game; false if no game has that id. */
    public static synchronized boolean delete(String id) {
        ensureLoaded();
        boolean removed = DEFS.removeIf(d -> d.id.equals(id));
        if (!removed) return false;
        AuditLog.log("CASINO_GAME_DELETED", "id=" + id);
        apply();
        write();
        return true;
    }

    // ---- persistence -------------------------------------------------------

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("casino-games.json");
    }

    /**
     * Load {@code casino-games.json} (tolerant: invalid games are skipped,
     * the rest still applies; a broken file is copied aside) and publish
     * all games.
     */
    public static synchronized void load() {
        // Set first: validate calls ensureLoaded, which would otherwise re-enter load endlessly.
        loaded = true;
        // If the file is missing or unreadable, the registry stays empty.
        DEFS.clear();
        if (persist) {
            Path file = file();
            if (Files.isRegularFile(file)) {
                try {
                    JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    Set<String> ids = new HashSet<>();
                    int skipped = 0;
                    for (JsonElement el : root.getAsJsonArray("games")) {
                        try {
                            Def d = normalize(GSON.fromJson(el, Def.class));
                            // The first game with an id wins; later duplicates are skipped.
                            // validate sees only the games accepted so far, so code clashes and
                            // the game cap reject the later game.
                            if (ID.matcher(d.id).matches() && ids.add(d.id) && validate(d).isEmpty()) {
                                DEFS.add(d);
                            } else {
                                skipped++;
                            }
                        } catch (RuntimeException e) {
                            skipped++; // one broken game never breaks the rest
                        }
                    }
                    if (skipped > 0) {
                        CasinoAddon.LOGGER.warn("[Casino] {} eigene(s) Spiel(e) ung\u00fcltig \u2013 \u00fcbersprungen.", skipped);
                        // The file itself is left as is; the next save rewrites it without the
                        // skipped games.
                        backup(file);
                        ChatSafety.info("bidding.casino.editor.skipped", skipped);
                    }
                } catch (IOException | RuntimeException e) {
                    CasinoAddon.LOGGER.error("[Casino] casino-games.json konnte nicht gelesen werden \u2013 Kopie bleibt erhalten.", e);
                    backup(file);
                    ChatSafety.info("bidding.casino.editor.file_broken");
                }
            }
        }
        // Runs even without a file, publishing an empty list.
        apply();
    }

    private static void ensureLoaded() {
        if (!loaded) load();
    }

    /** Publish all defs as custom games and resync the casino config and
     *  tables. */
    private static void apply() {
        List<CasinoGame> games = new ArrayList<>();
        for (Def d : DEFS) games.add(toGame(d));
        CasinoGame.setCustomGames(games);
        CasinoConfig.get().syncGames();
        CasinoManager.get().syncTables();
    }

    static CasinoGame toGame(Def d) {
        List<CasinoGame.Outcome> outcomes = new ArrayList<>();
        for (Row r : d.rows) {
            outcomes.add(new CasinoGame.Outcome(r.weight, r.multiplier, r.item, r.label));
        }
        // Color 0 stays 0 (default accent); any other color is made opaque, e.g. 0x33AA55 becomes
        // 0xFF33AA55.
        int accent = d.color == 0 ? 0 : 0xFF000000 | d.color;
        return CasinoGame.custom(d.id, d.code, d.template(), d.name, outcomes, accent, d.icon);
    }

    // ---- helpers -----------------------------------------------------------

    /** {@code CUSTOM_} + base36 epoch millis, with a numeric suffix if that
     *  id is already taken. */
    private static String newId() {
        // Upper-cased so the base36 digits match the ID pattern. Collisions get suffixes _1, _2, …
        String base = "CUSTOM_" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT);
        String id = base;
        int n = 1;
        while (true) {
            String candidate = id;
            if (DEFS.stream().noneMatch(d -> d.id.equals(candidate))) return id;
            id = base + "_" + n++;
        }
    }

    private static String describeRows(Def d) {
        StringBuilder sb = new StringBuilder();
        for (Row r : d.rows) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(r.weight).append('x').append(CasinoManager.formatMultiplier(r.multiplier));
            if (r.item != null) sb.append(' ').append(r.item);
        }
        return sb.toString();
    }

    private static void write() {
        if (!persist) return;
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray arr = new JsonArray();
        for (Def d : DEFS) arr.add(GSON.toJsonTree(d));
        root.add("games", arr);
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            // The JSON goes to a sibling temp file first, so the real file is only replaced once
            // the complete text is written.
            Path tmp = file.resolveSibling("casino-games.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            CasinoAddon.LOGGER.warn("[Casino] Eigene Spiele konnten nicht gespeichert werden.", e);
        }
    }

    private static void backup(Path file) {
        try {
            // The timestamp keeps earlier backups from being overwritten.
            Files.copy(file, file.resolveSibling("casino-games.broken-" + System.currentTimeMillis() + ".json"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // best effort — the problem is already logged
        }
    }

    /** Test reset: no files, just the registry. */
    static synchronized void resetForTests() {
        // Switches off file access for the rest of the run; apply publishes the empty registry.
        persist = false;
        loaded = true;
        DEFS.clear();
        apply();
    }
}
