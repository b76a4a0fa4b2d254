package de.dormefen.biddingcasino;

import de.dormefen.bidding.util.ModLang;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.random.RandomGenerator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * A casino game: a {@link Template} played over a weighted table of {@link Outcome}s.
 * <p>
 * Builtins are defined in code; custom games carry a name, accent and icon of their own.
 * Games compare by identity.
 * <p>
 * The weight table is the whole payout model:
 * <ul>
 *   <li>draw chance = weight / total</li>
 *   <li>RTP = Σ weight·multiplier / total</li>
 * </ul>
 * The cents of a bid select the game by its code; codes 11–99 not ending in 0 are free for custom games.
 */
public final class CasinoGame {
    /** Multiplier values are 10 000ths: 10 000 = 1.00× = the bet back. */
    public static final int ONE = 10_000;
    /** Ceiling for a multiplier (100×). */
    public static final int MAX_MULTIPLIER = 1_000_000;
    /** Most seats at one table. */
    public static final int MAX_SEATS = 4;
    /** Horses every race is run with. */
    public static final int HORSES = 4;
    /** Upper bound for a single row weight. */
    public static final int MAX_WEIGHT = 1_000_000;

    /**
     * The game mechanics. Each one fixes how a draw maps onto payout rows; the animation length
     * belongs to the template, not the game. All but {@link #HORSE_RACE} are offered in the editor.
     */
    public enum Template {
        /** Single coin flip. */
        COINFLIP(3_000, true, false, 2, 2, true, false),
        /** Plinko — rows are the bins the ball can land in. */
        DROPPER(4_200, false, false, 9, 9, false, true),
        /** Dice — one row per die face. */
        DICE(3_000, false, false, 6, 6, false, false),
        /** Roulette — rows are groups (0 = straight, 1 = neighbours, 2 = all other), not pockets. */
        ROULETTE(4_200, false, false, 3, 3, false, false),
        /** Card duel — rows are player wins, tie, bank wins. */
        CARDS(3_400, false, false, 3, 3, false, false),
        /** Wheel — one payout per field, weighted by its probability. */
        WHEEL(4_200, true, true, 2, 24, true, true),
        /** Lucky number — rows are number ranges; the pull lands a number inside the drawn row. */
        JACKPOT(3_600, true, true, 2, 8, true, false),
        /** Rising crash multiplier. */
        CRASH(4_200, true, false, 2, 2, true, false),
        /** Sweep — a safe pick advances, the first mine picked busts. */
        TREASURE(4_000, true, false, 4, 4, true, false),
        /** Horse race — 4 horses, one of them wins. */
        HORSE_RACE(5_000, false, false, 2, 2, false, false),
        /** Slot reels — rows are symbols; a win stops all reels on the symbol of the drawn row. */
        SLOTS(3_800, true, true, 2, 10, true, true),
        /** Crate — rows are prizes. */
        CRATE(4_600, true, true, 2, 16, true, true),
        /** Pond — rows are catches, trash included. */
        FISHING(4_400, true, true, 2, 16, true, true),
        /** Dartboard — rows are rings. */
        TARGET(3_400, true, false, 5, 5, true, false),
        /** Shells — the ball is hidden under one of three shells, which get swapped. */
        SHELLS(4_600, true, false, 2, 2, true, false),
        /** Arena — two duelists trade hits; the winner keeps at least one health point. */
        ARENA(5_400, true, false, 2, 2, true, true),
        /** Minefield. */
        MINES(5_000, true, true, 2, 10, true, true),
        /** Blackjack — both hands are played out against each other. */
        BLACKJACK(5_200, false, false, 4, 4, false, false),
        /** Poker — rows are hand classes, best first. */
        POKER(4_800, false, false, 9, 9, true, false),
        /** Number catcher — rows are hit counts. */
        KENO(5_400, false, false, 6, 6, true, false),
        /** Tournament — four fighters in two semi-finals and a final. */
        TOURNAMENT(5_600, false, false, 3, 3, true, false);

        private final long animationMs;
        private final boolean weightsEditable;
        private final boolean freeRows;
        private final int minRows;
        private final int maxRows;
        private final boolean editor;
        private final boolean items;

        /**
         * Arguments in order: animation length in ms, weights editable, free rows, minimum and
         * maximum rows, editor, rows as items.
         */
        Template(long animationMs, boolean weightsEditable, boolean freeRows,
                 int minRows, int maxRows, boolean editor, boolean items) {
            this.animationMs = animationMs;
            this.weightsEditable = weightsEditable;
            this.freeRows = freeRows;
            this.minRows = minRows;
            this.maxRows = maxRows;
            this.editor = editor;
            this.items = items;
        }

        /**
         * Locale.ROOT keeps keys stable whatever the default locale.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public long animationMs() {
            return animationMs;
        }

        public boolean weightsEditable() {
            return weightsEditable;
        }

        /** Rows are items or text the creator names, not fixed symbols. */
        public boolean freeRows() {
            return freeRows;
        }

        public int minRows() {
            return minRows;
        }

        public int maxRows() {
            return maxRows;
        }

        /** Offered in the editor (false only for the horse race). */
        public boolean inEditor() {
            return this != HORSE_RACE;
        }

        /** Rows are item stacks. */
        public boolean usesItems() {
            return items;
        }

        public MutableComponent displayName() {
            return Component.translatable("bidding.casino.template." + key());
        }

        /** The generic name of one row, for template-built games. */
        public MutableComponent rowLabel(int row) {
            return switch (this) {
                // These templates key their row names by the 0-based row; the bin and die labels
                // below count from 1.
                case COINFLIP, ROULETTE, CARDS, CRASH, TREASURE, HORSE_RACE, TARGET,
                        SHELLS, ARENA, BLACKJACK, POKER, KENO, TOURNAMENT ->
                        Component.translatable("bidding.casino.row." + key() + "." + row);
                case DROPPER -> Component.translatable("bidding.casino.row.bin", row + 1);
                case DICE -> Component.translatable("bidding.casino.row.dice", row + 1);
                default -> Component.translatable("bidding.casino.row.n", row + 1);
            };
        }

        /** Row count of the builtin table running this template. */
        public int defaultRows() {
            return defaults().size();
        }

        /**
         * The builtin table running this template; templates without a builtin fall back to their
         * legacy table or a neutral two-row table.
         */
        public List<Outcome> defaults() {
            // The first builtin running the template wins, in declaration order. The CARDS builtin
            // runs the poker template, so Template.CARDS falls back to LEGACY.
            for (CasinoGame game : BUILTINS) {
                if (game.template == this) {
                    return game.base;
                }
            }
            List<Outcome> legacy = LEGACY.get(this);
            // The neutral table pays 2× or nothing at even weights, a return of 1.00.
            return legacy != null ? legacy : List.of(new Outcome(1, 20_000), new Outcome(1, 0));
        }
    }

    /**
     * One thing a pull can win. {@code multiplier} is 10 000ths of the bet paid back on a draw;
     * {@code item} is a namespaced item id when the row shows an item instead of text.
     */
    public record Outcome(int weight, int multiplier, @Nullable String item, @Nullable String label) {
        public Outcome(int weight, int multiplier) {
            this(weight, multiplier, null, null);
        }

        public Outcome(int weight, int multiplier, String item) {
            this(weight, multiplier, item, null);
        }
    }

    /** The red roulette numbers. */
    private static final int[] RED = {1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36};

    /** Multipliers of the wheel fields, one field each. */
    private static final int[] WHEEL_BASE = {0, 15_000, 0, 5_000, 0, 20_000, 0, 5_000, 15_000, 0, 50_000, 0, 5_000, 0, 20_000, 0, 5_000, 15_000, 0, 30_000};
    /**
     * Static fields initialize top to bottom, and builtin() appends here, so this list has to be
     * declared before the first builtin game.
     */
    private static final List<CasinoGame> BUILTINS = new ArrayList<>();
    /**
     * Return (97 · 2 + 103 · 0) / 200 = 0.97.
     */
    public static final CasinoGame COINFLIP = builtin("COINFLIP", 0, Template.COINFLIP, o(97, 20_000), o(103, 0));
    /**
     * The weights are C(8,k) for k right bounces out of 8, totalling 256. Each bin therefore gets
     * the chance an evenly bouncing ball would give, for a return of about 0.94.
     */
    public static final CasinoGame DROPPER = builtin("DROPPER", 1, Template.DROPPER, o(1, 80_000), o(8, 25_000), o(28, 12_000), o(56, 8000), o(70, 4000), o(56, 8000), o(28, 12_000), o(8, 25_000), o(1, 80_000));
    public static final CasinoGame DICE = builtin("DICE", 2, Template.DICE, o(1, 0), o(1, 0), o(1, 0), o(1, 15_000), o(1, 15_000), o(1, 26_000));
    /**
     * The weights match the 37 pockets: 1 straight, 2 neighbours and 34 others.
     */
    public static final CasinoGame ROULETTE = builtin("ROULETTE", 3, Template.ROULETTE, o(1, 260_000), o(2, 40_000), o(34, 0));
    /**
     * This builtin runs the poker template. Its nine rows are the hand classes STRAIGHT_FLUSH to
     * HIGH_CARD in that order, and Template.POKER.defaults() returns this table.
     */
    public static final CasinoGame CARDS = builtin("CARDS", 4, Template.POKER, o(4, 1_000_000), o(62, 500_000), o(374, 200_000), o(511, 120_000), o(1_020, 80_000), o(5_491, 50_000), o(12_355, 40_000), o(109_824, 13_000), o(130_254, 0));
    /**
     * Twenty equally weighted fields whose multipliers sum to 18.5×, a return of 0.925.
     */
    public static final CasinoGame WHEEL = builtin("WHEEL", 5, Template.WHEEL, wheel());
    /**
     * The weights total 100, so the jackpot number runs 1 to 100. Row 0 is 1, row 1 is 2–11, row 2
     * is 12–31 and row 3 is 32–100.
     */
    public static final CasinoGame JACKPOT = builtin("JACKPOT", 6, Template.JACKPOT, o(1, 400_000), o(10, 25_000), o(20, 15_000), o(69, 0));
    public static final CasinoGame CRASH = builtin("CRASH", 7, Template.CRASH, o(47, 20_000), o(53, 0));
    /** Crash's real multiplier scale, used when the real mode is switched on. */
    private static final List<Outcome> CRASH_REAL = List.copyOf(List.of(
            o(640, 0), o(150, 12_000), o(85, 15_000), o(50, 20_000),
            o(36, 30_000), o(22, 50_000), o(12, 100_000), o(4, 250_000), o(1, 1_000_000)));
    /**
     * Runs the keno template, so the row index is the number of hits among 5 picks with 8 of 20
     * drawn. The weights are C(8,k)·C(12,5−k) out of C(20,5) = 15 504, the exact chances for 0 to
     * 5 hits.
     */
    public static final CasinoGame TREASURE = builtin("TREASURE", 8, Template.KENO, o(792, 0), o(3_960, 0), o(6_160, 5_000), o(3_696, 15_000), o(840, 50_000), o(56, 250_000));
    /**
     * Row 0 is the 3.7× win, weighted 1 to 3 for one horse out of four. rtp(int) and
     * maxMultiplier(int) use horseWinMultiplier() for the horse race instead of this row.
     */
    public static final CasinoGame HORSE_RACE = builtin("HORSE_RACE", 9, Template.HORSE_RACE, o(1, 37_000), o(3, 0));
    /**
     * The last row carries no item, so it is not a reel symbol, and its draws show mixed reels.
     */
    public static final CasinoGame SLOTS = builtin("SLOTS", 11, Template.SLOTS, o(1, 200_000, "minecraft:diamond"), o(2, 100_000, "minecraft:emerald"), o(4, 50_000, "minecraft:gold_ingot"), o(6, 30_000, "minecraft:iron_ingot"), o(10, 15_000, "minecraft:coal"), o(77, 0));
    public static final CasinoGame CRATE = builtin("CRATE", 12, Template.CRATE, o(1, 200_000, "minecraft:netherite_ingot"), o(2, 80_000, "minecraft:diamond"), o(4, 40_000, "minecraft:emerald"), o(9, 20_000, "minecraft:gold_ingot"), o(16, 10_000, "minecraft:iron_ingot"), o(10, 5_000, "minecraft:coal"), o(58, 0, "minecraft:dirt"));
    public static final CasinoGame FISHING = builtin("FISHING", 13, Template.FISHING, o(25, 12_000, "minecraft:cod"), o(15, 15_000, "minecraft:salmon"), o(8, 20_000, "minecraft:tropical_fish"), o(10, 0, "minecraft:pufferfish"), o(20, 0, "minecraft:stick"), o(20, 0, "minecraft:leather_boots"), o(3, 40_000, "minecraft:saddle"), o(3, 30_000, "minecraft:name_tag"), o(1, 60_000, "minecraft:enchanted_book"));
    public static final CasinoGame TARGET = builtin("TARGET", 14, Template.TARGET, o(5, 50_000), o(15, 20_000), o(25, 12_000), o(20, 5_000), o(35, 0));
    /**
     * One shell in three hides the ball.
     */
    public static final CasinoGame SHELLS = builtin("SHELLS", 15, Template.SHELLS, o(1, 28_000), o(2, 0));
    /**
     * Runs the tournament template. The rows are winning the final, losing the final and going out
     * in the semi-final, at 1/4, 1/4 and 1/2, the chances of an even four-fighter bracket.
     */
    public static final CasinoGame ARENA = builtin("ARENA", 16, Template.TOURNAMENT, o(1, 27_000), o(1, 10_000), o(2, 0));

    /** Fallback tables for templates without a builtin. */
    private static final Map<Template, List<Outcome>> LEGACY = Map.of(
            Template.CARDS, List.of(o(78, 19_000), o(13, 10_000), o(78, 0)),
            Template.TREASURE, List.of(o(6_840, 19_000), o(2_760, 0), o(2_300, 0), o(1_900, 0)),
            Template.ARENA, List.of(o(1, 19_000, "minecraft:zombie_head"), o(1, 0, "minecraft:skeleton_skull")));
    public static final CasinoGame MINES = builtin("MINES", 17, Template.MINES, o(104, 0, "minecraft:lava_bucket"), o(40, 5_000, "minecraft:iron_ore"), o(28, 15_000, "minecraft:gold_ore"), o(14, 25_000, "minecraft:redstone_ore"), o(8, 40_000, "minecraft:emerald_ore"), o(4, 80_000, "minecraft:diamond_ore"), o(1, 200_000, "minecraft:ancient_debris"));
    /**
     * The rows follow playBlackjack() results 0–3: blackjack, win, push, loss.
     */
    public static final CasinoGame BLACKJACK = builtin("BLACKJACK", 18, Template.BLACKJACK, o(451, 25_000), o(3_661, 20_000), o(986, 10_000), o(4_902, 0));

    private static volatile List<CasinoGame> customGames = List.of();
    /**
     * Built from BUILTINS at this point, so it must stay below the last builtin() declaration. A
     * builtin declared after it would be missing from values(), byId() and byCode() until
     * setCustomGames() runs.
     */
    private static volatile CasinoGame[] all = BUILTINS.toArray(new CasinoGame[0]);

    private final String id;
    private final int code;
    private final Template template;
    private final @Nullable String customName;
    private final List<Outcome> base;
    private final int accent;
    private final @Nullable String icon;
    /** The effective table for the current settings, cached until they change. */
    private volatile EffectiveTable effective;

    private static Outcome o(int weight, int multiplier) {
        return new Outcome(weight, multiplier);
    }

    private static Outcome o(int weight, int multiplier, String item) {
        return new Outcome(weight, multiplier, item);
    }

    private static Outcome[] wheel() {
        Outcome[] fields = new Outcome[WHEEL_BASE.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = o(1, WHEEL_BASE[i]);
        }
        return fields;
    }

    private static CasinoGame builtin(String id, int code, Template template, Outcome... outcomes) {
        // A null customName is what makes a game builtin; builtins have accent 0 and no icon.
        CasinoGame game = new CasinoGame(id, code, template, null, List.of(outcomes), 0, null);
        BUILTINS.add(game);
        return game;
    }

    /**
     * name must be non-null, because builtin() treats a null name as a builtin game.
     */
    static CasinoGame custom(String id, int code, Template template, String name,
                             List<Outcome> outcomes, int accent, @Nullable String icon) {
        return new CasinoGame(id, code, template, name, outcomes, accent, icon);
    }

    /** One resolved outcome table for a given custom multiplier and crash mode. */
    private record EffectiveTable(int custom, boolean real, List<Outcome> outcomes) {
    }

    private CasinoGame(String id, int code, Template template, @Nullable String customName,
                       List<Outcome> outcomes, int accent, @Nullable String icon) {
        this.id = id;
        this.code = code;
        this.template = template;
        this.customName = customName;
        // The table is copied into an immutable list, which rejects null rows.
        this.base = List.copyOf(outcomes);
        this.accent = accent;
        this.icon = icon;
    }

    /** Accent color of a custom game, 0 for builtins. */
    public int accent() {
        return accent;
    }

    /** Icon item of a custom game, null when there is none. */
    public @Nullable String icon() {
        return icon;
    }

    /** The creator's display name; null for builtins, which read it from their language key. */
    public @Nullable String customName() {
        return customName;
    }

    /**
     * Name of one row: the creator's own label when set, the multiplier of a crash row, the item
     * name of an item row, otherwise the template's generic label.
     */
    public MutableComponent rowName(int row) {
        List<Outcome> table = outcomes();
        if (row < 0 || row >= table.size()) {
            return Component.literal("?");
        }
        Outcome outcome = table.get(row);
        // Blank labels fall through to the generated name.
        if (outcome.label() != null && !outcome.label().isBlank()) {
            return Component.literal(outcome.label());
        }
        // A crash table with more than two rows names its rows by multiplier, so 12 000 shows as
        // "×1.20" and the zero row gets the crash label.
        if (template == Template.CRASH && table.size() > 2) {
            return outcome.multiplier() > 0
                    ? Component.literal("×" + String.format(Locale.ROOT, "%.2f", outcome.multiplier() / 10_000.0))
                    : Component.translatable("bidding.casino.row.crash.1");
        }
        // Item rows show the item's name only on free-row templates and the arena.
        if (outcome.item() != null && (template.freeRows() || template == Template.ARENA)) {
            return CasinoItems.name(outcome.item()).copy();
        }
        return template.rowLabel(row);
    }

    public String name() {
        return id;
    }

    /** The stable id of the game. */
    public String id() {
        return id;
    }

    public Template template() {
        return template;
    }

    public boolean builtin() {
        return customName == null;
    }

    public int ordinal() {
        // Reads the volatile array once, so a concurrent setCustomGames() cannot switch arrays
        // mid-scan.
        CasinoGame[] games = all;
        for (int i = 0; i < games.length; i++) {
            if (games[i] == this) {
                return i;
            }
        }
        // A game not in the current set ranks after every listed game.
        return games.length;
    }

    /** The game's code in the cents of a bid. */
    public int code() {
        return code;
    }

    /** The bid-label suffix — {@code .N} or null for codeless games. */
    public @Nullable String suffix() {
        // Code 15 gives ".15"; code 3 gives ".3".
        return code == 0 ? null : "." + code;
    }

    /** The bid amount in cents: the whole dollars plus this game's cent code. */
    public long amountFor(long dollars) {
        // Dollars below 1 are raised to 1, so a bid is never zero.
        long cents = Math.max(1, dollars) * 100;
        if (code == 0) {
            return cents;
        }
        // Single-digit codes go in the tens of cents so they cannot be read as a two-digit code.
        // Code 3 on 12 dollars gives 1230 cents and code 15 gives 1215; forAmount() reads both
        // back.
        return cents + (code < 10 ? code * 10L : code);
    }

    /** The lower-case id, used in language keys. */
    public String key() {
        // Locale.ROOT keeps language keys stable whatever the default locale.
        return id.toLowerCase(Locale.ROOT);
    }

    /** The language key for builtins, the template's key for custom games. */
    public String translationKey() {
        return builtin() ? "bidding.casino.game." + key() : "bidding.casino.template." + template.key();
    }

    public MutableComponent displayName() {
        return builtin() ? Component.translatable(translationKey()) : Component.literal(customName);
    }

    public MutableComponent shortName() {
        return builtin() ? Component.translatable("bidding.casino.short." + key()) : Component.literal(customName);
    }

    public String shortName(String lang) {
        return builtin() ? ModLang.format(lang, "bidding.casino.short." + key()) : customName;
    }

    public MutableComponent description() {
        if (builtin()) {
            return Component.translatable("bidding.casino.desc." + key() + (crashReal() ? ".real" : ""));
        }
        return Component.translatable("bidding.casino.desc.custom", template.displayName());
    }

    public long animationMs() {
        return template.animationMs();
    }

    /** The game's own table, without the custom multiplier or crash mode applied. */
    public List<Outcome> baseOutcomes() {
        return base;
    }

    /**
     * The effective outcome table: crash in real mode uses the real scale; with a custom multiplier
     * set, any game but the horse race rescales its winning payouts to it.
     */
    public List<Outcome> outcomes() {
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(this);
        // Clamped to 0–100×; 0 or less means no custom multiplier.
        int custom = Math.max(0, Math.min(MAX_MULTIPLIER, settings.customMultiplier));
        boolean real = crashReal(settings);
        EffectiveTable cached = effective;
        // The cache is keyed only on the clamped multiplier and the crash mode. It is replaced
        // whole, so two racing callers at worst compute the same table twice.
        if (cached != null && cached.custom() == custom && cached.real() == real) {
            return cached.outcomes();
        }
        List<Outcome> source = real ? CRASH_REAL : base;
        // The real crash scale and the horse race ignore the custom multiplier here; the horse
        // race applies it as a cap in horseWinMultiplier(). The real scale's weights total 1000,
        // for a return of about 0.9455.
        List<Outcome> result = custom <= 0 || real || template == Template.HORSE_RACE
                ? source : applyCustomMultiplier(source, custom);
        effective = new EffectiveTable(custom, real, result);
        return result;
    }

    /** The crash target in 10 000ths: the custom multiplier when set, else the base table's first row. */
    public int crashTarget() {
        // Same clamp as outcomes(): negative values count as unset, and larger ones stop at 100×.
        int custom = Math.max(0, Math.min(MAX_MULTIPLIER, CasinoConfig.get().game(this).customMultiplier));
        // Without a custom value, the builtin crash's first row (2×) is the target; an empty table
        // also falls back to 2×.
        return custom > 0 ? custom : base.isEmpty() ? 20_000 : base.getFirst().multiplier();
    }

    /** Whether a crash visual carries the real-mode marker {@code [point, 1]}. */
    public static boolean isCrashReal(int[] visual) {
        // Only meaningful on a crash visual; the non-real seed carries 0 at index 1.
        return visual.length > 1 && visual[1] == 1;
    }

    /** True when the builtin crash plays on its real scale. */
    public boolean crashReal() {
        return crashReal(CasinoConfig.get().game(this));
    }

    private boolean crashReal(CasinoConfig.GameSettings settings) {
        // Only the builtin crash has a real mode.
        return template == Template.CRASH && builtin() && settings.crashReal;
    }

    /**
     * Rescale the payouts above 1× to the custom highest: proportional when there are several
     * winning levels, the custom value itself when there is only one.
     */
    static List<Outcome> applyCustomMultiplier(List<Outcome> table, int custom) {
        int max = 0;
        int minWin = Integer.MAX_VALUE;
        for (Outcome o : table) {
            if (o.multiplier() > ONE) {
                max = Math.max(max, o.multiplier());
                minWin = Math.min(minWin, o.multiplier());
            }
        }
        // No row pays above 1×, so there is nothing to rescale and the table comes back as given.
        if (max == 0) {
            return table;
        }
        List<Outcome> result = new ArrayList<>(table.size());
        for (Outcome o : table) {
            int m = o.multiplier();
            if (m > ONE) {
                // Several winning levels scale in proportion to the highest: dice 1.5× and 2.6×
                // with a custom 5.2× become 3.0× and 5.2×. A single level, like the coinflip's 2×,
                // becomes the custom value. The product is taken in double because 1 000 000 · 1
                // 000 000 overflows int. Scaled rows stay at 0.01× (100) or more.
                m = minWin == max ? custom : (int) Math.max(100L, Math.round((double) m * custom / max));
            }
            result.add(new Outcome(o.weight(), Math.min(MAX_MULTIPLIER, m), o.item(), o.label()));
        }
        return List.copyOf(result);
    }

    private int totalWeight(List<Outcome> table) {
        long sum = 0;
        for (Outcome o : table) {
            sum += o.weight();
        }
        // Summed in long. An empty table or all-zero weights count as 1 so nextInt() gets a
        // positive bound, and a sum beyond int is clamped.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, sum));
    }

    /** The highest multiplier in the effective table. */
    public int maxMultiplier() {
        int max = 0;
        for (Outcome outcome : outcomes()) {
            max = Math.max(max, outcome.multiplier());
        }
        return max;
    }

    /** The lowest non-zero payout ({@code 0} when nothing pays). */
    public int minWinMultiplier() {
        int min = Integer.MAX_VALUE;
        for (Outcome outcome : outcomes()) {
            // Any payout above 0 counts, including those below 1×.
            if (outcome.multiplier() > 0) {
                min = Math.min(min, outcome.multiplier());
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** Σ chance × multiplier: 1.00 is the bet back. */
    public double rtp() {
        List<Outcome> table = outcomes();
        double sum = 0;
        for (Outcome outcome : table) {
            sum += (double) outcome.weight() * outcome.multiplier();
        }
        // Coinflip: 97 · 20 000 / 200 / 10 000 = 0.97.
        return sum / totalWeight(table) / ONE;
    }

    /**
     * Return per unit staked at a house edge: the table's own RTP, lowered to the edge's target
     * but never below the worst outcome. The horse race pays its win multiplier on one of four horses.
     */
    public double rtp(int houseEdge) {
        if (template == Template.HORSE_RACE) {
            // One of four horses wins, so the return is the win multiplier over four: 3.60× / 4 =
            // 0.90.
            return horseWinMultiplier(houseEdge) / ((double) ONE * HORSES);
        }
        double target = 1.0 - houseEdge / 100.0;
        double worst = worstMultiplier(outcomes()) / (double) ONE;
        // Mirrors roll(RandomGenerator, int): the return cannot fall below the worst row's
        // multiplier, because forcing draws onto that row cannot push it lower.
        return Math.min(rtp(), Math.max(target, worst));
    }

    /** The biggest possible payout at a house edge. */
    public int maxMultiplier(int houseEdge) {
        return template == Template.HORSE_RACE ? horseWinMultiplier(houseEdge) : maxMultiplier();
    }

    /** The horses' win multiplier for a house edge, floored to steps of 0.05× and capped at 3.7×. */
    public static int horseMultiplier(int houseEdge) {
        // The 1e-9 keeps a product that lands just under a whole step in floating point from
        // losing that step. Edge 10 gives 90 · 4 · 20 / 100 = 72 steps of 0.05×, which is 3.60×.
        // Edge 5 gives 76 steps, 3.80×, capped to 3.70×.
        int steps = (int) Math.floor((100 - Math.max(0, Math.min(100, houseEdge))) * HORSES * 20 / 100.0 + 1e-9);
        return Math.min(37_000, steps * ONE / 20);
    }

    /** The effective horse win multiplier, capped by a non-zero custom multiplier. */
    public int horseWinMultiplier(int houseEdge) {
        int fair = horseMultiplier(houseEdge);
        int custom = CasinoConfig.get().game(this).customMultiplier;
        // A custom multiplier only caps the horse payout and never raises it.
        return custom > 0 ? Math.min(custom, fair) : fair;
    }

    /**
     * Draw with a house edge: when the table returns more than the target, a share of the draws is
     * forced onto the worst outcome so the return meets the target.
     */
    public int roll(RandomGenerator random, int houseEdge) {
        List<Outcome> table = outcomes();
        double target = 1.0 - houseEdge / 100.0;
        double base = rtp();
        double worst = worstMultiplier(table) / (double) ONE;
        // The share q of draws forced onto the worst rows solves (1 − q)·base + q·worst = target.
        // For the coinflip at edge 5, base is 0.97, target 0.95 and worst 0, so q = 0.02 / 0.97 ≈
        // 0.0206, and 0.9794 · 0.97 = 0.95. Nothing is forced when the table already returns the
        // target or less, or when the worst row pays as much as the average.
        double q = base <= target || base <= worst ? 0 : Math.min(1.0, (base - target) / (base - worst));
        if (q > 0) {
            // q is applied in millionths: keep = round((1 − q) · 1 000 000), and a draw at or
            // above keep goes to the worst rows.
            int keep = (int) Math.round((1.0 - q) * 1_000_000);
            if (random.nextInt(1_000_000) >= keep) {
                return rollWorst(table, random);
            }
        }
        return roll(table, random);
    }

    /** Draw the table with its own chances. */
    public int roll(RandomGenerator random) {
        return roll(outcomes(), random);
    }

    private int roll(List<Outcome> table, RandomGenerator random) {
        // Weights act as consecutive ranges: crash's 47 and 53 make picks 0–46 row 0 and 47–99 row
        // 1.
        int pick = random.nextInt(totalWeight(table));
        for (int i = 0; i < table.size(); i++) {
            pick -= table.get(i).weight();
            if (pick < 0) {
                return i;
            }
        }
        // Reached when all weights are zero or the sum was clamped.
        return table.size() - 1;
    }

    static int worstMultiplier(List<Outcome> table) {
        int min = Integer.MAX_VALUE;
        for (Outcome outcome : table) {
            min = Math.min(min, outcome.multiplier());
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    private static int rollWorst(List<Outcome> table, RandomGenerator random) {
        // Draws among the rows at the lowest multiplier, in proportion to their own weights.
        int worst = worstMultiplier(table);
        int sum = 0;
        for (Outcome outcome : table) {
            if (outcome.multiplier() == worst) {
                sum += outcome.weight();
            }
        }
        int pick = random.nextInt(Math.max(1, sum));
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).multiplier() == worst) {
                pick -= table.get(i).weight();
                if (pick < 0) {
                    return i;
                }
            }
        }
        return table.size() - 1;
    }

    /** The animation seed for an outcome, using the outcome's own multiplier. */
    public int[] visual(int outcome, RandomGenerator random) {
        List<Outcome> table = outcomes();
        // An out-of-range outcome animates at 1×.
        int mult = outcome >= 0 && outcome < table.size() ? table.get(outcome).multiplier() : ONE;
        return visual(outcome, mult, random);
    }

    /**
     * The animation seed for an outcome. {@code multiplier} is the paid multiplier, which crash's
     * real mode turns into its crash point.
     */
    public int[] visual(int outcome, int multiplier, RandomGenerator random) {
        List<Outcome> table = outcomes();
        return switch (template) {
            case COINFLIP -> new int[]{outcome == 0 ? 1 : 0, 5 + random.nextInt(4)}; // heads?, flip frames
            case DROPPER -> dropperPath(outcome, random);
            // Gives die face 1–6 for rows 0–5.
            case DICE -> new int[]{outcome + 1, random.nextInt(1_000)};
            case ROULETTE -> roulette(outcome, random);
            case CARDS -> cards(outcome, random);
            // The field IS the outcome: payout index = wheel position, one segment each.
            case WHEEL -> new int[]{outcome};
            case JACKPOT -> new int[]{jackpotNumber(table, outcome, random)};
            case CRASH -> crashReal() ? realCrashSeed(multiplier, random)
                    : new int[]{crashPoint(outcome == 0, table.isEmpty() ? 20_000 : table.getFirst().multiplier(), random), 0};
            case TREASURE -> treasure(outcome, random);
            case HORSE_RACE -> new int[0];
            case SLOTS -> slots(table, outcome, random);
            case CRATE, FISHING -> new int[]{outcome, random.nextInt(1_000_000)};
            case TARGET -> target(outcome, random);
            case SHELLS -> shells(outcome == 0, random);
            case ARENA -> arena(outcome == 0, random);
            case MINES -> new int[]{outcome, random.nextInt(1_000_000)};
            case BLACKJACK -> blackjack(outcome, random);
            case POKER -> poker(outcome, random);
            case KENO -> keno(outcome, random);
            case TOURNAMENT -> tournament(outcome, random);
        };
    }

    private static int[] dropperPath(int slot, RandomGenerator random) {
        int[] path = new int[8];
        // The slot is clamped to 0–8. Slot k sets k of the 8 bounces to the right, and the shuffle
        // keeps that count, so the path ends in bin k.
        for (int i = 0; i < Math.max(0, Math.min(8, slot)); i++) {
            path[i] = 1; // 1 = right bounce, ending exactly on `slot`
        }
        shuffle(path, random);
        return path;
    }

    static boolean isRed(int number) {
        for (int red : RED) {
            if (red == number) {
                return true;
            }
        }
        return false;
    }

    /** The European wheel in pocket order. */
    static final int[] ROULETTE_ORDER = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
            5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};

    // Poker hand classes, best first — the row index of a poker table.
    static final int STRAIGHT_FLUSH = 0;
    static final int FOUR_OF_A_KIND = 1;
    static final int FULL_HOUSE = 2;
    static final int FLUSH = 3;
    static final int STRAIGHT = 4;
    static final int THREE_OF_A_KIND = 5;
    static final int TWO_PAIR = 6;
    static final int ONE_PAIR = 7;
    static final int HIGH_CARD = 8;

    static final int KENO_POOL = 20; // numbers on the board
    static final int KENO_PICKS = 5; // numbers picked
    static final int KENO_DRAWS = 8; // numbers drawn

    static int pocketOf(int number) {
        for (int i = 0; i < ROULETTE_ORDER.length; i++) {
            if (ROULETTE_ORDER[i] == number) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Ball + pick: the group follows the actual wheel — straight (the picked pocket), one of its
     * two neighbours, or any pocket further away.
     */
    private static int[] roulette(int outcome, RandomGenerator random) {
        // ROULETTE_ORDER holds each number 0–36 once, so any draw below its length is a valid
        // number. pocket is where that number sits on the wheel.
        int pick = random.nextInt(ROULETTE_ORDER.length);
        int pocket = pocketOf(pick);
        int ball;
        if (outcome == 0) {
            ball = pick;
        } else if (outcome == 1) {
            int side = random.nextBoolean() ? 1 : -1;
            // floorMod wraps the neighbour of the first and last pocket around the wheel.
            ball = ROULETTE_ORDER[Math.floorMod(pocket + side, ROULETTE_ORDER.length)];
        } else {
            do {
                ball = ROULETTE_ORDER[random.nextInt(ROULETTE_ORDER.length)];
            } while (Math.abs(Math.floorMod(pocketOf(ball) - pocket + ROULETTE_ORDER.length / 2, ROULETTE_ORDER.length)
                    - ROULETTE_ORDER.length / 2) <= 1);
        }
        return new int[]{ball, pick};
    }

    /** The row a ball and pick fall into by their distance on the wheel. */
    public static int rouletteRow(int ball, int pick) {
        // Uses the same circular distance as the roulette seed, so the row read back from a ball
        // and pick matches the drawn row.
        int distance = Math.abs(Math.floorMod(pocketOf(ball) - pocketOf(pick) + ROULETTE_ORDER.length / 2,
                ROULETTE_ORDER.length) - ROULETTE_ORDER.length / 2);
        return distance == 0 ? 0 : distance == 1 ? 1 : 2;
    }

    /**
     * Real-mode crash seed {@code [point, 1]}, the point in hundredths: the paid multiplier, or a
     * crash between 1.00× and 1.30× when nothing is paid.
     */
    private static int[] realCrashSeed(int multiplier, RandomGenerator random) {
        // When nothing is paid, the crash comes at 100–130 hundredths.
        if (multiplier <= 0) {
            return new int[]{100 + random.nextInt(31), 1};
        }
        // Dividing by 100 turns 10 000ths into hundredths, so 25 000 becomes 250 (2.50×), and the
        // point never goes below 101.
        return new int[]{Math.max(101, Math.round(multiplier / 100.0F)), 1};
    }

    /** A shuffled five-card hand of the given class; cards are {@code rank * 4 + suit}, rank 1 = ace. */
    private static int[] poker(int category, RandomGenerator random) {
        // Categories outside 0–8 are clamped, so the default branch serves HIGH_CARD.
        int[] hand = switch (Math.max(0, Math.min(HIGH_CARD, category))) {
            case STRAIGHT_FLUSH -> straight(random, true);
            case FOUR_OF_A_KIND -> {
                int quad = 1 + random.nextInt(13);
                int[] cards = new int[5];
                for (int suit = 0; suit < 4; suit++) {
                    cards[suit] = quad * 4 + suit;
                }
                // The kicker's rank excludes the quad rank.
                cards[4] = otherRanks(random, 1, quad)[0] * 4 + random.nextInt(4);
                yield cards;
            }
            case FULL_HOUSE -> {
                int[] ranks = otherRanks(random, 2);
                yield compose(random, new int[][]{{ranks[0], 3}, {ranks[1], 2}});
            }
            case FLUSH -> {
                int suit = random.nextInt(4);
                int[] cards;
                // Retried while the five suited ranks form a straight, which would make a straight
                // flush.
                do {
                    int[] ranks = otherRanks(random, 5);
                    cards = new int[5];
                    for (int i = 0; i < 5; i++) {
                        cards[i] = ranks[i] * 4 + suit;
                    }
                } while (isStraight(cards));
                yield cards;
            }
            case STRAIGHT -> straight(random, false);
            case THREE_OF_A_KIND -> {
                int[] ranks = otherRanks(random, 3);
                yield compose(random, new int[][]{{ranks[0], 3}, {ranks[1], 1}, {ranks[2], 1}});
            }
            case TWO_PAIR -> {
                int[] ranks = otherRanks(random, 3);
                yield compose(random, new int[][]{{ranks[0], 2}, {ranks[1], 2}, {ranks[2], 1}});
            }
            case ONE_PAIR -> {
                int[] ranks = otherRanks(random, 4);
                yield compose(random, new int[][]{{ranks[0], 2}, {ranks[1], 1}, {ranks[2], 1}, {ranks[3], 1}});
            }
            default -> {
                int[] cards;
                // Distinct ranks rule out pairs; the hand is retried until it is neither a
                // straight nor a flush.
                do {
                    int[] ranks = otherRanks(random, 5);
                    cards = new int[5];
                    for (int i = 0; i < 5; i++) {
                        cards[i] = ranks[i] * 4 + random.nextInt(4);
                    }
                } while (isStraight(cards) || isFlush(cards));
                yield cards;
            }
        };
        shuffle(hand, random);
        return hand;
    }

    /** {@code count} distinct random ranks (1–13), none of them in {@code except}. */
    private static int[] otherRanks(RandomGenerator random, int count, int... except) {
        int[] pool = new int[13];
        int n = 0;
        for (int rank = 1; rank <= 13; rank++) {
            boolean excluded = false;
            for (int e : except) {
                if (e == rank) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                pool[n++] = rank;
            }
        }
        int[] copy = Arrays.copyOf(pool, n);
        shuffle(copy, random);
        // count must be at most the ranks left after except; a larger count would be padded with
        // rank 0.
        return Arrays.copyOf(copy, count);
    }

    /** Five cards from {rank, count} groups, each group in distinct suits. */
    private static int[] compose(RandomGenerator random, int[][] groups) {
        int[] cards = new int[5];
        int n = 0;
        for (int[] group : groups) {
            int[] suits = {0, 1, 2, 3};
            shuffle(suits, random);
            // A group's count must be 4 or less, one card per suit.
            for (int i = 0; i < group[1]; i++) {
                cards[n++] = group[0] * 4 + suits[i];
            }
        }
        return cards;
    }

    private static int[] straight(RandomGenerator random, boolean flush) {
        // start runs 1–10; start 10 runs 10 to king and then wraps to the ace.
        int start = 1 + random.nextInt(10);
        int suit = random.nextInt(4);
        int[] cards = new int[5];
        for (int i = 0; i < 5; i++) {
            int rank = start + i;
            if (rank == 14) {
                rank = 1; // ace high
            }
            cards[i] = rank * 4 + (flush ? suit : random.nextInt(4));
        }
        if (!flush && isFlush(cards)) {
            // move the last card to another suit so a plain straight never becomes a flush
            cards[4] = cards[4] / 4 * 4 + (cards[4] % 4 + 1 + random.nextInt(3)) % 4;
        }
        return cards;
    }

    static boolean isFlush(int[] cards) {
        for (int c : cards) {
            if (c % 4 != cards[0] % 4) {
                return false;
            }
        }
        return true;
    }

    static boolean isStraight(int[] cards) {
        boolean[] has = new boolean[15];
        for (int c : cards) {
            int rank = c / 4;
            has[rank] = true;
            // Index 14 lets 10-J-Q-K-A count as a straight as well as A-2-3-4-5.
            if (rank == 1) {
                has[14] = true; // the ace also counts high
            }
        }
        for (int start = 1; start <= 10; start++) {
            boolean all = true;
            for (int i = 0; i < 5; i++) {
                all &= has[start + i];
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The class of a five-card hand, {@link #STRAIGHT_FLUSH} to {@link #HIGH_CARD}. */
    public static int pokerClass(int[] cards) {
        int[] counts = new int[14];
        for (int c : cards) {
            counts[c / 4]++;
        }
        int pairs = 0;
        int trips = 0;
        int quads = 0;
        for (int rank = 1; rank <= 13; rank++) {
            if (counts[rank] == 2) {
                pairs++;
            } else if (counts[rank] == 3) {
                trips++;
            } else if (counts[rank] == 4) {
                quads++;
            }
        }
        boolean flush = isFlush(cards);
        boolean straight = isStraight(cards);
        // Classes are checked from best down, and a hand takes the first class it meets.
        if (flush && straight) {
            return STRAIGHT_FLUSH;
        }
        if (quads == 1) {
            return FOUR_OF_A_KIND;
        }
        if (trips == 1 && pairs == 1) {
            return FULL_HOUSE;
        }
        if (flush) {
            return FLUSH;
        }
        if (straight) {
            return STRAIGHT;
        }
        if (trips == 1) {
            return THREE_OF_A_KIND;
        }
        if (pairs == 2) {
            return TWO_PAIR;
        }
        if (pairs == 1) {
            return ONE_PAIR;
        }
        return HIGH_CARD;
    }

    /** Which cards make up the hand's class: none for high card, the matched ranks for sets, all five otherwise. */
    public static boolean[] pokerScoring(int[] cards) {
        boolean[] result = new boolean[cards.length];
        int handClass = pokerClass(cards);
        if (handClass == HIGH_CARD) {
            return result;
        }
        // Straight, flush, straight flush and full house use all five cards. Quads, trips and
        // pairs mark only cards whose rank appears at least twice, leaving kickers out.
        if (handClass != STRAIGHT_FLUSH && handClass != FLUSH && handClass != STRAIGHT && handClass != FULL_HOUSE) {
            int[] counts = new int[14];
            for (int c : cards) {
                counts[c / 4]++;
            }
            for (int i = 0; i < cards.length; i++) {
                result[i] = counts[cards[i] / 4] >= 2;
            }
            return result;
        }
        Arrays.fill(result, true);
        return result;
    }

    /** Keno seed: the 5 picked numbers followed by the 8 drawn ones, {@code matches} of them hits. */
    private static int[] keno(int matches, RandomGenerator random) {
        int hits = Math.max(0, Math.min(KENO_PICKS, matches));
        int[] numbers = new int[KENO_POOL];
        for (int i = 0; i < KENO_POOL; i++) {
            numbers[i] = i + 1;
        }
        shuffle(numbers, random);
        int[] visual = new int[KENO_PICKS + KENO_DRAWS];
        System.arraycopy(numbers, 0, visual, 0, KENO_PICKS);
        int[] draws = new int[KENO_DRAWS];
        for (int i = 0; i < hits; i++) {
            draws[i] = numbers[i];
        }
        // Draws past the hits come from numbers[5] onward, which were never picked, so exactly
        // hits numbers match. With 2 hits the draws are picks 0–1 plus numbers[5..10].
        for (int i = hits; i < KENO_DRAWS; i++) {
            draws[i] = numbers[KENO_PICKS + (i - hits)];
        }
        shuffle(draws, random);
        System.arraycopy(draws, 0, visual, KENO_PICKS, KENO_DRAWS);
        return visual;
    }

    public static int kenoMatches(int[] visual) {
        int hits = 0;
        for (int i = 0; i < KENO_PICKS; i++) {
            for (int j = 0; j < KENO_DRAWS; j++) {
                // Board numbers are distinct, so each pick matches at most one draw.
                if (visual[i] == visual[KENO_PICKS + j]) {
                    hits++;
                }
            }
        }
        return hits;
    }

    /**
     * Tournament seed: [four shuffled mobs, your fighter, semi-final winners of both pairs, final winner].
     * Outcome 0 wins the final, 1 loses it, anything else goes out in the semi-final.
     */
    private static int[] tournament(int outcome, RandomGenerator random) {
        int[] mobs = {0, 1, 2, 3};
        shuffle(mobs, random);
        int you = random.nextInt(4);
        // you ^ 1 is the other fighter of your semi-final pair (0–1 or 2–3).
        int partner = you ^ 1;
        int pairYou = you / 2;
        int[] semi = new int[2];
        int rivalPair = 1 - pairYou;
        // The rival pair's semi-final winner is either of its two fighters.
        semi[rivalPair] = rivalPair * 2 + random.nextInt(2);
        // An outcome of 2 or more loses the semi-final to the partner.
        semi[pairYou] = outcome >= 2 ? partner : you;
        int finalWinner;
        if (outcome == 0) {
            finalWinner = you;
        } else if (outcome == 1) {
            finalWinner = semi[rivalPair];
        } else {
            // After a semi-final exit the final goes to either semi winner, neither of them you.
            finalWinner = semi[random.nextInt(2)];
        }
        return new int[]{mobs[0], mobs[1], mobs[2], mobs[3], you, semi[0], semi[1], finalWinner};
    }

    private static int[] cards(int outcome, RandomGenerator random) {
        // Seed: [player rank, bank rank, player suit, bank suit]; ranks 2..14.
        int playerSuit = random.nextInt(4);
        int bankSuit = random.nextInt(4);
        if (outcome == 1) { // tie: same rank, different suits
            int rank = 2 + random.nextInt(13);
            if (bankSuit == playerSuit) {
                // A tie keeps the suits apart by moving the bank 1–3 suits on.
                bankSuit = (bankSuit + 1 + random.nextInt(3)) % 4;
            }
            return new int[]{rank, rank, playerSuit, bankSuit};
        }
        // Ranks always differ. Outcome 0 gives the player the high card; any other outcome gives
        // it to the bank.
        int high = 3 + random.nextInt(12); // high 3..14, low 2..high-1
        int low = 2 + random.nextInt(high - 2);
        return outcome == 0
                ? new int[]{high, low, playerSuit, bankSuit}
                : new int[]{low, high, playerSuit, bankSuit};
    }

    /**
     * Crash point in hundredths: a loss crashes below the target, a win climbs past it by a random
     * overshoot, at most 20× above the target.
     */
    private static int crashPoint(boolean win, int targetMultiplier, RandomGenerator random) {
        // Works in hundredths, at least 1.05×. A 2× target (20 000) becomes 200, and a loss
        // crashes at 100–199.
        int target = Math.max(105, Math.round(targetMultiplier / 100.0f));
        if (!win) {
            return 100 + random.nextInt(Math.max(1, target - 100));
        }
        // With u in [0, 1), −ln(1 − u) is never infinite.
        double extra = -Math.log(1.0 - random.nextDouble()) * 60.0; // exponential overshoot, mean 0.60×
        // The overshoot is capped at 2 000 hundredths, 20× above the target.
        return (int) Math.min(target + 2_000, target + Math.round(extra));
    }

    /**
     * Treasure seed: [safe picks, three picks (-1 = not made), five mines]. Outcome 0 clears all
     * three picks, otherwise {@code outcome - 1} safe picks come before a mine.
     */
    private static int[] treasure(int outcome, RandomGenerator random) {
        // The legacy treasure weights 6 840, 2 760, 2 300 and 1 900 out of 13 800 are the exact
        // chances with 5 mines in 25 cells. They cover all three picks safe (20/25 · 19/24 ·
        // 18/23), then a mine on the first, second or third pick. Row k ≥ 1 puts the mine at pick
        // k.
        int safeBefore = outcome == 0 ? 3 : Math.max(0, Math.min(2, outcome - 1));
        int[] field = new int[25];
        for (int i = 0; i < 25; i++) {
            field[i] = i;
        }
        shuffle(field, random);
        int[] mines = {field[0], field[1], field[2], field[3], field[4]};
        int[] picks = new int[3];
        int safeIndex = 5;
        for (int i = 0; i < 3; i++) {
            if (i < safeBefore) {
                // Safe picks come from field[5] onward, which never holds a mine.
                picks[i] = field[safeIndex++];
            } else if (i == safeBefore) {
                picks[i] = mines[random.nextInt(5)];
            } else {
                picks[i] = -1;
            }
        }
        return new int[]{safeBefore, picks[0], picks[1], picks[2], mines[0], mines[1], mines[2], mines[3], mines[4]};
    }

    /**
     * Horse race seed: [winner, then per horse its finish distance, pace and phase]. The winner
     * reaches 1000, the others finish behind in a random order.
     */
    public static int[] horseRace(int winner, RandomGenerator random) {
        int[] order = new int[HORSES - 1];
        int n = 0;
        for (int h = 0; h < HORSES; h++) {
            if (h != winner) {
                order[n++] = h;
            }
        }
        shuffle(order, random);
        int[] visual = new int[1 + HORSES * 3];
        visual[0] = winner;
        // Each horse takes three slots from index 1: distance, pace, phase.
        visual[1 + winner * 3] = 1000;
        for (int place = 0; place < order.length; place++) {
            // Places 0–2 finish at 936–960, 881–905 and 826–850, always below the winner's 1000
            // and in place order.
            visual[1 + order[place] * 3] = 960 - place * 55 - random.nextInt(25);
        }
        for (int h = 0; h < HORSES; h++) {
            visual[2 + h * 3] = 70 + random.nextInt(70);
            visual[3 + h * 3] = random.nextInt(628);
        }
        return visual;
    }

    /** A number inside the drawn row's range; rows cover consecutive ranges sized by their weight. */
    private static int jackpotNumber(List<Outcome> table, int outcome, RandomGenerator random) {
        int start = 1;
        // Rows cover consecutive ranges from 1, so the drawn row starts after the weights of all
        // rows before it.
        for (int i = 0; i < outcome && i < table.size(); i++) {
            start += table.get(i).weight();
        }
        int size = outcome >= 0 && outcome < table.size() ? Math.max(1, table.get(outcome).weight()) : 1;
        return Math.min(999, start + random.nextInt(size));
    }

    /** Three reel symbols: all the drawn symbol on a win, otherwise never three alike. */
    private static int[] slots(List<Outcome> table, int outcome, RandomGenerator random) {
        List<Integer> symbols = symbolRows(table);
        if (symbols.isEmpty()) {
            return new int[]{0, 0, 0};
        }
        Outcome row = outcome >= 0 && outcome < table.size() ? table.get(outcome) : null;
        if (row != null && row.item() != null && row.multiplier() > 0) {
            // The seed holds the symbol's position among the item rows, not the row index. The int
            // is boxed, so indexOf searches by value.
            int s = symbols.indexOf(outcome);
            return new int[]{s, s, s};
        }
        int n = symbols.size();
        int a = random.nextInt(n);
        int b = random.nextInt(n);
        int c = random.nextInt(n);
        // With a single symbol, a loss can still show three alike.
        if (n > 1 && a == b && b == c) {
            // Moves c by 1 to n − 1 places so that it differs from a and b.
            c = (c + 1 + random.nextInt(n - 1)) % n;
        }
        return new int[]{a, b, c};
    }

    /** The indices of the rows that carry an item, i.e. the reel symbols. */
    public static List<Integer> symbolRows(List<Outcome> table) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).item() != null) {
                rows.add(i);
            }
        }
        return rows;
    }

    private static int[] target(int ring, RandomGenerator random) {
        return new int[]{Math.max(0, Math.min(4, ring)), random.nextInt(1000), 150 + random.nextInt(700)};
    }

    /**
     * Shells seed: [start shell, final ball shell, picked shell, swaps, swap seed]; the swaps
     * replay from the seed.
     */
    private static int[] shells(boolean win, RandomGenerator random) {
        int start = random.nextInt(3);
        int swaps = 4 + random.nextInt(3);
        int seed = random.nextInt(1000000);
        int ball = start;
        // The swaps run on java.util.Random from the stored seed. The order and bounds of the two
        // nextInt calls per swap must stay as they are, or a replay from [swaps, seed] would move
        // the ball somewhere else.
        Random swapRandom = new Random(seed);
        for (int i = 0; i < swaps; i++) {
            int a = swapRandom.nextInt(3);
            // b is always one of the two shells other than a.
            int b = (a + 1 + swapRandom.nextInt(2)) % 3;
            if (ball == a) {
                ball = b;
            } else if (ball == b) {
                ball = a;
            }
        }
        // A loss picks one of the two shells without the ball.
        int pick = win ? ball : (ball + 1 + random.nextInt(2)) % 3;
        return new int[]{start, ball, pick, swaps, seed};
    }

    /**
     * Arena seed: [winner, hit count, hits as {@code attacker * 100 + damage}]. The winner never
     * drops to 0 health and lands the final blow.
     */
    private static int[] arena(boolean win, RandomGenerator random) {
        int winner = win ? 0 : 1;
        int[] hp = {20, 20};
        List<Integer> hits = new ArrayList<>();
        int attacker = random.nextInt(2);
        // Stops when either side reaches 0 or after 30 hits. Since the winner always keeps 1
        // health, only the loser can fall.
        while (hp[0] > 0 && hp[1] > 0 && hits.size() < 30) {
            int defender = 1 - attacker;
            int damage = 3 + random.nextInt(5);
            // A blow that would drop the winner to 0 is cut to leave 1 or 2 health.
            if (defender == winner && hp[defender] - damage <= 0) {
                damage = Math.max(0, hp[defender] - 1 - random.nextInt(2));
            }
            if (defender == winner) {
                // Keeps the winner at 1 health or more, whatever damage was rolled.
                damage = Math.min(damage, Math.max(0, hp[defender] - 1));
            }
            hp[defender] -= damage;
            hits.add(attacker * 100 + damage);
            attacker = defender;
        }
        // After 30 hits the loser may still stand, so the winner lands one last blow of exactly
        // the loser's remaining health.
        if (hp[1 - winner] > 0) {
            hits.add(winner * 100 + hp[1 - winner]);
        }
        int[] visual = new int[2 + hits.size()];
        visual[0] = winner;
        visual[1] = hits.size();
        for (int i = 0; i < hits.size(); i++) {
            visual[2 + i] = hits.get(i);
        }
        return visual;
    }

    /**
     * Blackjack: deals and plays hands until they produce the outcome. Returns the seed:
     * [player card count, dealer card count, player cards, dealer cards].
     */
    private static int[] blackjack(int outcome, RandomGenerator random) {
        // Deals fresh hands until the played-out result equals the outcome, at most 5 000 times,
        // before the fallback below applies.
        for (int attempt = 0; attempt < 5_000; attempt++) {
            List<Integer> player = new ArrayList<>(List.of(card(random), card(random)));
            List<Integer> dealer = new ArrayList<>(List.of(card(random), card(random)));
            int result = playBlackjack(player, dealer, random);
            if (result == outcome) {
                int[] visual = new int[2 + player.size() + dealer.size()];
                visual[0] = player.size();
                visual[1] = dealer.size();
                for (int i = 0; i < player.size(); i++) {
                    visual[2 + i] = player.get(i);
                }
                for (int i = 0; i < dealer.size(); i++) {
                    visual[2 + player.size() + i] = dealer.get(i);
                }
                return visual;
            }
        }
        // Cards 4 and 8 are the ace and the two of suit 0, so each hand totals 13.
        return new int[]{2, 2, 4, 8, 4, 8}; // fallback: two equal two-card hands
    }

    private static int card(RandomGenerator random) {
        // A card is rank · 4 + suit, with rank 1–13 and 1 the ace, so values run 4–55.
        return (1 + random.nextInt(13)) * 4 + random.nextInt(4);
    }

    /** Plays both hands out: 0 = player blackjack, 1 = player wins, 2 = push, 3 = player loses. */
    static int playBlackjack(List<Integer> player, List<Integer> dealer, RandomGenerator random) {
        boolean playerBj = handValue(player) == 21;
        boolean dealerBj = handValue(dealer) == 21;
        // Two naturals are a push; a single natural decides the hand before anyone draws.
        if (playerBj && dealerBj) {
            return 2;
        }
        if (playerBj) {
            return 0;
        }
        if (dealerBj) {
            return 3;
        }
        // The player draws to 17 or more whatever the dealer shows. A player bust loses before the
        // dealer draws.
        while (handValue(player) < 17) {
            player.add(card(random));
        }
        if (handValue(player) > 21) {
            return 3; // player bust
        }
        while (handValue(dealer) < 17) {
            dealer.add(card(random)); // dealer stands on all 17s
        }
        int p = handValue(player);
        int d = handValue(dealer);
        if (d > 21 || p > d) {
            return 1; // dealer bust or better hand
        }
        return p == d ? 2 : 3;
    }

    /** Best blackjack total: aces count 11 while they fit, otherwise they count 1. */
    public static int handValue(List<Integer> cards) {
        int total = 0;
        int aces = 0;
        for (int c : cards) {
            int rank = c / 4;
            if (rank == 1) {
                aces++;
                total += 11;
            } else {
                // Jack, queen and king (ranks 11–13) count 10.
                total += Math.min(10, rank);
            }
        }
        // Each ace over the limit drops from 11 to 1, so ace, ace, 9 counts 31 and then 21.
        while (total > 21 && aces > 0) {
            total -= 10;
            aces--;
        }
        return total;
    }

    private static void shuffle(int[] values, RandomGenerator random) {
        // Fisher–Yates: every order is equally likely when nextInt is uniform.
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    public static CasinoGame[] values() {
        // Returns a clone, so callers cannot rearrange the live array.
        return all.clone();
    }

    public static List<CasinoGame> builtins() {
        return Collections.unmodifiableList(BUILTINS);
    }

    /** The custom games, ascending by code. */
    public static List<CasinoGame> customs() {
        return customGames;
    }

    public static CasinoGame valueOf(String id) {
        CasinoGame game = byId(id);
        if (game == null) {
            throw new IllegalArgumentException("Unbekanntes Spiel: " + id);
        }
        return game;
    }

    /** The game behind an id, null when none is known. */
    public static @Nullable CasinoGame byId(@Nullable String id) {
        if (id == null) {
            return null;
        }
        for (CasinoGame game : all) {
            if (game.id.equals(id)) {
                return game;
            }
        }
        return null;
    }

    /** The game behind a code, null when nobody owns it. */
    public static @Nullable CasinoGame byCode(int code) {
        for (CasinoGame game : all) {
            if (game.code == code) {
                return game;
            }
        }
        return null;
    }

    /** Custom games may use codes 11–99 that don't end in 0 and aren't taken by a builtin. */
    public static boolean customCodeAllowed(int code) {
        // Codes ending in 0 are excluded because x0 cents address the single-digit code x.
        if (code < 11 || code > 99 || code % 10 == 0) {
            return false;
        }
        for (CasinoGame game : BUILTINS) {
            if (game.code == code) {
                return false;
            }
        }
        return true;
    }

    /** Install the live custom set; customs and the combined list are sorted by code. */
    static void setCustomGames(List<CasinoGame> games) {
        List<CasinoGame> sorted = new ArrayList<>(games);
        sorted.sort(Comparator.comparingInt(CasinoGame::code));
        // Readers get immutable snapshots, and each call replaces the lists whole.
        customGames = List.copyOf(sorted);
        List<CasinoGame> combined = new ArrayList<>(BUILTINS);
        combined.addAll(sorted);
        // List.sort is stable and builtins enter the list first, so a builtin stays ahead of a
        // custom game with the same code, and byCode() returns the first match.
        combined.sort(Comparator.comparingInt(CasinoGame::code));
        all = combined.toArray(new CasinoGame[0]);
    }

    /** The game a bid amount addresses, using the configured thousand-codes setting. */
    public static @Nullable CasinoGame forAmount(long cents) {
        return forAmount(cents, CasinoConfig.get().thousandCodes);
    }

    /**
     * The game a bid amount addresses: non-zero cents map to the game with that code; on whole
     * dollars the thousand codes apply when enabled, otherwise the codeless game.
     */
    public static @Nullable CasinoGame forAmount(long cents, boolean thousandCodes) {
        // Zero or negative amounts address no game.
        if (cents <= 0) {
            return null;
        }
        // The cents pick the code: .15 addresses code 15, .30 code 3, and .05 no game. Two-digit
        // codes never end in 0, so the two forms cannot collide.
        int sub = (int) (cents % 100);
        if (sub != 0) {
            if (sub < 10) {
                return null; // cents below 10 address no game
            }
            return byCode(sub % 10 == 0 ? sub / 10 : sub); // x0 cents address the single-digit code x
        }
        if (thousandCodes) {
            // A thousand code that names the codeless game or no game at all falls through to the
            // codeless game.
            CasinoGame game = byCode(thousandCode(cents / 100));
            if (game != null && game.code() != 0) {
                return game;
            }
        }
        return byCode(0);
    }

    /**
     * The game code in the three digits below the thousands (or below the millions or billions when
     * the amount is a round multiple there): the last two digits when they form 11–99 not ending in
     * 0, the hundreds digit when the rest is zero, or hundreds and tens as a two-digit code; 0 otherwise.
     */
    static int thousandCode(long dollars) {
        // Amounts below 1 000 dollars carry no thousand code.
        if (dollars < 1000) {
            return 0;
        }
        long unit = 1000;
        // Billions are tried before millions, so an amount that is round at both picks the larger
        // unit. A unit only applies when the amount is a whole multiple of its thousandth.
        for (long candidate : new long[]{1_000_000_000, 1_000_000}) {
            if (dollars >= candidate && dollars % (candidate / 1000) == 0) {
                unit = candidate;
                break;
            }
        }
        // The code sits in the three digits under the chosen unit. 5 015 dollars gives 15, 5 300
        // gives 300 (code 3) and 5 150 gives 150 (code 15). 5 015 000 uses the million unit and
        // also gives 15.
        int rest = (int) (dollars % unit / (unit / 1000));
        int last = rest % 100;
        if (last >= 11 && last % 10 != 0) {
            return last; // two-digit code in the last two digits
        }
        if (rest > 0 && last == 0) {
            return rest / 100; // single-digit code in the hundreds
        }
        int tens = rest / 10;
        if (rest > 0 && rest % 10 == 0 && tens >= 11 && tens % 10 != 0) {
            return tens; // two-digit code in hundreds and tens
        }
        return 0; // no code
    }

    /** The thousand-code bid price: whole thousands plus the code's dollar digits, in cents. */
    public long thousandAmount(long thousands) {
        long dollars = Math.max(1, thousands) * 1000;
        if (code != 0) {
            // Single-digit codes take the hundreds of dollars and two-digit codes the last two
            // digits, matching thousandCode(). 5 thousands with code 3 is 5 300 dollars; with code
            // 15 it is 5 015.
            dollars += code < 10 ? code * 100L : code;
        }
        return dollars * 100;
    }

    /** Short label of a thousand-code price, e.g. {@code 5.015k}, with a comma in German. */
    public String thousandLabel(long thousands, boolean german) {
        long dollars = thousandAmount(thousands) / 100;
        long whole = dollars / 1000;
        // Trailing zeros of the three-digit remainder are dropped: 5 300 becomes "5.3k", 5 015
        // stays "5.015k", and a codeless 5 000 gives "5k".
        String rest = String.format(Locale.ROOT, "%03d", dollars % 1000).replaceAll("0+$", "");
        return whole + (rest.isEmpty() ? "" : (german ? "," : ".") + rest) + "k";
    }

    /** {@code bet × multiplier / 10 000}, saturated at {@code Long.MAX_VALUE}. */
    public static long payout(long bet, int multiplier) {
        // A bet or multiplier of zero or below pays nothing.
        if (bet <= 0 || multiplier <= 0) {
            return 0;
        }
        // BigInteger keeps bet × multiplier from overflowing long before the division. The
        // division truncates, so 150 at 2.5× (25 000) pays 375 and 3 at 1.5× pays 4.
        return BigInteger.valueOf(bet).multiply(BigInteger.valueOf(multiplier))
                .divide(BigInteger.valueOf(ONE))
                .min(BigInteger.valueOf(Long.MAX_VALUE))
                .longValue();
    }

    @Override
    public String toString() {
        return id;
    }
}
