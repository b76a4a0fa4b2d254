/*
 * Draws the client-side casino visuals. drawTable builds one table card: a frame, header chips, a
 * countdown or progress rule, a clipped stage, and the seat or invite bar. It hands a Stage record
 * holding bounds, round, progress and clock to the per-template stage method, either here or in
 * CasinoClassicRenderer and CasinoMcRenderer. Static shapes are cached as CasinoGfx layers keyed
 * by size and colour strings, and pulsing alphas are quantized by q() so those keys stay few.
 * Animations are pure functions of round progress and wall-clock time, with variety seeded through
 * hash() of ids. drawTile and drawIcon serve the hub grid.
 */
package de.dormefen.biddingcasino;

import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Every game's on-table visual, drawn with {@link GuiGraphicsExtractor} fills, cached {@link CasinoGfx}
 * layers and round shader discs: the table card with its header and seat bar, the per-game stage,
 * result banner, confetti and coin shower, plus the hub tiles and game icons.
 */
public final class CasinoRenderer {

    /** Seat colors by position at the table. */
    public static final int[] SEAT_COLORS = {0xFFFBBF24, 0xFF38BDF8, 0xFFF472B6, 0xFFA3E635};

    /**
     * Package-private palette constants, reachable by the other classes of this package; the
     * drawing code in this class writes most of these values as literals instead.
     */
    static final int GOLD = 0xFFFFD54A;
    static final int GOLD_BRIGHT = 0xFFFFF176;
    static final int WIN = 0xFF4ADE80;
    static final int LOSE = 0xFFF87171;
    static final int TEXT = 0xFFF8FAFC;
    static final int MUTED = 0xFFA5B4C8;

    /** Rasterized fallback runs per round shader and radius. */
    private static final Map<String, int[]> RASTER = new HashMap<>();

    /**
     * Holds only static drawing code and is never instantiated.
     */
    private CasinoRenderer() {
    }

    /** Seat color by its position at the table. */
    public static int seatColor(int index) {
        // floorMod wraps any index into the four colours, negatives included: index 5 gives
        // SEAT_COLORS[1] and index -1 gives SEAT_COLORS[3]. So more seats than colours reuse
        // colours instead of throwing.
        return SEAT_COLORS[Math.floorMod(index, SEAT_COLORS.length)];
    }

    /**
     * Goes through theme(game), so a game's own non-zero accent wins over the colour its template
     * would give.
     */
    public static int accent(CasinoGame game) {
        return theme(game).accent();
    }

    /** The accent a game of this template gets when it has no colour of its own. */
    static int accent(CasinoGame.Template template) {
        // Skips the game's own colour and reads straight from the template switch, giving the
        // fallback a game falls back to.
        return theme(template).accent();
    }

    /**
     * accent colours outlines, chips and glows; top and bottom are the two ends of the card
     * surface gradient that frame() and drawTile() paint.
     */
    private record Theme(int accent, int top, int bottom) {
    }

    /** Everything one game's stage needs for a frame. */
    record Stage(GuiGraphicsExtractor g, Font font, CasinoGame game, @Nullable CasinoRound round,
                 List<CasinoSeat> seats, int x, int y, int w, int h, float t, long now) {
        /**
         * Seat count of the stage; every per-seat loop in the stage methods runs over 0..n()-1 and
         * indexes seats() directly.
         */
        int n() {
            return seats.size();
        }

        /**
         * True only while a round exists and is in PLAYING; a null round is never playing.
         */
        boolean playing() {
            return round != null && round.phase() == CasinoRound.Phase.PLAYING;
        }

        /**
         * A missing round counts as joining, so stage code that branches on joining() treats an
         * idle table like a table still gathering seats, such as keeping cards face down.
         */
        boolean joining() {
            return round == null || round.phase() == CasinoRound.Phase.JOINING;
        }

        /**
         * Null-safe view of round.revealed(); with no round nothing is revealed and result
         * overlays stay off.
         */
        boolean revealed() {
            return round != null && round.revealed();
        }

        /**
         * Per-seat progress from the round for the stage time t, or 0 with no round, so idle
         * stages start every seat animation at its beginning.
         */
        float seatT(int index) {
            return round == null ? 0.0f : round.seatProgress(index, t);
        }

        /** Milliseconds since the reveal, or -1 before it. */
        long revealAge() {
            return round != null && round.revealed() ? now - round.revealedAtMs() : -1L;
        }

        long seed() {
            // A fixed value for a table without a round keeps idle animations such as the wheel's
            // start angle steady; with a round, the id is multiplied by a large odd constant so
            // neighbouring ids give far-apart seeds.
            return round != null ? round.id() * 2654435761L : 7L;
        }
    }

    /**
     * A non-zero game accent builds a theme from that colour alone: the top and bottom card shades
     * come from UiDraw.lerpColor toward opaque black at 0.74 and 0.92. Only an accent of 0 falls
     * through to the template's fixed theme.
     */
    private static Theme theme(CasinoGame game) {
        if (game.accent() != 0) {
            int accent = game.accent();
            return new Theme(accent, UiDraw.lerpColor(accent, 0xFF000000, 0.74f),
                    UiDraw.lerpColor(accent, 0xFF000000, 0.92f));
        }
        return theme(game.template());
    }

    /**
     * A switch expression over the enum must be exhaustive, so adding a Template constant fails to
     * compile until it gets a theme here.
     */
    private static Theme theme(CasinoGame.Template template) {
        return switch (template) {
            case DROPPER -> new Theme(0xFFFF4040, 0xFF2E0C10, 0xFF0F0406);
            case DICE -> new Theme(0xFF10B981, 0xFF084C38, 0xFF032219);
            case ROULETTE -> new Theme(0xFFF59E0B, 0xFF581515, 0xFF1C0505);
            case CARDS -> new Theme(0xFF4ADE80, 0xFF0E472A, 0xFF041E10);
            case WHEEL -> new Theme(0xFFD946EF, 0xFF4A1272, 0xFF170424);
            case JACKPOT -> new Theme(0xFFFBBF24, 0xFF630F1F, 0xFF200308);
            case CRASH -> new Theme(0xFFFB923C, 0xFF1E2638, 0xFF080D18);      // rocket flame
            case TREASURE -> new Theme(0xFFFBBF24, 0xFF452208, 0xFF170B02);   // warm earth / gold
            case HORSE_RACE -> new Theme(0xFF84CC16, 0xFF144D25, 0xFF061E0D); // turf green
            case COINFLIP -> new Theme(0xFFFCD34D, 0xFF241F5E, 0xFF0D0B2B);
            case SLOTS -> new Theme(0xFFFF5CAA, 0xFF3B0A3F, 0xFF14041A);
            case CRATE -> new Theme(0xFFFFB020, 0xFF4A2A10, 0xFF1A0E05);
            case FISHING -> new Theme(0xFF38BDF8, 0xFF0B3B5C, 0xFF04141F);    // lake water
            case TARGET -> new Theme(0xFFEF4444, 0xFF3D2A14, 0xFF140C05);
            case SHELLS -> new Theme(0xFFA78BFA, 0xFF2A1F4A, 0xFF0D0919);
            case ARENA -> new Theme(0xFFF97316, 0xFF4A0E0E, 0xFF1A0505);
            case MINES -> new Theme(0xFF22D3EE, 0xFF2B2F36, 0xFF0E1013);
            case BLACKJACK -> new Theme(0xFFE5C07B, 0xFF0F4D2E, 0xFF052012);  // gold on felt green
            case POKER -> new Theme(0xFFF43F5E, 0xFF3F1226, 0xFF160610);
            case KENO -> new Theme(0xFF2DD4BF, 0xFF0F3B45, 0xFF051C22);
            case TOURNAMENT -> new Theme(0xFFFACC15, 0xFF3B2A12, 0xFF150E04);
        };
    }

    /** Color tiers by multiplier: red at the top, teal for exactly the stake, slate below it, indigo for nothing. */
    static int tierColor(int mult) {
        // Thresholds are checked from the top down and the first match wins. On the scale where
        // 10_000 is the stake, 25_000 fails the 30_000 test and passes 20_000, so it is blue;
        // 10_000 itself is teal; 1 to 9_999 is slate; 0 and negatives are indigo.
        if (mult >= 200_000) return 0xFFEF4444;
        if (mult >= 100_000) return 0xFFEC4899;
        if (mult >= 50_000) return 0xFFF59E0B;
        if (mult >= 30_000) return 0xFF9333EA;
        if (mult >= 20_000) return 0xFF2563EB;
        if (mult >= 15_000) return 0xFF16A34A;
        if (mult >= 10_000) return 0xFF0D9488;
        if (mult > 0) return 0xFF64748B;
        return 0xFF1E1B4B;
    }

    /** The whole card of one table: frame, header, machine, and the seat-state bar. */
    public static void drawTable(GuiGraphicsExtractor g, Font font, CasinoGame game, @Nullable CasinoRound round,
                                 List<CasinoManager.PendingBet> queue, String host, int x, int y, int w, int h, long now) {
        // Everything drawn on the card takes its colours from this one theme, so a game accent
        // recolours frame, chips, bars and the spotlight together.
        Theme th = theme(game);
        // revealed and anyWin are read once here and reused for the frame glow, confetti, coin
        // shower and banner below, so all of them switch on in the same frame.
        boolean revealed = round != null && round.revealed();
        boolean anyWin = revealed && round.anyProfit();

        // The frame goes first because it paints the full card background; every later step draws
        // over it.
        frame(g, th, x, y, w, h, anyWin);

        // Height of the header strip; the progress rule, the stage top and the stage height below
        // are all measured from it.
        int headerH = 16;
        // The queue size is passed in so the header can show a waiting chip without seeing the
        // queue itself.
        header(g, font, game, round, queue.size(), th, x, y, w, now);

        /* joining wears the countdown; once rolling the bar becomes the round progress */
        if (round != null && round.phase() == CasinoRound.Phase.PLAYING) {
            // Round progress from 0 to 1 stretches the one-pixel rule across the card minus a 2 px
            // inset per side: with w 100 and t 0.5, the rule is round(96 * 0.5) = 48 px long.
            float t = round.progress(now);
            g.fill(x + 2, y + headerH, x + 2 + Math.round((w - 4) * t), y + headerH + 1, th.accent());
            // The second fill lays translucent white over the same pixels as the accent stroke,
            // lightening the progress line.
            g.fill(x + 2, y + headerH, x + 2 + Math.round((w - 4) * t), y + headerH + 1, 0x80FFFFFF);
        } else if (round != null && round.phase() == CasinoRound.Phase.JOINING) {
            // Length of the join window; Math.max(1, …) keeps the division below defined when the
            // window would be zero.
            long total = Math.max(1, round.joinUntilMs - round.createdAtMs());
            // The share of the join window still left, so this bar shrinks toward 0 instead of
            // growing: a 10 s window with 2.5 s remaining gives 0.25 and a bar a quarter of the
            // width.
            float left = (float) round.joinRemainingMs(now) / total;
            g.fill(x + 2, y + headerH, x + 2 + Math.round((w - 4) * left), y + headerH + 1, UiDraw.withAlpha(0xFFFFD54A, 0xC0));
        }

        // Cards at least 70 px tall get a 14 px seat bar, smaller cards 12 px.
        int barH = h >= 70 ? 14 : 12;
        int sx = x + 3;
        int sy = y + headerH + 2;
        int sw = w - 6;
        // Stage height is what is left after header, rule gap, seat bar and margins: h 80 with
        // barH 14 gives 80 - 16 - 2 - 14 - 3 = 45 px.
        int sh = h - headerH - 2 - barH - 3;
        List<CasinoSeat> seats = round != null ? round.seats() : List.of();

        // A stage under 10 px tall is skipped whole; the card still shows its header and bar.
        if (sh >= 10) {
            // The scissor clips the stage and every overlay drawn after it (confetti, banner,
            // hints, ticker) to the stage box. disableScissor below must stay paired with it, or
            // later UI would be clipped as well.
            g.enableScissor(sx, sy, sx + sw, sy + sh);
            spotlight(g, th, sx, sy, sw, sh, now);
            // The stage takes its game from the round when one exists, while drawGame below still
            // dispatches on the template of the game passed in.
            Stage s = new Stage(g, font, round != null ? round.game() : game, round, seats,
                    sx, sy, sw, sh, round != null ? round.progress(now) : 0, now);
            // Timing is read only when profiling is switched on; otherwise t0 stays 0 and no clock
            // call is made.
            long t0 = PROFILE ? System.nanoTime() : 0;
            try {
                drawGame(s, game);
                if (PROFILE) {
                    // Time and call count accumulate per template ordinal, and only when the stage
                    // returned normally, since a throw jumps past this block.
                    PROF_NANOS[game.template().ordinal()] += System.nanoTime() - t0;
                    PROF_CALLS[game.template().ordinal()]++;
                }
            } catch (RuntimeException e) {
                // EnumSet.add returns true only the first time a template is added, so each
                // failing template is logged once per run, while the warning glyph below is still
                // drawn every frame.
                if (BROKEN.add(game.template())) {
                    CasinoAddon.LOGGER.error("[Casino] Tisch {} konnte nicht gezeichnet werden.", game.id(), e);
                }
                UiDraw.scaledCentered(g, font, Component.literal("\u26A0"), sx + sw / 2f, sy + sh / 2f - 4,
                        1f, 0xFFF87171);
            }
            // Overlay order matters: confetti and coins go under the result banner, and the join
            // hint and queue ticker come last so they stay readable on top.
            if (anyWin) {
                confetti(s);
                if (bigWin(round)) coinShower(s);   // a big payout also rains coins
            }
            if (revealed) {
                resultBanner(s, round);
            }
            // The join hint needs at least 24 px of stage height or it would cover the whole
            // stage.
            if (round != null && round.phase() == CasinoRound.Phase.JOINING && sh >= 24) {
                joinHint(s, game, host);
            }
            // The queue ticker is skipped on stages under 34 px, and also when nobody is waiting.
            if (!queue.isEmpty() && sh >= 34) {
                queueTicker(s, queue);
            }
            g.disableScissor();
        }

        /* bar: who is in, or the invitation when the table is free */
        int by = y + h - barH - 2;
        // The bar sits below the stage, outside the scissor; a table without a round invites
        // players, any round shows its seats.
        if (round == null) {
            inviteBar(g, font, game, host, th, x + 3, by, w - 6, barH);
        } else {
            seatBar(g, font, round, x + 3, by, w - 6, barH);
        }
    }

    /** {@code -Dcasino.profile=true}: average µs per game, to find what actually lags. */
    static final boolean PROFILE = Boolean.getBoolean("casino.profile");
    /**
     * Nanoseconds spent per template, indexed by ordinal; the array length follows the enum size,
     * so new templates get a slot automatically.
     */
    private static final long[] PROF_NANOS = new long[CasinoGame.Template.values().length];
    /**
     * Draw calls per template, same indexing as PROF_NANOS; the two arrays together give the
     * average in avgMicros.
     */
    private static final long[] PROF_CALLS = new long[CasinoGame.Template.values().length];

    /**
     * Returns a one-line summary of templates sorted slowest first, in the form key=µs separated
     * by spaces. Templates never drawn are left out, and if nothing was profiled the result is an
     * empty string.
     */
    public static String profileReport() {
        StringBuilder sb = new StringBuilder();
        List<CasinoGame.Template> order = new ArrayList<>(List.of(CasinoGame.Template.values()));
        // The comparator takes b before a, so the largest average sorts first.
        order.sort((a, b) -> Double.compare(avgMicros(b), avgMicros(a)));
        for (CasinoGame.Template t : order) {
            if (PROF_CALLS[t.ordinal()] == 0) continue;
            sb.append(t.key()).append('=').append(Math.round(avgMicros(t))).append("µs ");
        }
        // trim removes the trailing space after the last entry.
        return sb.toString().trim();
    }

    private static double avgMicros(CasinoGame.Template t) {
        long calls = PROF_CALLS[t.ordinal()];
        // Average in microseconds: 3,000,000 ns over 100 calls gives 3000 / 100 = 30 µs. Zero
        // calls give 0 instead of a division by zero.
        return calls == 0 ? 0 : PROF_NANOS[t.ordinal()] / 1000.0 / calls;
    }

    /**
     * Clears both counters together so the next report starts a fresh measuring window.
     */
    public static void profileReset() {
        Arrays.fill(PROF_NANOS, 0);
        Arrays.fill(PROF_CALLS, 0);
    }

    /** One throwing game must never take the whole screen with it; each is logged once. */
    private static final Set<CasinoGame.Template> BROKEN = EnumSet.noneOf(CasinoGame.Template.class);

    /**
     * Sends each template to its stage method: JACKPOT, POKER, KENO and TOURNAMENT go to
     * CasinoClassicRenderer; SLOTS, CRATE, FISHING, TARGET, SHELLS, ARENA, MINES and BLACKJACK go
     * to CasinoMcRenderer; the rest are drawn in this class.
     */
    private static void drawGame(Stage s, CasinoGame game) {
        switch (game.template()) {
            case DROPPER -> dropper(s);
            case DICE -> dice(s);
            case ROULETTE -> roulette(s);
            case CARDS -> cards(s);
            case WHEEL -> wheel(s);
            case JACKPOT -> CasinoClassicRenderer.lottery(s);
            case CRASH -> crash(s);
            case TREASURE -> treasure(s);
            case HORSE_RACE -> horses(s);
            case COINFLIP -> coins(s);
            case SLOTS -> CasinoMcRenderer.slots(s);
            case CRATE -> CasinoMcRenderer.crate(s);
            case FISHING -> CasinoMcRenderer.fishing(s);
            case TARGET -> CasinoMcRenderer.target(s);
            case SHELLS -> CasinoMcRenderer.shells(s);
            case ARENA -> CasinoMcRenderer.arena(s);
            case MINES -> CasinoMcRenderer.mines(s);
            case BLACKJACK -> CasinoMcRenderer.blackjack(s);
            case POKER -> CasinoClassicRenderer.poker(s);
            case KENO -> CasinoClassicRenderer.keno(s);
            case TOURNAMENT -> CasinoClassicRenderer.tournament(s);
        }
    }

    /* =====================================================================
     *  Frame, header, the seat-state bar of an open table
     * ===================================================================== */

    /** Clamps an alpha and quantizes it to 16 steps, so cached layers keyed by it stay few. */
    static int q(int alpha) {
        // Examples: 200 (0xC8) gives 0xC0 = 192, 300 clamps to 255 and gives 240, and -5 gives 0.
        // Every pulsing alpha therefore falls on one of 16 values and can share a cached layer.
        return Math.max(0, Math.min(255, alpha)) & 0xF0;
    }

    /**
     * The glow around the card is drawn live, outside the cached layer, because it pulses; the
     * cached part holds only colours that stay fixed for a given theme and size.
     */
    private static void frame(GuiGraphicsExtractor g, Theme th, int x, int y, int w, int h, boolean win) {
        // A winning table pulses its glow between 64 and 160 on a 900 ms cycle; other tables keep
        // a steady 34.
        int glow = win ? Math.round(64 + 96 * UiDraw.pulse(900)) : 34;
        CasinoGfx.glow(g, x, y, w, h, win ? 0xFFFFD54A : th.accent(), glow);

        int bottom = UiDraw.surface(th.bottom());
        int top = UiDraw.surface(th.top());
        int topClear = UiDraw.surface(UiDraw.withAlpha(th.top(), 0));
        int shade = UiDraw.surface(0x60000000);
        // On a win the outline turns gold and nearly opaque, so the whole card reads as a winner
        // at a glance.
        int outline = UiDraw.withAlpha(win ? 0xFFFFD54A : th.accent(), win ? 0xF0 : 0xA5);

        // Every colour baked into the layer is part of its key, so a theme change or a win state
        // change builds a new image instead of reusing a stale one.
        String key = "frame|" + w + "|" + h + "|" + Integer.toHexString(bottom) + "|" + Integer.toHexString(top)
                + "|" + Integer.toHexString(shade) + "|" + Integer.toHexString(outline);
        CasinoGfx.layer(g, key, x, y, w, h, c -> {
            c.roundRect(0, 0, w, h, bottom);
            c.fillGradient(1, 1, w - 1, Math.max(2, h * 3 / 4), top, topClear);
            // Faint horizontal scan lines every 12 px, kept clear of the header strip and the bar
            // area.
            for (int py = 16; py < h - 14; py += 12) {
                c.fill(2, py, w - 2, py + 1, 0x06FFFFFF);
            }
            c.fill(3, 1, w - 3, 2, 0x44FFFFFF);
            c.fillGradient(2, 2, w - 2, 9, 0x18FFFFFF, 0x00FFFFFF);
            c.fillGradient(1, h - 16, w - 1, h - 1, 0x00000000, shade);
            c.roundOutline(0, 0, w, h, outline);
            c.fill(2, 2, 4, 3, 0x66FFFFFF);
            // This last gradient shades the top 16 px, the same height as headerH, so the header
            // text stays readable over the card gradient.
            c.fillGradient(1, 1, w - 1, 16, 0x48000000, 0x14000000);
        });
    }

    /**
     * Lays out two ways: icon, code chip and name grow from the left, while phase and waiting
     * chips are placed from the right edge inward. The variable right tracks the free space the
     * name may use.
     */
    private static void header(GuiGraphicsExtractor g, Font font, CasinoGame game, @Nullable CasinoRound round,
                               int waiting, Theme th, int x, int y, int w, long now) {
        int iconSize = 12;
        drawIcon(g, game, x + 3, y + 2, iconSize, now);

        Component code = codeLabel(game);
        // Chip width is the text width at 0.8 scale plus 4 px padding on each side.
        int chipW = Math.round(font.width(code) * 0.8f) + 8;
        int chipX = x + 18;
        int accent = th.accent();
        // One cached chip image per width and accent colour; the label text is drawn over it each
        // frame.
        CasinoGfx.layer(g, "code|" + chipW + "|" + Integer.toHexString(accent), chipX, y + 3, chipW, 10, c -> {
            c.roundRect(0, 0, chipW, 10, accent);
            c.fill(1, 0, chipW - 1, 1, 0x40FFFFFF);
        });
        UiDraw.scaled(g, font, code, chipX + 4, y + 4.5f, 0.8f, 0xFF0B0B12, false);

        int nameX = chipX + chipW + 4;
        // Starts 4 px inside the card edge and moves left after each chip placed from the right.
        int right = x + w - 4;    // shrinks as chips are placed, so the name knows how much room is left

        /* phase/countdown chip hugging the right edge, waiting count on its left */
        Component phase;
        // Each switch branch sets phaseColor before it yields, so the colour always matches the
        // label chosen.
        int phaseColor;
        if (round == null) {
            phase = Component.translatable("bidding.casino.phase.free");
            phaseColor = 0xFFA5B4C8;
        } else {
            phase = switch (round.phase()) {
                case JOINING -> {
                    phaseColor = 0xFFFFD54A;
                    yield Component.translatable("bidding.casino.phase.joining",
                            (round.joinRemainingMs(now) + 999) / 1000);
                }
                case PLAYING -> {
                    phaseColor = 0xFFFF4D4D;
                    yield Component.translatable("bidding.casino.phase.live").withStyle(ChatFormatting.BOLD);
                }
                // Every phase other than JOINING and PLAYING shows as a result, green when any
                // seat made a profit.
                default -> {
                    phaseColor = round.anyProfit() ? 0xFF4ADE80 : 0xFFA5B4C8;
                    yield Component.translatable("bidding.casino.phase.result").withStyle(ChatFormatting.BOLD);
                }
            };
        }
        boolean live = round != null && round.phase() == CasinoRound.Phase.PLAYING;
        // The chip is sized from the label at 0.75 scale plus padding, and gets 7 px more when the
        // live dot is drawn in front of the text.
        int pw = Math.round(font.width(phase) * 0.75f) + 8 + (live ? 7 : 0);
        int px = right - pw;
        /* one chip; its fill pulses while joining */
        float pulse = round != null && round.phase() == CasinoRound.Phase.JOINING ? UiDraw.pulse(700) : 0.5f;
        // Outside JOINING the pulse is fixed at 0.5, so the fill alpha is q(40 + 24) = 64; while
        // joining it swings between q(40) and q(88).
        CasinoGfx.chip(g, px, y + 3, pw, 10,
                UiDraw.withAlpha(phaseColor, q(Math.round(40 + 48 * pulse))), UiDraw.withAlpha(phaseColor, 0x95));
        // Text starts 4 px inside the chip, pushed 7 px further right when the live dot takes that
        // space.
        int tx = px + 4;
        if (live) {
            int glowRed = UiDraw.withAlpha(0xFFFF3333, Math.round(160 + 95 * UiDraw.pulse(700)));
            CasinoGfx.disc(g, px + 5, y + 8, 2, glowRed);
            g.fill(px + 4, y + 7, px + 6, y + 8, 0xFFFFFFFF);
            tx += 7;
        }
        UiDraw.scaled(g, font, phase, tx, y + 5, 0.75f, phaseColor, false);

        // The waiting chip is placed 3 px to the left of the phase chip.
        right = px - 3;
        if (waiting > 0) {
            Component wait = Component.translatable("bidding.casino.waiting_short", waiting);
            int ww = Math.round(font.width(wait) * 0.7f) + 6;
            CasinoGfx.chip(g, right - ww, y + 3, ww, 10, 0x60000000, UiDraw.withAlpha(0xFFFFD54A, 0x90));
            UiDraw.scaled(g, font, wait, right - ww + 3, y + 5.5f, 0.7f, 0xFFFFD54A, false);
            // After a waiting chip, right moves past it plus a 3 px gap, so the name ellipsis
            // below accounts for both chips.
            right -= ww + 3;
        }

        /* a round with simulated seats is tagged TEST */
        boolean test = false;
        // A single simulated seat is enough to tag the whole round as TEST.
        if (round != null) for (var seat : round.seats()) test |= seat.simulated();
        // 18 px is reserved after the name for the TEST tag only when the tag is shown.
        int testW = test ? 18 : 0;

        Component name = game.displayName().withStyle(ChatFormatting.BOLD);
        // Room for the name is the space up to the chips minus the tag; the floor of 10 keeps
        // ellipsize from getting a zero or negative width on crowded headers.
        Component shown = UiDraw.ellipsize(font, name, Math.max(10, right - nameX - 2 - testW));
        g.text(font, shown, nameX, y + 4, 0xFFF8FAFC, true);
        if (test) {
            UiDraw.scaled(g, font, Component.literal("TEST"), nameX + font.width(shown) + 3, y + 5.5f, 0.6f, 0xFFF87171, false);
        }
    }

    /** The state row of one table: who is in, their stake or result, and a free seat while joining. */
    private static void seatBar(GuiGraphicsExtractor g, Font font, CasinoRound round, int x, int y, int w, int h) {
        // Splits the bar into equal slots, one per seat plus a breathing free slot while the round
        // is still open. A won seat gets a pulsing outline, and each slot shows head, name and
        // stake or result.
        List<CasinoSeat> seats = round.seats();
        int n = seats.size();
        boolean joining = round.phase() == CasinoRound.Phase.JOINING;
        // Two seats in an open joining round give 3 slots; a full or running round gives one slot
        // per seat, at least one even with no seats; MAX_SEATS caps the count either way.
        int slots = Math.min(CasinoGame.MAX_SEATS, joining && !round.full() ? n + 1 : Math.max(1, n));
        int gap = 2;
        // Integer division leaves the remainder unused on the right: w 200 with 3 slots gives (200
        // - 4) / 3 = 65 px each, 1 px left over.
        int slotW = (w - gap * (slots - 1)) / slots;
        boolean revealed = round.revealed();
        float scale = 0.75f;

        for (int i = 0; i < slots; i++) {
            int sx = x + i * (slotW + gap);
            // Indices at or past the seat count can only be the extra free slot added while
            // joining.
            if (i >= n) {
                /* a free seat breathes softly so the eye finds it */
                CasinoGfx.chip(g, sx, y, slotW, h, 0,
                        UiDraw.withAlpha(0xFFFFD54A, q(Math.round(53 + 69 * UiDraw.pulse(900)))));
                Component free = Component.translatable("bidding.casino.seat_free");
                UiDraw.scaledCentered(g, font, free, sx + slotW / 2f, y + (h - 6) / 2f, 0.7f, UiDraw.withAlpha(0xFFFFD54A, 0xB5));
                continue;
            }
            CasinoSeat seat = seats.get(i);
            int color = seatColor(i);
            boolean won = revealed && seat.profit();

            /* a won seat gets a pulsing outline */
            int outline = won
                    ? UiDraw.withAlpha(color, q(Math.round(128 + 127 * UiDraw.pulse(800))))
                    : 0;
            // A won seat's fill is stronger (0x44) than a plain one (0x24).
            int fill = UiDraw.withAlpha(color, won ? 0x44 : 0x24);
            // The key holds fill, quantized outline and seat colour, so the pulse cycles through
            // at most 16 cached images per slot size.
            CasinoGfx.layer(g, "seat|" + slotW + "|" + h + "|" + Integer.toHexString(fill)
                    + "|" + Integer.toHexString(outline) + "|" + Integer.toHexString(color), sx, y, slotW, h, c -> {
                c.roundRect(0, 0, slotW, h, fill);
                c.fill(0, 1, 2, h - 1, color);
                if (outline != 0) c.roundOutline(0, 0, slotW, h, outline);
            });

            // Head size is 8 px, or less on bars too short to fit it with margin.
            int head = Math.min(8, h - 3);
            int hx = sx + 4;
            // Heads are drawn only in slots at least 64 px wide; narrower slots go straight to the
            // name.
            if (slotW >= 64) {
                SkinHeads.draw(g, seat.player(), hx, y + (h - head) / 2, head);
                hx += head + 3;
            }

            /* the right edge shows the stake, then the result */
            Component value;
            int valueColor;
            // Order of cases: before the reveal the stake in gold; then a jackpot share in bright
            // gold; then any payout, green only when it is a profit and muted when it just
            // returned money; otherwise a red cross.
            if (!revealed) {
                value = Component.literal(Money.compact(seat.bet()));
                valueColor = 0xFFFFD54A;
            } else if (seat.potWon() > 0) {
                /* a jackpot payout shows in bright gold */
                value = Component.literal("+" + Money.compact(seat.payout())).withStyle(ChatFormatting.BOLD);
                valueColor = 0xFFFFF176;
            } else if (seat.won()) {
                value = Component.literal("+" + Money.compact(seat.payout())).withStyle(ChatFormatting.BOLD);
                valueColor = seat.profit() ? 0xFF4ADE80 : 0xFFA5B4C8;
            } else {
                value = Component.literal("\u2716").withStyle(ChatFormatting.BOLD);
                valueColor = 0xFFF87171;
            }
            /* A narrow seat cannot carry a name and a full-size figure side by side, so the figure
             * shrinks as the seats narrow. */
            float valueScale = slotW < 70 ? 0.68f : scale;
            // The figure is right-aligned 3 px from the slot edge, and its left edge vx bounds the
            // name.
            float vw = font.width(value) * valueScale;
            float vx = sx + slotW - 3 - vw;
            UiDraw.scaled(g, font, value, vx, y + (h - 5) / 2f, valueScale, valueColor, false);

            // Name room is converted into unscaled font units by dividing by the 0.75 scale; under
            // 7 units the name is left out rather than shown as a bare ellipsis.
            int nameMax = Math.round((vx - hx - 2) / scale);
            if (nameMax > 6) {
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, Component.literal(seat.player()), nameMax),
                        hx, y + (h - 6) / 2f, scale, 0xFFF8FAFC, false);
            }
        }
    }

    /** A table nobody has joined yet: name the exact command and the stake rules. */
    private static void inviteBar(GuiGraphicsExtractor g, Font font, CasinoGame game, String host, Theme th,
                                  int x, int y, int w, int h) {
        // Stake limits and the enabled switch come from the config for this game, not from the
        // round.
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        // A dark background chip with no outline, drawn even when the table is off so the bar
        // keeps its shape.
        CasinoGfx.chip(g, x, y, w, h, 0x44000000, 0);

        // A disabled table shows only the off label and returns before any command or stake text
        // is built.
        if (!settings.enabled) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.table_off").withStyle(ChatFormatting.BOLD),
                    x + w / 2f, y + (h - 6) / 2f, 0.75f, 0xFFF87171);
            return;
        }
        /* The command goes first; the stake range and the ceiling follow and are the first thing the
         * ellipsis claims when the bar runs out of room. */
        var command = Component.literal(command(game, host)).withStyle(ChatFormatting.BOLD).withColor(0xFFF8FAFC)
                .append(Component.literal("  " + Money.compact(settings.minBet) + "–" + Money.compact(settings.maxBet)
                        + " · ").withStyle(ChatFormatting.RESET).withColor(0xFFA5B4C8))
                .append(Component.translatable("bidding.casino.up_to",
                        CasinoManager.formatMultiplier(CasinoManager.effectiveMultiplier(game))).withColor(th.accent()));

        // The ellipsis limit is in unscaled units, so the available width is divided by the scale.
        float scale = 0.75f;
        UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, command, Math.round((w - 6) / scale)),
                x + w / 2f, y + (h - 6) / 2f, scale, 0xFFF8FAFC);
    }

    /**
     * The pay command for a table: {@code /pay <host> <amount word>} followed by the table's code, or
     * nothing after the amount for the table without a code. The amount word is translated.
     */
    public static String command(CasinoGame game, String host) {
        // Builds text like "/pay <host> <amount word><suffix>"; the suffix is concatenated with
        // nothing in between, so any space before it must be part of the suffix string.
        String amount = Component.translatable("bidding.casino.amount_word").getString();
        return "/pay " + host + " " + amount + (game.suffix() == null ? "" : game.suffix());
    }

    /** The join prompt at the top of the stage while the table is joining. */
    private static void joinHint(Stage s, CasinoGame game, String host) {
        // The hint embeds the same command string the invite bar shows, so both always agree.
        Component hint = Component.translatable("bidding.casino.join_hint", command(game, host))
                .withStyle(ChatFormatting.BOLD);
        float scale = 0.7f;
        // The chip width follows the hint text but never exceeds the stage minus 12 px; longer
        // text is cut by the ellipsis below.
        int tw = Math.round(Math.min(s.font().width(hint) * scale, s.w() - 12));
        // Centres the chip on the stage; the extra -4 together with the +8 width adds 4 px of
        // padding on each side.
        int bx = s.x() + (s.w() - tw) / 2 - 4;
        int by = s.y() + 2;
        CasinoGfx.chip(s.g(), bx, by, tw + 8, 10, 0xC0000000,
                UiDraw.withAlpha(0xFFFFD54A, q(Math.round(80 + 96 * UiDraw.pulse(700)))));
        UiDraw.scaledCentered(s.g(), s.font(), UiDraw.ellipsize(s.font(), hint, Math.round((s.w() - 12) / scale)),
                s.x() + s.w() / 2f, by + 2.5f, scale, 0xFFFFD54A);
    }

    /** The table's code, or a short label for the table that takes the whole amount. */
    private static Component codeLabel(CasinoGame game) {
        // A table without a suffix shows a short translated label instead of an empty chip.
        return (game.suffix() == null ? Component.translatable("bidding.casino.code_whole_short") : Component.literal(game.suffix()))
                .copy().withStyle(ChatFormatting.BOLD);
    }

    /* =====================================================================
     *  DROPPER: peg board with landing bins, animated ball path
     * ===================================================================== */

    private static void dropper(Stage s) {
        // Draws a peg board of 8 rows above 9 bins. It shows an idle demo ball when there is no
        // round, waiting balls while joining, and one ball per seat falling along its recorded
        // left/right path, then settling side by side in its bin.
        GuiGraphicsExtractor g = s.g();
        int rows = 8;
        List<CasinoGame.Outcome> table = s.game().outcomes();
        // Nine bins for 8 rows; bins beyond the game's outcome list get multiplier 0.
        int[] binMult = new int[rows + 1];
        for (int k = 0; k <= rows; k++) binMult[k] = k < table.size() ? table.get(k).multiplier() : 0;
        // Bin colours rank the distinct multipliers of this board, so the highest bin is always
        // pink whatever its value.
        int[] binColor = rankColors(binMult);

        // Bin height follows an eighth of the stage, held between 9 and 16 px.
        int binH = Math.max(9, Math.min(16, s.h() / 8));
        float top = s.y() + 7;
        float boardH = s.h() - binH - 9;
        float dy = boardH / rows;
        // Peg spacing fits 9.5 spacings across the width but stays under 1.9 times the row height.
        // For w 200 and h 100: binH 12, boardH 79, dy 9.875, dx = min(20.42, 18.76) = 18.76.
        float dx = Math.min((s.w() - 6) / 9.5f, dy * 1.9f);
        float cx = s.x() + s.w() / 2f;
        // Top of the bin row, 1 px above the stage bottom.
        int binY = s.y() + s.h() - binH - 1;

        /* the funnel the ball pops out of, above the pegs */
        int funnelW = Math.round(dx * 2.8f);
        // The funnel is 2.8 peg spacings wide, centred over the top peg.
        int fx = Math.round(cx - funnelW / 2f);
        g.fillGradient(fx, Math.round(top - 5), fx + funnelW, Math.round(top - 1), 0x40FF2020, 0x05FF2020);
        // The dropper icon appears only on stages at least 60 px tall with 9 px or more above the
        // first peg row.
        if (s.h() >= 60 && top - s.y() >= 9) {
            // Icon size follows the gap above the pegs, clamped to 8–14 px.
            int icon = Math.max(8, Math.min(14, Math.round(top - s.y()) + 2));
            drawItem(g, ICON_DROPPER, cx - icon / 2f, s.y() - 1, icon);
        }

        /* pegs: three visual weights, picked once from the board size */
        int pegR = dx >= 20 ? 2 : dx >= 12 ? 1 : 0;
        /* The board draws as one cached image; it does not change during a round. */
        int sx0 = s.x(), sy0 = s.y();
        // The key holds only the stage size; every peg coordinate derives from that size, so the
        // cached board matches whenever the key does.
        CasinoGfx.layer(g, "pegs|" + s.w() + "|" + s.h(), sx0, sy0, s.w(), s.h(), pg -> {
            for (int r = 0; r < rows; r++) {
                // Peg coordinates are shifted by the stage origin because the layer is drawn in
                // local coordinates.
                int pyi = Math.round(top + r * dy) - sy0;
                for (int j = 0; j <= r; j++) {
                    // Row r has r+1 pegs centred on cx and dx apart: row 2 puts pegs at cx - dx,
                    // cx and cx + dx.
                    int px = Math.round(cx + (2 * j - r) * dx / 2f) - sx0;
                    if (pegR == 0) {
                        pg.fill(px - 1, pyi, px + 2, pyi + 2, 0xFFB91C1C);
                        pg.fill(px, pyi, px + 1, pyi + 1, 0xFFFF8A8A);
                        pg.fill(px, pyi + 2, px + 2, pyi + 3, 0x40000000);
                    } else if (pegR == 1) {
                        pg.fill(px - 1, pyi - 1, px + 2, pyi + 2, 0xFFDC2626);
                        pg.fill(px, pyi, px + 1, pyi + 1, 0xFFFFC2C2);
                        pg.fill(px - 1, pyi + 2, px + 2, pyi + 3, 0x30FF2020);
                    } else {
                        pg.fill(px - 2, pyi - 2, px + 3, pyi + 3, 0x30FF2020);
                        pg.fill(px - 1, pyi - 1, px + 2, pyi + 2, 0xFFDC2626);
                        pg.fill(px, pyi, px + 1, pyi + 1, 0xFFFFC2C2);
                        pg.fill(px - 1, pyi + 2, px + 2, pyi + 3, 0x50000000);
                    }
                }
            }
        });

        int n = s.n();
        int[] landedBin = new int[n];
        int[] binCount = new int[rows + 1];
        boolean[] landed = new boolean[n];
        for (int i = 0; i < n; i++) {
            int bin = 0;
            // visual() holds one 0 or 1 step per row, so their sum is the bin: a path with four 1s
            // lands in bin 4, the centre of 0..8.
            for (int step : s.seats().get(i).visual()) bin += step;
            landedBin[i] = bin;
            // A ball counts as landed only once its own progress reaches 1 and the round is past
            // joining; only landed balls light their bin.
            landed[i] = !s.joining() && s.seatT(i) >= 1;
            if (landed[i]) binCount[bin]++;
        }
        for (int k = 0; k <= rows; k++) {
            // Bin centres use the same spacing formula as the pegs with k in place of j, so bin k
            // sits under the gap a path with k right steps ends in.
            float bxc = cx + (2 * k - rows) * dx / 2f;
            // Bins are one pixel narrower than the peg spacing and never under 6 px.
            int bw = Math.max(6, Math.round(dx) - 1);
            int bx = Math.round(bxc - bw / 2f);
            boolean hit = binCount[k] > 0;
            int binCol = binColor[k];
            int binFill = UiDraw.withAlpha(binCol, hit ? 0xDD : 0x75);
            boolean last = k == rows;
            // The key covers width, height, fill and whether the bin is last, since only the last
            // bin draws a right divider.
            CasinoGfx.layer(g, "bin|" + bw + "|" + binH + "|" + Integer.toHexString(binFill) + "|" + last, bx, binY - 2, bw, binH + 2, c -> {
                c.roundRect(0, 2, bw, binH, binFill);
                c.fillGradient(1, 3, bw - 1, 2 + binH / 2, 0x55FFFFFF, 0x00FFFFFF);
                c.fill(0, 0, 1, binH + 2, 0x80FFFFFF);
                if (last) c.fill(bw - 1, 0, bw, binH + 2, 0x80FFFFFF);
            });
            if (hit) {
                CasinoGfx.chip(g, bx - 1, binY - 1, bw + 2, binH + 2, 0,
                        UiDraw.withAlpha(0xFFFFF176, q(Math.round(144 + 111 * UiDraw.pulse(500)))));
                /* a glow rising from the hit bin */
                g.fillGradient(bx + 1, Math.max(s.y(), binY - 14), bx + bw - 1, binY, 0x00FFFFFF, UiDraw.withAlpha(binCol, 0x40));
            }
            // Drops the first character of the formatted multiplier to save width in the narrow
            // bins.
            String label = CasinoManager.formatMultiplier(binMult[k]).substring(1);
            // The label scales down to fit both bin width and height and never scales above 1.
            float scale = Math.min(1f, Math.min((bw - 2) / (s.font().width(label) + 0.5f), (binH - 2) / 8f));
            UiDraw.scaledCentered(g, s.font(), Component.literal(label).withStyle(ChatFormatting.BOLD),
                    bxc + 0.5f, binY + (binH - 7f * scale) / 2f + 0.5f, scale, 0xFFFFFFFF);
        }

        // Ball radius follows the peg spacing, clamped to 2–5 px: dx 18.76 gives round(2.886) = 3.
        int radius = Math.max(2, Math.min(5, Math.round(dx / 6.5f)));
        // With no round, the board runs a fixed demo and returns before any seat code runs.
        if (s.round() == null) {
            /* the empty board plays itself: the ball drops over and over on a fixed path */
            long loop = 3200;
            // Each 3200 ms loop moves the ball for 2600 ms; for the last 600 ms demoT is above 1
            // and the ball rests in its bin.
            float demoT = (s.now() % loop) / 2600f;
            // The path has four right steps out of eight, so the demo always ends in the centre
            // bin, which the outline below marks at cx.
            int[] demoPath = {0, 1, 0, 1, 1, 0, 1, 0};
            if (demoT <= 1f) {
                // Three trail copies lag 0.015, 0.030 and 0.045 of progress behind the ball.
                for (int k = 3; k >= 1; k--) {
                    float[] p = dropperPos(demoPath, Math.max(0, demoT - k * 0.015f), rows, cx, top, dx, dy, binY, radius);
                    CasinoGfx.disc(g, Math.round(p[0]), Math.round(p[1]), Math.max(1, radius - 1), 0x30FBBF24);
                }
                float[] p = dropperPos(demoPath, demoT, rows, cx, top, dx, dy, binY, radius);
                draw3DBall(g, Math.round(p[0]), Math.round(p[1]), radius, 0xFFFFF176);
            } else {
                draw3DBall(g, Math.round(cx), binY - radius - 1, radius, 0xFFFFF176);
                UiDraw.roundOutline(g, Math.round(cx - dx / 2f), binY - 1, Math.round(dx), binH + 2, 0xFFFBBF24);
            }
            return;
        }

        /* while joining, the balls wait above the funnel */
        if (s.joining()) {
            for (int i = 0; i < n; i++) {
                // Waiting balls sit in a row 2r + 4 px apart, centred: three balls get offsets -1,
                // 0 and +1 of that spacing.
                float bx = cx + (i - (n - 1) / 2f) * (radius * 2 + 4);
                float by = top - 3 + (float) Math.sin(s.now() / 240.0 + i);
                draw3DBall(g, Math.round(bx), Math.round(by), radius, seatColor(i));
            }
            return;
        }

        // Counts balls already placed in each bin, so each landed ball takes the next slot in its
        // bin.
        int[] stacked = new int[rows + 1];
        for (int i = 0; i < n; i++) {
            int[] path = s.seats().get(i).visual();
            if (landed[i]) {
                /* balls in the same bin sit side by side instead of on one spot */
                int bin = landedBin[i];
                int slot = stacked[bin]++;
                // Slots are spread 2r apart around the bin centre: with 3 balls in a bin they sit
                // at offsets -1, 0 and +1 times 2r.
                float bx = cx + (2 * bin - rows) * dx / 2f + (slot - (binCount[bin] - 1) / 2f) * (radius * 2);
                draw3DBall(g, Math.round(bx), binY - radius - 1, radius, seatColor(i));
            } else {
                // Balls still falling are placed by dropperPos at their own seat progress, so each
                // seat can fall at its own pace.
                float tt = s.seatT(i);
                for (int k = 3; k >= 1; k--) {
                    float[] p = dropperPos(path, Math.max(0, tt - k * 0.015f), rows, cx, top, dx, dy, binY, radius);
                    /* trail: fainter the further back */
                    CasinoGfx.disc(g, Math.round(p[0]), Math.round(p[1]), Math.max(1, radius - 1),
                            UiDraw.withAlpha(seatColor(i), 0x45 >> k - 1));
                }
                float[] p = dropperPos(path, tt, rows, cx, top, dx, dy, binY, radius);
                draw3DBall(g, Math.round(p[0]), Math.round(p[1]), radius, seatColor(i));
            }
        }

    }

    /** Bin colors by rank of distinct multiplier, highest first. */
    private static final int[] BIN_COLORS = {0xFFEC4899, 0xFFF59E0B, 0xFF10B981, 0xFF06B6D4, 0xFF64748B};

    /**
     * Distinct multipliers are sorted ascending and each bin's rank is counted from the top. For
     * {2000, 5000, 2000}, the sorted list is {2000, 5000}; 5000 gets rank 0 (pink) and both 2000
     * bins rank 1 (amber). Ranks of 4 and more share slate.
     */
    private static int[] rankColors(int[] mults) {
        int[] sorted = Arrays.stream(mults).distinct().sorted().toArray();
        int[] colors = new int[mults.length];
        for (int i = 0; i < mults.length; i++) {
            // binarySearch always finds the value because the sorted array was built from the same
            // input.
            int rank = sorted.length - 1 - Arrays.binarySearch(sorted, mults[i]);
            colors[i] = BIN_COLORS[Math.min(BIN_COLORS.length - 1, rank)];
        }
        return colors;
    }

    /** Position of the dropping ball at progress {@code tt} along its left/right path. */
    private static float[] dropperPos(int[] path, float tt, int rows, float cx, float top, float dx, float dy, int binY, int radius) {
        // Progress is turned into rows passed: with 8 rows, tt 0.3 gives f 2.4, so the ball is 40%
        // of the way from row 2 to row 3. Math.min keeps f at 8 for tt above 1.
        float f = Math.min(rows, tt * rows);
        // Capping the row at rows-1 makes tt 1 land at the end of the last hop, the bin top, not
        // past it.
        int row = Math.min(rows - 1, (int) f);
        float frac = f - row;
        int rights = 0;
        // Right steps taken so far set the starting x; path needs at least rows entries, since
        // path[row] is read below for every row.
        for (int i = 0; i < row; i++) rights += path[i];
        float fromX = cx + (2 * rights - row) * dx / 2f;
        // The step at this row moves the ball half a spacing left or right: each right step shifts
        // it by +dx/2, each left step by -dx/2.
        float toX = cx + (2 * (rights + path[row]) - (row + 1)) * dx / 2f;
        float fromY = top + row * dy - radius - 1;
        // The last hop ends at the bin surface rather than at a peg row.
        float toY = row + 1 >= rows ? binY - radius - 1 : top + (row + 1) * dy - radius - 1;
        // Sideways motion eases in and out while the fall is linear, so the ball drifts off each
        // peg rather than sliding at a constant speed.
        float x = fromX + (toX - fromX) * Anim.easeInOutCubic(frac);
        /* each peg bounces the ball up a little */
        float y = fromY + (toY - fromY) * frac - (float) Math.sin(frac * Math.PI) * dy * 0.48f;
        return new float[]{x, y};
    }

    /** A small 3D marble: body, soft lower shade, highlight. */
    static void draw3DBall(GuiGraphicsExtractor g, int x, int y, int r, int color) {
        // Balls of radius 3 or less get a plain disc and one highlight pixel, since a shade disc
        // would cover them almost fully.
        if (r <= 3) {
            /* small balls: a clean disc plus one highlight pixel */
            CasinoGfx.disc(g, x, y, r, color);
            g.fill(x - 1, y - 1, x, y, 0xF5FFFFFF);
            return;
        }
        CasinoGfx.disc(g, x, y, r, color);
        // A darker disc shifted 1 px down shades the lower part of the ball.
        CasinoGfx.disc(g, x, y + 1, Math.max(1, r - 1), UiDraw.withAlpha(0x000000, 0x40));
        // The highlight is a square half the radius wide, placed up and left of centre.
        int hl = Math.max(1, r / 2);
        g.fill(x - r / 2, y - r / 2, x - r / 2 + hl, y - r / 2 + hl, 0xF5FFFFFF);
    }

    /* =====================================================================
     *  DICE: 3D dice; a seat shakes a die until its roll stands
     * ===================================================================== */

    private static void dice(Stage s) {
        // Draws one die per seat in a row on a shared baseline. A seat's die tumbles with random
        // faces and shrinking hops until 92% of its progress, then shows its result face with a
        // thud at the reveal.
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        int count = Math.max(1, n);
        // A single die is sized up to 58% of the height or 40% of the width, at least 18 px.
        // Several dice are held at 14–54 px: for h 100, w 200 and 2 dice, min(44, (200 - 30) / 2 =
        // 85) gives 44.
        int size = count == 1
                ? Math.max(18, Math.min(Math.round(s.h() * 0.58f), Math.round(s.w() * 0.40f)))
                : Math.max(14, Math.min(54, Math.min(Math.round(s.h() * 0.44f), (s.w() - 10 * (count + 1)) / count)));
        // The leftover width is split into count+1 equal gaps: 2 dice of 44 px on 200 px give gaps
        // of (200 - 88) / 3 = 37.
        int gap = (s.w() - count * size) / (count + 1);
        // The baseline sits below the centre by half a die plus a third, but never closer than 4
        // px to the stage bottom.
        int ground = Math.min(s.y() + s.h() - 4, s.y() + s.h() / 2 + size / 2 + size / 3);

        // With no seats the stage draws two fixed dice showing 5 and 6 and returns.
        if (n == 0) {
            /* empty table: two idle dice bob on the baseline, out of step so they don't mirror */
            int small = Math.max(14, Math.min(42, Math.round(s.h() * 0.38f)));
            // Phase offsets of 450 ms and 300 ms keep the two idle dice from moving in step.
            float bob1 = (float) Math.sin(s.now() / 320.0) * 2.5f;
            float bob2 = (float) Math.sin((s.now() + 450) / 320.0) * 2.5f;
            float tilt1 = (float) Math.sin(s.now() / 420.0) * 0.08f - 0.12f;
            float tilt2 = (float) Math.sin((s.now() + 300) / 420.0) * 0.08f + 0.10f;
            // Negative bob values are clamped to 0, so the dice only rise from the baseline and
            // never sink into it.
            drawDieAt(g, s.x() + s.w() / 2 - small - 4, ground, small, 5, tilt1, Math.max(0, bob1), false, false);
            drawDieAt(g, s.x() + s.w() / 2 + 4, ground, small, 6, tilt2, Math.max(0, bob2), true, false);
            return;
        }

        for (int i = 0; i < n; i++) {
            CasinoSeat seat = s.seats().get(i);
            float tt = s.seatT(i);
            // Tumbling stops at 92% of seat progress; from there until the reveal the die already
            // shows its result face.
            boolean rolling = s.playing() && tt < 0.92f;
            float hop = 0, angle = 0, slide = 0;
            int face;
            if (rolling) {
                /* tumbling: the face changes more slowly and the hops shrink toward the stop */
                long bucket = s.now() / (50 + (long) (tt * 230));
                // Mixing the seat id into the hash gives each die its own face sequence; floorMod
                // keeps the face in 1..6.
                face = 1 + Math.floorMod(hash(seat.id() * 31 + bucket), 6);
                // Hops follow |sin(3.8π·tt)|, about four bounces, scaled down by (1 - tt) so they
                // die out toward the stop.
                hop = (float) Math.abs(Math.sin(tt * Math.PI * 3.8)) * (1 - tt) * size * 1.1f;
                // Spin eases from 1 to 0 across progress 0..0.92; it drives both the tilt and a
                // slide in from up to 0.95 die widths to the left.
                float spin = 1f - Anim.easeOutCubic(Math.min(1f, tt / 0.92f));
                // Even and odd seats tilt in opposite directions.
                angle = spin * 6f * ((i % 2 == 0) ? 1 : -1);
                slide = -spin * size * 0.95f;
            } else if (s.joining()) {
                /* joining: a fixed face per seat with a light sway */
                face = 1 + Math.floorMod(hash(seat.id()), 6);
                angle = (float) Math.sin(s.now() / 280.0 + i) * 0.07f;
            } else {
                // visual()[0] is the rolled face once the roll has stopped.
                face = seat.visual()[0];
                /* the landing thud: a short hop at the reveal instant */
                if (s.revealed() && s.revealAge() < 280) {
                    // The reveal thud lifts the die up to 3 px along a half sine over 280 ms.
                    hop = (float) Math.sin((s.revealAge() / 280.0) * Math.PI) * 3f;
                }
            }
            // Slot centres follow the gap layout; the negative slide moves a tumbling die in from
            // the left.
            int cx = s.x() + gap + i * (size + gap) + size / 2 + Math.round(slide);
            boolean result = s.revealed();
            drawDieAt(g, cx - size / 2, ground, size, face, angle, hop, result && seat.profit(), result && !seat.profit());
            // A short seat-coloured line under each die ties it to its seat.
            g.fill(cx - size / 3, ground + 2, cx + size / 3, ground + 3, seatColor(i));

            if (result) {
                Component label = Component.literal(seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716")
                        .withStyle(ChatFormatting.BOLD);
                int ly = ground - size - 11;
                // The result label is skipped when it would start above the stage top.
                if (ly >= s.y()) {
                    // Winning multipliers of 25_000 and up are gold, smaller wins green, losses
                    // red.
                    UiDraw.scaledCentered(g, s.font(), label, cx, ly, 0.8f, seat.won() ? (seat.multiplier() >= 25000 ? 0xFFFFD54A : 0xFF4ADE80) : 0xFFF87171);
                }
            }
        }
    }

    /** Draw a die resting on {@code ground} at its left edge; {@code hop} lifts it off its shadow. */
    private static void drawDieAt(GuiGraphicsExtractor g, int x, int ground, int size, int face, float angle, float hop, boolean win, boolean dim) {
        /* the contact shadow shrinks and fades as the die climbs */
        float lift = Math.min(1f, hop / Math.max(1f, size * 1.3f));
        // Shadow width shrinks by up to 45% as the die rises, but never below 4 px.
        int shadowW = Math.max(4, Math.round(size * 0.5f * (1f - lift * 0.45f)));
        // Shadow alpha falls from 112 toward 112·0.35 as lift approaches 1.
        CasinoGfx.ellipse(g, x + size / 2, ground, shadowW, 2, UiDraw.withAlpha(0x000000, Math.round(112f * (1f - lift * 0.65f))));
        g.pose().pushMatrix();
        // The translation puts the die centre at the origin, so the rotation turns it about its
        // own centre; the pushMatrix/popMatrix pair keeps the transform from leaking into later
        // drawing.
        g.pose().translate(x + size / 2f, ground - size / 2f - 1 - hop);
        g.pose().rotate(angle);
        draw3DDie(g, -size / 2, -size / 2, size, face, win, dim);
        g.pose().popMatrix();
    }

    /** A small 3D die: bevel depth, rounded face, pips. */
    private static void draw3DDie(GuiGraphicsExtractor g, int x, int y, int size, int face, boolean win, boolean dim) {
        // Winning dice get two pulsing rings in a separate layer 2 px larger than the die, so the
        // die image itself stays one cached image.
        if (win) {
            /* round rings: the win reads as warmth, not as an alarm */
            int glow = UiDraw.withAlpha(0xFFFFD54A, q(Math.round(112 + 143 * UiDraw.pulse(700))));
            // The ring key includes the quantized glow colour, so the pulse reuses at most 16
            // images per size.
            CasinoGfx.layer(g, "diewin|" + size + "|" + Integer.toHexString(glow), x - 2, y - 2, size + 4, size + 4, c -> {
                c.roundOutline(0, 0, size + 4, size + 4, glow);
                c.roundOutline(1, 1, size + 2, size + 2, glow);
            });
        }
        /* the whole die is one static cached image; only its position changes from frame to frame */
        CasinoGfx.layer(g, "die|" + size + "|" + face + "|" + dim, x, y, size, size, c -> {
            // The bevel is an eighth of the size, at least 1 px; the face above it is that much
            // shorter.
            int bevel = Math.max(1, size / 8);
            c.roundRect(0, bevel, size, size - bevel, 0xFF94A3B8);   // depth
            c.roundRect(0, 0, size, size - bevel, 0xFFF8FAFC);       // face
            c.fill(2, 1, size - 2, 2, 0xFFFFFFFF);                   // polished rim
            c.fill(1, size - bevel - 2, size - 1, size - bevel - 1, 0x25000000);
            int fh = size - bevel;
            // Pip columns sit at a quarter, half and three quarters of the width; rows at the same
            // fractions of the face height fh, excluding the bevel.
            int a = size / 4, m = size / 2, b = size - size / 4, ay = fh / 4, my = fh / 2, by = fh - fh / 4;
            int[][] pips = switch (face) {
                case 1 -> new int[][]{{m, my}};
                case 2 -> new int[][]{{a, ay}, {b, by}};
                case 3 -> new int[][]{{a, ay}, {m, my}, {b, by}};
                case 4 -> new int[][]{{a, ay}, {b, ay}, {a, by}, {b, by}};
                case 5 -> new int[][]{{a, ay}, {b, ay}, {m, my}, {a, by}, {b, by}};
                // The default draws six pips for face 6 and for any face value outside 1..5.
                default -> new int[][]{{a, ay}, {b, ay}, {a, my}, {b, my}, {a, by}, {b, by}};
            };
            // Pip radius is a ninth of the size, at least 1; a radius of 1 gets a 2x2 square
            // instead of a circle.
            int pr = Math.max(1, size / 9);
            // Face 1 draws one red pip, enlarged by 1 px below; every other face uses dark pips.
            int color = face == 1 ? 0xFFDC2626 : 0xFF0F172A;
            for (int[] spot : pips) {
                int px = spot[0], py = spot[1];
                if (pr <= 1) {
                    c.fill(px - 1, py - 1, px + 1, py + 1, color);
                } else {
                    int r = face == 1 ? pr + 1 : pr;
                    /* soft drop shadow under the pip gives it depth */
                    for (int dy = -r; dy <= r; dy++) {
                        // Each row of the disc gets the half-width floor(sqrt(r² - dy²)): for r 2
                        // the rows are 0, 1, 2, 1, 0 px out from the centre column.
                        int dx = (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy));
                        c.fill(px - dx, py + dy + 1, px + dx + 1, py + dy + 2, 0x40000000);
                    }
                    /* the pip fill */
                    for (int dy = -r; dy <= r; dy++) {
                        int dx = (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy));
                        c.fill(px - dx, py + dy, px + dx + 1, py + dy + 1, color);
                    }
                    /* tiny specular dot top-left */
                    c.fill(px - 1, py - 1, px, py, 0x70FFFFFF);
                }
            }
            /* a losing die is dimmed */
            if (dim) c.roundRect(0, 0, size, size, 0x75000000);
        });
    }

    /* =====================================================================
     *  ROULETTE: wheel, balls spiralling into their pockets
     * ===================================================================== */

    private static final int[] ROULETTE_ORDER = {
            0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
            5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26
    };
    /**
     * Full turn in radians, shared with the other wheel and curve code in this class.
     */
    static final double TAU = Math.PI * 2;
    /**
     * One pocket's arc: TAU divided by the 37 entries of ROULETTE_ORDER, about 0.170 rad.
     */
    private static final double ROULETTE_STEP = TAU / ROULETTE_ORDER.length;

    /**
     * Draws the wheel as a rotated round shader with a hub, seat markers on the numbers they
     * picked, and one ball per seat that spirals from the rim into its pocket. Wider stages add a
     * side panel.
     */
    private static void roulette(Stage s) {
        GuiGraphicsExtractor g = s.g();
        // Stages at least 120 px wide move the wheel left and draw the side panel to its right.
        boolean panel = s.w() >= 120;
        // Radius is clamped to 11–60 px and limited by half the height and by the width share the
        // layout leaves.
        int r = Math.max(11, Math.min(60, Math.min(s.h() / 2 - 2, panel ? Math.round(s.w() * 0.23f) : s.w() / 2 - 3)));
        int cx = panel ? s.x() + Math.max(r + 6, Math.round(s.w() * 0.31f)) : s.x() + s.w() / 2;
        int cy = s.y() + s.h() / 2;

        // angles[0] is the wheel's angle this frame and angles[1] where it stops; markers and hub
        // text follow the first, ball targets the second.
        double[] angles = wheelAngles(s, 3.2);
        /* drop shadow, then the wheel as one rotated round shader */
        CasinoGfx.disc(g, cx, cy + 2, r + 2, 0x45000000);
        // The drop shadow disc above is drawn first so the wheel covers all of it except the part
        // below.
        drawRound(g, "roulette", CasinoRenderer::roulettePixel, cx, cy, r, (float) angles[0]);

        // Hub radius is 28% of the wheel, at least 5 px.
        int hub = Math.max(5, Math.round(r * 0.28f));
        CasinoGfx.disc(g, cx, cy, hub + 1, 0xFFEAB308);
        CasinoGfx.disc(g, cx, cy, hub, 0xFF78350F);
        g.fill(cx - hub + 1, cy, cx + hub, cy + 1, 0xFFFDE047);
        g.fill(cx, cy - hub + 1, cx + 1, cy + hub, 0xFFFDE047);
        CasinoGfx.disc(g, cx, cy, Math.max(2, hub / 2), 0xFFFDE047);

        /* each seat's pick as a marker at the rim */
        int n = s.n();
        // Balls end at 77% of the radius, inside the pocket band the pixel shader draws between
        // 0.6 and 0.922.
        double pocketR = r * 0.77;
        for (int i = 0; i < n; i++) {
            int[] visual = s.seats().get(i).visual();
            // A seat whose visual has no picked number gets no marker.
            if (visual.length < 2) continue;
            /* markers turn with the wheel: they are bets on the numbers, not static labels */
            double markAngle = angles[0] + pocketCenter(pocketIndex(visual[1]));
            int mx = cx + (int) Math.round(Math.cos(markAngle) * r * 0.945);
            int my = cy + (int) Math.round(Math.sin(markAngle) * r * 0.945);
            // outcome 0 is treated as a hit, the same row the side panel colours gold.
            boolean hit = s.revealed() && s.seats().get(i).outcome() == 0;
            if (hit) {
                CasinoGfx.glowDisc(g, mx, my, 6, UiDraw.withAlpha(0xFFFFD54A, q(Math.round(144 + 111 * UiDraw.pulse(500)))));
            }
            CasinoGfx.chip(g, mx - 2, my - 2, 5, 5, seatColor(i), 0xFFFFFFFF);
        }

        if (!s.joining()) {
            /* each seat's ball circles the rim and drops into its pocket */
            for (int i = 0; i < n; i++) {
                // visual[0] is the number the ball lands in.
                int number = s.seats().get(i).visual()[0];
                // With several seats, balls aimed at one pocket are fanned apart by up to 0.22 of
                // a pocket each: 3 seats get -0.22, 0 and +0.22 steps.
                double jitter = n > 1 ? (i - (n - 1) / 2.0) * ROULETTE_STEP * 0.22 : 0;
                // The target angle uses the wheel's resting angle, so the ball ends in its pocket
                // on the stopped wheel.
                double finalAngle = angles[1] + pocketCenter(pocketIndex(number)) + jitter;
                float tt = s.seatT(i);
                // The ball starts 5.2 turns behind its target and eases onto it, so it appears to
                // run round the rim and slow down.
                double ballAngle = finalAngle - (1 - Anim.easeOutCubic(tt)) * TAU * 5.2;
                // Until 70% progress the ball rolls on the rim; over the last 30% it smoothsteps
                // inward to pocketR with a wobble of amplitude 1.4 px that fades out.
                double radius = tt < 0.7f
                        ? r - 3.5
                        : (r - 3.5) + (pocketR - (r - 3.5)) * smooth((tt - 0.7f) / 0.3f) + Math.sin(((tt - 0.7f) / 0.3f) * 22) * (1 - (tt - 0.7f) / 0.3f) * 1.4;
                int bx = cx + (int) Math.round(Math.cos(ballAngle) * radius);
                int by = cy + (int) Math.round(Math.sin(ballAngle) * radius);
                CasinoGfx.disc(g, bx, by, 3, seatColor(i));
                CasinoGfx.disc(g, bx, by, 2, 0xFFFFFFFF);
                g.fill(bx - 1, by - 1, bx, by, 0xFFFFFFFF);
            }
        } else {
            /* joining or idle: a single ball circles the rim */
            double ballAngle = -s.now() * 0.0032;
            // The idle ball is faded and circles at a fixed radius, one full turn about every two
            // seconds.
            double radius = r - 3.2;
            int bx = cx + (int) Math.round(Math.cos(ballAngle) * radius);
            int by = cy + (int) Math.round(Math.sin(ballAngle) * radius);
            CasinoGfx.disc(g, bx, by, 3, 0x55F59E0B);
            CasinoGfx.disc(g, bx, by, 2, 0xFFFFFFFF);
            g.fill(bx - 1, by - 1, bx, by, 0xFFFFFFFF);
        }

        // With one seat and a result, the hub becomes a chip in the pocket's colour showing the
        // number.
        if (s.revealed() && n == 1) {
            int number = s.seats().getFirst().visual()[0];
            CasinoGfx.disc(g, cx, cy, hub + 2, 0xFFFDE047);
            CasinoGfx.disc(g, cx, cy, hub, pocketColor(number));
            // The number scales with the hub size, at most 1.4.
            float scale = Math.min(1.4f, hub / 6f);
            UiDraw.scaledCentered(g, s.font(),
                    Component.literal(String.valueOf(number)).withStyle(ChatFormatting.BOLD),
                    cx + 0.5f, cy - 3.5f * scale, scale, 0xFFFFFFFF);
        }

        if (panel) {
            int px = cx + r + 8;
            List<CasinoGame.Outcome> table = s.game().outcomes();
            // Panel width is the space from the wheel's right edge to the stage edge minus 2 px.
            sidePanel(s, px, s.x() + s.w() - px - 2,
                    i -> {
                        int[] visual = s.seats().get(i).visual();
                        // Outcome values are clamped to rows 0–2, gold for a hit, blue for near,
                        // grey for a miss.
                        int row = Math.max(0, Math.min(2, s.seats().get(i).outcome()));
                        int color = row == 0 ? 0xFFD97706 : row == 1 ? 0xFF2563EB : 0xFF4B5563;
                        // A revealed row reads as "pick→result", both taken from the seat's
                        // visual.
                        return new SideRow(Component.literal(visual[1] + "\u2192" + visual[0]).withStyle(ChatFormatting.BOLD), color);
                    },
                    i -> new SideRow(Component.translatable("bidding.casino.roulette.pick",
                            s.seats().get(i).visual()[1]).withStyle(ChatFormatting.BOLD), 0xFF334155),
                    () -> List.of(
                            new SideRow(Component.translatable("bidding.casino.legend.roulette.hit",
                                    CasinoManager.formatMultiplier(table.isEmpty() ? 0 : table.get(0).multiplier())), 0xFFD97706),
                            new SideRow(Component.translatable("bidding.casino.legend.roulette.near",
                                    CasinoManager.formatMultiplier(table.size() < 2 ? 0 : table.get(1).multiplier())), 0xFF2563EB),
                            new SideRow(Component.translatable("bidding.casino.legend.roulette.miss"), 0xFF4B5563)));
        }
    }

    /**
     * Linear search of the wheel order; a number not on the wheel maps to index 0, the pocket of
     * 0.
     */
    private static int pocketIndex(int number) {
        for (int i = 0; i < ROULETTE_ORDER.length; i++) {
            if (ROULETTE_ORDER[i] == number) return i;
        }
        return 0;
    }

    /**
     * Pocket 0 is centred half a step clockwise from the top (-π/2), and each index adds one step.
     */
    private static double pocketCenter(int index) {
        return -Math.PI / 2 + (index + 0.5) * ROULETTE_STEP;
    }

    /**
     * 0 is green and other numbers red or near black, as CasinoGame.isRed decides.
     */
    private static int pocketColor(int number) {
        return number == 0 ? 0xFF16A34A : CasinoGame.isRed(number) ? 0xFFDC2626 : 0xFF18181B;
    }

    /** The wheel's angle now and the angle it comes to rest at. */
    private static double[] wheelAngles(Stage s, double turns) {
        // Idle drift in radians per millisecond.
        double idleSpeed = 0.0008;
        // The seed picks a start angle: floorMod(seed, 1000)/1000 of a full turn, so each round
        // begins from its own angle.
        double base = Math.floorMod(s.seed(), 1000) / 1000.0 * TAU;
        CasinoRound round = s.round();
        // Without a round the wheel drifts at half speed from the clock, and the current angle is
        // also the resting angle.
        if (round == null) {
            double angle = base + s.now() * idleSpeed * 0.5;
            return new double[]{angle, angle};
        }
        if (round.phase() == CasinoRound.Phase.JOINING) {
            // While joining the wheel drifts from the round's creation time, so the angle at start
            // matches the spin's starting angle below and there is no jump.
            double angle = base + (s.now() - round.createdAtMs()) * idleSpeed;
            return new double[]{angle, angle};
        }
        // The spin starts where the joining drift left off at startedAtMs and ends exactly turns
        // full turns later: 3.2 turns in roulette and wheel.
        double start = base + (round.startedAtMs() - round.createdAtMs()) * idleSpeed;
        double end = start + TAU * turns;
        // The current angle eases out along the spin, while the second value is always the end
        // angle.
        return new double[]{start + (end - start) * Anim.easeOutCubic(s.t()), end};
    }

    /**
     * Smoothstep after clamping to 0..1: k 0.25 gives 0.15625, k 0.5 gives 0.5, and values outside
     * the range give 0 or 1.
     */
    static float smooth(float k) {
        k = Math.max(0, Math.min(1, k));
        return k * k * (3 - 2 * k);
    }

    /* =====================================================================
     *  CARDS: player card against the bank card, flipped in turn
     * ===================================================================== */

    private static final String[] CARD_RANKS = {"", "", "2", "3", "4", "5", "6", "7", "8", "9", "10", "B", "D", "K", "A"};

    /**
     * Draws player-against-bank card pairs. One matchup fills the stage with large cards and a VS
     * badge; several seats split the stage into columns. Each card flips open at its own point of
     * seat progress.
     */
    private static void cards(Stage s) {
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        boolean revealed = s.revealed();

        // One seat or none uses the large layout; with no seat a demo pair is shown open on the
        // player side.
        if (n <= 1) {
            /* single matchup: the cards grow to what the stage offers */
            int ch = Math.max(18, Math.min(80, s.h() - 14));
            int cw = Math.round(ch * 0.7f);
            int gap = Math.max(18, cw * 2 / 3);
            int left = s.x() + (s.w() - 2 * cw - gap) / 2;
            int top = s.y() + (s.h() - ch - 9) / 2;
            CasinoSeat seat = n == 1 ? s.seats().getFirst() : null;
            float tt = n == 1 ? s.seatT(0) : 0;
            // Visual layout as read below: v[0] player rank, v[1] bank rank, v[2] player suit,
            // v[3] bank suit. The demo shows rank 14 ("A") against rank 13 ("K").
            int[] v = seat != null ? seat.visual() : new int[]{14, 13, 2, 0};
            // Open state goes from 0 (back) to 1 (face): the demo player card is open, joining
            // keeps it closed, the reveal forces it open, and otherwise it flips at 16% of seat
            // progress.
            float pOpen = seat == null ? 1f : s.joining() ? 0f : revealed ? 1f : flip(tt, 0.16f);
            // The bank card flips at 56% of progress, well after the player card; it stays closed
            // for the demo.
            float bOpen = seat == null || s.joining() ? 0f : revealed ? 1f : flip(tt, 0.56f);
            // -1 when there is no seat, which cardState turns into no highlight.
            int outcome = seat != null ? seat.outcome() : -1;
            drawLuxuryCard(g, s.font(), left, top, cw, ch, v[0], v[2], pOpen,
                    cardState(revealed, outcome, true));
            drawLuxuryCard(g, s.font(), left + cw + gap, top, cw, ch, v[1], v[3], bOpen,
                    cardState(revealed, outcome, false));
            // The VS badge sits in the middle of the gap between the two cards.
            int vsX = left + cw + gap / 2;
            /* the "VS" badge: two stacked discs */
            CasinoGfx.disc(g, vsX, top + ch / 2, 8, 0xCC000000);
            CasinoGfx.disc(g, vsX, top + ch / 2, 7, 0x88F59E0B);
            UiDraw.scaledCentered(g, s.font(), Component.literal("VS").withStyle(ChatFormatting.BOLD), vsX + 0.5f, top + ch / 2f - 3, 0.68f, 0xFFFFD54A);
            Component player = seat != null ? Component.literal(seat.player()) : Component.translatable("bidding.casino.you");
            // The player name gets the card width in unscaled units plus 12, so short names are
            // not cut.
            UiDraw.scaledCentered(g, s.font(), UiDraw.ellipsize(s.font(), player, Math.round(cw / 0.65f) + 12),
                    left + cw / 2f, top + ch + 3, 0.65f, seat != null ? seatColor(0) : 0xFFA5B4C8);
            UiDraw.scaledCentered(g, s.font(), Component.translatable("bidding.casino.bank"), left + cw + gap + cw / 2f, top + ch + 3, 0.65f, 0xFFA5B4C8);
            return;
        }

        // Each seat takes an equal column; integer division can leave a few pixels unused on the
        // right.
        int colW = s.w() / n;
        /* cards keep a 0.7 aspect ratio within their column */
        int cw = Math.max(10, Math.min((colW - 10) / 2, Math.round((s.h() - 6) * 0.7f)));
        // Height follows from the width at the 0.7 ratio: cw 28 gives round(40.0) = 40.
        int ch = Math.round(cw / 0.7f);
        int top = s.y() + (s.h() - ch - 2) / 2;

        for (int i = 0; i < n; i++) {
            CasinoSeat seat = s.seats().get(i);
            int[] v = seat.visual();
            float tt = s.seatT(i);
            int colX = s.x() + i * colW;
            // A faint divider is drawn on the left of every column except the first.
            if (i > 0) g.fill(colX, s.y() + 3, colX + 1, s.y() + s.h() - 3, 0x20FFFFFF);
            // Two cards with a 6 px gap are centred in the column.
            int left = colX + (colW - 2 * cw - 6) / 2;
            int outcome = seat.outcome();
            // A seat-coloured line under the player card marks whose pair it is.
            g.fill(left, top + ch + 2, left + cw, top + ch + 3, seatColor(i));

            /* while joining every card lies face down */
            float pOpen = s.joining() ? 0f : revealed ? 1f : flip(tt, 0.16f);
            // Same flip timing as the single layout: the player card at 16% of progress, the bank
            // card at 56%.
            float bOpen = s.joining() ? 0f : revealed ? 1f : flip(tt, 0.56f);
            drawLuxuryCard(g, s.font(), left, top, cw, ch, v[0], v[2], pOpen, cardState(revealed, outcome, true));
            drawLuxuryCard(g, s.font(), left + cw + 6, top, cw, ch, v[1], v[3], bOpen, cardState(revealed, outcome, false));
            UiDraw.scaledCentered(g, s.font(), Component.literal("vs"), left + cw + 3.5f, top + ch / 2f - 2, 0.5f, 0xFFA5B4C8);
        }
    }

    /** Card highlight: 1 winner glow, -1 dimmed loser, 2 push outline, 0 plain. */
    private static int cardState(boolean revealed, int outcome, boolean player) {
        // Outcome as read here: 0 player wins, 1 push, 2 bank wins. The player card glows on 0 and
        // is dimmed otherwise; the bank card glows on 2 and stays plain otherwise; a push outlines
        // both.
        if (!revealed || outcome < 0) return 0;
        if (outcome == 1) return 2;
        return player ? (outcome == 0 ? 1 : -1) : (outcome == 2 ? 1 : 0);
    }

    /**
     * Ramps from 0 to 1 across 0.22 of progress starting at the given point: at 0.16, t 0.27 gives
     * 0.5, the moment the card is edge-on.
     */
    static float flip(float t, float at) {
        return Math.max(0, Math.min(1, (t - at) / 0.22f));
    }

    /** A card by width: thickness turns to zero at open 0.5, where the back swaps for the face. */
    static void drawLuxuryCard(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                               int rank, int suit, float open, int state) {
        // Width factor |2·open - 1|: full back at open 0, zero width at 0.5, full face at 1; dw
        // stays at least 1 px.
        float scale = Math.abs(open * 2 - 1);
        int dw = Math.max(1, Math.round(w * scale));
        // The squeezed card stays centred on its slot.
        int dx = x + (w - dw) / 2;
        /* Both faces are static, so each is drawn once in local coordinates and then scaled as a
         * single quad: the flip costs one blit, not one primitive per pip. */
        CasinoGfx.chip(g, dx + 1, y + 2, dw, h, 0x60000000, 0);
        // Below half open the back is shown and the method returns; glow, face and labels belong
        // to the open side only.
        if (open < 0.5f) {
            // The back is rasterized once at full size and squeezed to dw on drawing, so every
            // flip frame reuses one image.
            CasinoGfx.layerScaled(g, "cardback|" + w + "|" + h, dx, y, w, h, dw, h, c -> {
                c.roundRect(0, 0, w, h, 0xFF0F172A);
                c.fillGradient(1, 1, w - 1, h - 1, 0xFF1E3A8A, 0xFF0F172A);
                c.roundOutline(0, 0, w, h, 0xFFD4AF37);
                c.roundOutline(1, 1, w - 2, h - 2, 0xFF3B82F6);
                if (w > 6 && h > 8) c.fillGradient(2, 2, w - 2, h - 2, 0x403B82F6, 0x101E3A8A);
                if (w > 8) {
                    int centerX = w / 2, centerY = h / 2;
                    c.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 2, 0xFFFDE047);
                    c.fill(centerX - 2, centerY - 1, centerX + 2, centerY + 1, 0xFFFDE047);
                }
            });
            return;
        }
        // The winner glow pulses through quantized alphas and is keyed on the current drawn width.
        if (state == 1) {
            int glow = UiDraw.withAlpha(0xFFFFD54A, q(Math.round(128 + 127 * UiDraw.pulse(700))));
            CasinoGfx.layer(g, "cardwin|" + dw + "|" + h + "|" + Integer.toHexString(glow), dx - 2, y - 2, dw + 4, h + 4, c -> {
                c.roundOutline(0, 0, dw + 4, h + 4, glow);
                c.roundOutline(1, 1, dw + 2, h + 2, glow);
            });
        } else if (state == 2) {
            CasinoGfx.chip(g, dx - 1, y - 1, dw + 2, h + 2, 0, 0xFFE2E8F0);
        }

        // Suits 0 and 1 are red and the rest dark; the suit art is chosen by suit mod 4.
        int color = suit <= 1 ? 0xFFDC2626 : 0xFF0F172A;
        // Ranks outside 2..14 show "?".
        String label = rank >= 2 && rank < CARD_RANKS.length ? CARD_RANKS[rank] : "?";
        // Corner label scale follows card height, held between 0.5 and 0.85.
        float small = Math.max(0.5f, Math.min(0.85f, h / 46f));
        String[] art = SUITS[Math.floorMod(suit, 4)];
        int artY = 3 + Math.round(8 * small);
        // Pixel size of the centre suit art is a sixteenth of the height, at least 1.
        int unit = Math.max(1, Math.round(h / 16f));
        // Ranks 11 and up are picture cards: gold border, a large centred rank and no centre suit
        // art.
        boolean picture = rank >= 11;
        // The face key clamps rank to 15 and suit to 0..3, so unexpected values still share a
        // small set of images.
        CasinoGfx.layerScaled(g, "cardface|" + w + "|" + h + "|" + Math.min(rank, 15) + "|" + Math.floorMod(suit, 4), dx, y, w, h, dw, h, c -> {
            c.roundRect(0, 0, w, h, 0xFFFDFDFE);
            c.fillGradient(1, 1, w - 1, h - 1, 0xFFFFFFFF, 0xFFF1F5F9);
            c.roundOutline(0, 0, w, h, picture ? 0xFFE2B714 : 0xFFCBD5E1);
            if (picture && w > 10) c.roundOutline(1, 1, w - 2, h - 2, 0x44D4AF37);
            // The small corner suit appears only on cards at least 28 px tall.
            if (h >= 28) c.pixelArt(art, 3, artY, 1, color);
            if (!picture) {
                // The centre art is offset by 2.5 units to centre the suit art, and moved 2 px
                // down when the corner suit is present.
                c.pixelArt(art, w / 2 - Math.round(2.5f * unit), h / 2 - Math.round(2.5f * unit) + (h >= 28 ? 2 : 0), unit, color);
            }
        });
        /* Rank glyphs are text, so they stay crisp; they are skipped while the card is too narrow. */
        if (dw < w * 0.55f) return;
        // Labels are drawn on the squeezed card after the width check above, so they only appear
        // once the card is more than 55% open.
        UiDraw.scaled(g, font, Component.literal(label).withStyle(ChatFormatting.BOLD), dx + 2.5f, y + 2.5f, small, color, false);
        // The second, bottom-right label needs a card at least 32 px tall and 20 px wide.
        if (h >= 32 && dw >= 20) {
            float rw = font.width(label) * small;
            UiDraw.scaled(g, font, Component.literal(label).withStyle(ChatFormatting.BOLD), dx + dw - rw - 2.5f, y + h - Math.round(9 * small) - 2.5f, small, color, false);
        }

        int cx = dx + dw / 2, cy = y + h / 2;
        if (picture) {
            // The centre rank on picture cards scales with height, held to 0.85–2.2.
            float big = Math.max(0.85f, Math.min(2.2f, h / 21f));
            UiDraw.scaledCentered(g, font, Component.literal(label).withStyle(ChatFormatting.BOLD), cx + 0.5f, cy - 3.5f * big, big, color);
        }
        // A losing card gets a dark veil over everything drawn on it.
        if (state == -1) {
            CasinoGfx.chip(g, dx, y, dw, h, 0x75000000, 0);
        }
    }

    /* Suit symbols as pixel art. */
    private static final String[][] SUITS = {
            {".##.##.", "#######", "#######", ".#####.", "..###..", "...#..."},   // heart
            {"...#...", "..###..", ".#####.", "..###..", "...#..."},            // diamond
            {"...#...", "..###..", ".#####.", "#######", "..#.#..", ".#####."}, // spade
            {"..###..", ".#####.", "..###..", "#######", "..#.#..", ".#####."}, // club
    };

    /* =====================================================================
     *  WHEEL: weighted prize wheel with chase lights and one pointer per seat
     * ===================================================================== */

    private static final int WHEEL_BULBS = 20;

    /**
     * Draws a weighted prize wheel: segments sized by outcome weight, prize icons, chase-light
     * bulbs, a hub and one pointer per seat. The spin is planned so the first seat's result stops
     * under the top pointer.
     */
    private static void wheel(Stage s) {
        GuiGraphicsExtractor g = s.g();
        List<CasinoGame.Outcome> rows = s.game().outcomes();
        // starts[k] is the turn fraction where segment k begins, with 1.0 appended, so segment k
        // spans starts[k]..starts[k+1].
        double[] starts = wheelStarts(rows);

        boolean panel = s.w() >= 120;
        // Radius is clamped to 11–60 px and limited by the height and by the share of width left
        // for the panel.
        int r = Math.max(11, Math.min(60, Math.min(s.h() / 2 - 4, panel ? Math.round(s.w() * 0.23f) : s.w() / 2 - 6)));
        int cx = panel ? s.x() + Math.max(r + 8, Math.round(s.w() * 0.31f)) : s.x() + s.w() / 2;
        int cy = s.y() + s.h() / 2 + 1;

        int n = s.n();
        double[] angles = wheelAngles(s, 3.2);
        double theta = angles[0];
        // At least one pointer even with no seats; pointer 0 always sits at the top (-π/2).
        double[] pointer = new double[Math.max(1, n)];
        pointer[0] = -Math.PI / 2;

        boolean spinning = n > 0 && !s.joining();
        // Spinning starts once a seat exists and joining is over; before that the wheel only
        // drifts.
        if (spinning) {
            CasinoSeat first = s.seats().getFirst();
            // The first seat's stop point: its segment centre plus a stable per-seat jitter that
            // stays inside the segment.
            double target = segmentCenter(starts, first.visual()[0]) + segmentJitter(first.id(), starts, first.visual()[0]);
            double start = angles[1] - TAU * 3.2;
            // delta is the extra rotation in [0, TAU) that makes end + target land on the top
            // pointer modulo a full turn, so the whole spin runs 3.2 to 4.2 turns and the first
            // seat's segment stops under the pointer.
            double delta = ((pointer[0] - target - start - TAU * 3.2) % TAU + TAU) % TAU;
            double end = start + TAU * 3.2 + delta;
            // After the reveal the wheel is pinned to its end angle; before it, it eases out.
            theta = start + (end - start) * (s.revealed() ? 1 : Anim.easeOutCubic(s.t()));
            /* the other seats' pointers point at their own results on the stopped wheel */
            for (int i = 1; i < n; i++) {
                CasinoSeat seat = s.seats().get(i);
                // Other pointers are placed where their segments will sit on the stopped wheel, so
                // they hold still while the wheel spins under them.
                pointer[i] = end + segmentCenter(starts, seat.visual()[0]) + segmentJitter(seat.id(), starts, seat.visual()[0]);
            }
        }

        /* wheel disc as one rotated round shader */
        drawRound(g, "wheel" + rows.hashCode(), wheelShader(rows, starts), cx, cy, r, (float) theta);
        // Prize icons are skipped on wheels under 22 px radius.
        if (r >= 22) {
            /* prize icons in their segments, rotating with the disc */
            int icon = Math.max(7, Math.min(14, Math.round(r * 0.30f)));
            // Rows without an item are skipped, as are segments narrower than 0.035 of a turn.
            for (int k = 0; k < rows.size(); k++) {
                if (rows.get(k).item() == null) continue;
                if (starts[k + 1] - starts[k] < 0.035) continue;
                double a = theta + segmentCenter(starts, k);
                // Icons sit at 62% of the radius and are turned so their top faces away from the
                // hub.
                drawItemRotated(g, CasinoItems.stack(rows.get(k).item()),
                        cx + (int) Math.round(Math.cos(a) * r * 0.62), cy + (int) Math.round(Math.sin(a) * r * 0.62),
                        icon, (float) (a + Math.PI / 2));
            }
        }
        /* Chase lights rotate with the wheel. Each tick swaps the rasterized lamp layer; the
         * per-bulb fills are only the fallback. */
        int phase = (int) ((s.now() / 150L) % 3L);
        // The bulb texture is six pixels per radius pixel, held to 64–256; when CasinoGfx.round
        // returns false, the per-bulb fills below draw the same pattern.
        if (!CasinoGfx.round(g, "bulbs|" + r + "|" + phase, Math.min(256, Math.max(64, 6 * r)),
                bulbShader(r, phase), cx, cy, r, (float) theta)) {
            for (int k = 0; k < WHEEL_BULBS; k++) {
                double a = theta + k * TAU / WHEEL_BULBS - Math.PI / 2;
                int lx = cx + (int) Math.round(Math.cos(a) * (r - 1.5));
                int ly = cy + (int) Math.round(Math.sin(a) * (r - 1.5));
                // Same rule as the shader: every third bulb, shifted by phase, is dim.
                boolean on = (k + phase) % 3 != 0;
                g.fill(lx - 1, ly - 1, lx + 1, ly + 1, on ? 0xFFFFFBEB : 0xFFD97706);
            }
        }
        // Three nested discs form the hub; each radius keeps a pixel minimum so tiny wheels still
        // get a hub.
        CasinoGfx.disc(g, cx, cy, Math.max(3, r / 5), 0xFF78350F);
        CasinoGfx.disc(g, cx, cy, Math.max(2, r / 5 - 1), 0xFFFBBF24);
        CasinoGfx.disc(g, cx, cy, Math.max(1, r / 7), 0xFFFFF176);

        // Before the spin the other pointers stand a quarter turn apart around the rim, seat 1 at
        // the right; seat 0, or a white pointer with no seats, goes on top last.
        if (!spinning) {
            /* before the spin the pointers sit spread around the rim */
            for (int i = 1; i < n; i++) drawPointer(g, cx, cy, r, -Math.PI / 2 + i * TAU / 4.0, seatColor(i));
            // Drawn after the others so the top pointer is never covered.
            drawPointer(g, cx, cy, r, -Math.PI / 2, n > 0 ? seatColor(0) : 0xFFF8FAFC);
        } else {
            /* other seats first so the first seat's pointer lies on top */
            for (int i = n - 1; i >= 0; i--) drawPointer(g, cx, cy, r, pointer[i], seatColor(i));
        }

        // With one seat and a result, the multiplier goes on a chip over the hub, framed and
        // coloured by its tier; 0 shows a red cross.
        if (s.revealed() && n == 1) {
            int mult = s.seats().getFirst().multiplier();
            Component label = Component.literal(mult == 0 ? "\u2716" : CasinoManager.formatMultiplier(mult)).withStyle(ChatFormatting.BOLD);
            // Label scale follows the radius, held to 0.85–1.25.
            float scale = Math.max(0.85f, Math.min(1.25f, r / 20f));
            int lw = Math.round(s.font().width(label) * scale) + 8;
            /* the result gets its own chip over the hub */
            CasinoGfx.chip(g, cx - lw / 2, cy - Math.round(5 * scale) - 2, lw, Math.round(9 * scale) + 4,
                    0xD5000000, tierColor(mult));
            UiDraw.scaledCentered(g, s.font(), label, cx + 0.5f, cy - 4f * scale, scale, mult == 0 ? 0xFFF87171 : tierColor(mult));
        }

        if (panel) {
            int px = cx + r + 10;
            sidePanel(s, px, s.x() + s.w() - px - 2,
                    i -> {
                        int mult = s.seats().get(i).multiplier();
                        return new SideRow(Component.literal(mult == 0 ? "0" : CasinoManager.formatMultiplier(mult)).withStyle(ChatFormatting.BOLD), tierColor(mult));
                    },
                    () -> {
                        List<SideRow> legend = new ArrayList<>();
                        // The legend lists at most five distinct positive multipliers, largest
                        // first, each in its tier colour.
                        rows.stream().map(CasinoGame.Outcome::multiplier).filter(m -> m > 0).distinct()
                                .sorted(Comparator.reverseOrder()).limit(5)
                                .forEach(mult -> legend.add(new SideRow(Component.literal(CasinoManager.formatMultiplier(mult)), tierColor(mult))));
                        return legend;
                    });
        }
    }

    /** Outcome segments as start positions in [0;1] by weight, with 1 appended as the end. */
    private static double[] wheelStarts(List<CasinoGame.Outcome> rows) {
        // Weights below 1 count as 1, so every outcome gets a visible segment. Weights {3, 1, 0}
        // become 3, 1, 1 with total 5, giving starts {0, 0.6, 0.8, 1.0}.
        double[] starts = new double[rows.size() + 1];
        long total = 0;
        for (CasinoGame.Outcome o : rows) total += Math.max(1, o.weight());
        long sum = 0;
        for (int k = 0; k < rows.size(); k++) {
            // Math.max(1, total) only matters for an empty list, where starts is just {1.0}.
            starts[k] = (double) sum / Math.max(1, total);
            sum += Math.max(1, rows.get(k).weight());
        }
        starts[rows.size()] = 1.0;
        return starts;
    }

    private static double segmentCenter(double[] starts, int k) {
        // k is clamped into the valid segment range, so an out-of-range result points at the first
        // or last segment.
        int i = Math.max(0, Math.min(starts.length - 2, k));
        // The centre is measured from the top: with starts {0, 0.6, 0.8, 1.0}, segment 1 centres
        // at 0.7 of a turn, -π/2 + 0.7·TAU.
        return -Math.PI / 2 + (starts[i] + starts[i + 1]) / 2 * TAU;
    }

    /** A stop point that varies per seat but stays inside its own segment. */
    private static double segmentJitter(long id, double[] starts, int k) {
        // Same clamping as segmentCenter, so jitter and centre always refer to the same segment.
        int i = Math.max(0, Math.min(starts.length - 2, k));
        double width = (starts[i + 1] - starts[i]) * TAU;
        // The hash of the id picks an offset within ±25% of the segment width, the same for a seat
        // every frame.
        return (Math.floorMod(hash(id), 1000) / 1000.0 - 0.5) * width * 0.5;
    }

    /**
     * Builds the colour list once and returns a per-pixel function over the unit disc for
     * CasinoGfx or the fallback raster.
     */
    private static CasinoGfx.Shader wheelShader(List<CasinoGame.Outcome> rows, double[] starts) {
        int[] colors = new int[rows.size()];
        for (int k = 0; k < rows.size(); k++) {
            int color = tierColor(rows.get(k).multiplier());
            boolean sameAsPrev = k > 0 && tierColor(rows.get(k - 1).multiplier()) == color;
            // Odd segments, and any segment with the same tier colour as the one before, are
            // darkened by 14% so neighbours stay apart.
            colors[k] = sameAsPrev || k % 2 == 1 ? UiDraw.lerpColor(color, 0xFF000000, 0.14f) : color;
        }
        // x and y are in unit-disc coordinates: 1 is the rim and anything past it is transparent.
        return (x, y) -> {
            double d = Math.sqrt(x * x + y * y);
            if (d > 1) return 0;
            if (d > 0.972) return 0xFF78350F;                 // rim
            if (d > 0.91) return 0xFFF59E0B;                  // inner ring
            // u is the pixel's angle measured clockwise from the top as a fraction of a turn, kept
            // in [0, 1).
            double u = ((Math.atan2(y, x) + Math.PI / 2) % TAU + TAU) % TAU / TAU;
            int index = 0;
            while (index < colors.length - 1 && u >= starts[index + 1]) index++;
            /* division lines between segments, left out near the hub */
            double edge = Math.min(u - starts[index], starts[index + 1] - u) * TAU * d;
            // edge is the arc distance to the nearest segment boundary at this radius; under 0.018
            // it draws a divider, except within 0.2 of the centre and on single-segment wheels.
            if (edge < 0.018 && d > 0.2 && colors.length > 1) return 0xFFFEF3C7;
            // Lerping toward -1 (opaque white) by up to 0.2 at the centre and 0 at the rim
            // lightens the disc toward the hub.
            return UiDraw.lerpColor(colors[index], -1, (float) Math.max(0, 0.2 - d * 0.2));
        };
    }

    private static double fieldCenter(int field, double step) {
        return -Math.PI / 2 + (field + 0.5) * step;
    }

    /** Stable target jitter: a result may lie anywhere in its own field, not always dead center. */
    private static double jitter(long id, double step) {
        return (Math.floorMod(hash(id), 1000) / 1000.0 - 0.5) * step * 0.5;
    }

    /**
     * The pose is rotated so the x axis points along the angle; the pointer shape, drawn at x from
     * r - 4 to r + 6, then sits on the rim at any angle.
     */
    private static void drawPointer(GuiGraphicsExtractor g, int cx, int cy, int r, double angle, int color) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate((float) angle);
        /* pointer at the rim, outlined so it reads over any segment color */
        int dark = UiDraw.lerpColor(color, 0xFF000000, 0.6f);
        /* one cached shape per color, moved and rotated into place */
        CasinoGfx.layer(g, "ptr|" + Integer.toHexString(color), r - 4, -5, 10, 10, c -> {
            // Column k spans more rows as k grows (3 rows at k 0, 9 at k 7), so the narrow tip
            // points toward the hub.
            for (int k = 0; k < 8; k++) {
                int half = k / 2;
                c.fill(k, 4 - half, k + 1, 7 + half, dark);
                c.fill(k, 5 - half, k + 1, 6 + half, color);
            }
            c.fill(7, 3, 10, 8, dark);
            c.fill(8, 4, 9, 7, 0xFFFFFFFF);
        });
        g.pose().popMatrix();
    }

    /** Chase-light ring: {@link #WHEEL_BULBS} round bulbs, every third one off, shifted by {@code phase}. */
    private static CasinoGfx.Shader bulbShader(int r, int phase) {
        // Bulb ring radius and bulb radius are converted to unit-disc terms by dividing by r, so
        // the shader draws the same pixel sizes at any wheel size.
        double ring = (r - 1.5) / r;
        double rad = 1.2 / r;
        double step = TAU / WHEEL_BULBS;
        return (x, y) -> {
            double d = Math.sqrt(x * x + y * y);
            if (Math.abs(d - ring) > rad) return 0;
            // Rounding the angle to the nearest step picks the bulb a pixel belongs to; floorMod
            // folds negative indices back into 0..19.
            int k = Math.floorMod(Math.round((Math.atan2(y, x) + Math.PI / 2) / step), WHEEL_BULBS);
            double a = k * step - Math.PI / 2;
            double dx = x - Math.cos(a) * ring;
            double dy = y - Math.sin(a) * ring;
            // Pixels outside that bulb's circle are transparent, leaving round lamps rather than a
            // solid ring.
            if (dx * dx + dy * dy > rad * rad) return 0;
            return (k + phase) % 3 != 0 ? 0xFFFFFBEB : 0xFFD97706;
        };
    }

    /** A rotated round shader disc; falls back to cached horizontal runs when the shader path is unavailable. */
    private static void drawRound(GuiGraphicsExtractor g, String key, CasinoGfx.Shader shader, int cx, int cy, int r, float angle) {
        // The shader path is tried first at a 256 px texture; only when it reports failure are the
        // cached runs drawn.
        if (CasinoGfx.round(g, key, 256, shader, cx, cy, r, angle)) return;
        // The fallback is cached per key and radius, so each wheel and size is rasterized once and
        // kept for later frames.
        int[] runs = RASTER.computeIfAbsent(key + "@" + r, k -> buildRaster(r, shader));
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(angle);
        // Runs are flat groups of four ints (x0, y, x1, colour), each drawn as a one-pixel-high
        // fill in the rotated frame.
        for (int i = 0; i < runs.length; i += 4) {
            g.fill(runs[i], runs[i + 1], runs[i + 2], runs[i + 1] + 1, runs[i + 3]);
        }
        g.pose().popMatrix();
    }

    /** Samples the shader per pixel into runs of {x0, y, x1, color}; mostly transparent pixels are dropped. */
    private static int[] buildRaster(int r, CasinoGfx.Shader shader) {
        // Collects horizontal runs of equal colour row by row across the square from -r to r.
        List<int[]> runs = new ArrayList<>();
        for (int y = -r; y < r; y++) {
            int runStart = 0;
            int runColor = 0;
            boolean open = false;
            for (int x = -r; x <= r; x++) {
                // Samples the shader at pixel centres; x = r is a sentinel column that always
                // reads transparent, so any run still open at the row end is closed.
                int color = x < r ? shader.argb((x + 0.5) / r, (y + 0.5) / r) : 0;
                // Pixels with alpha below 128 are treated as empty, giving hard edges to the
                // fallback.
                if (color >>> 24 < 128) color = 0;
                // A colour change closes the open run at x, so a run covers [runStart, x).
                if (open && color != runColor) {
                    runs.add(new int[]{runStart, y, x, runColor});
                    open = false;
                }
                if (!open && color != 0) {
                    runStart = x;
                    runColor = color;
                    open = true;
                }
            }
        }
        // The list is flattened into one array so drawing needs no per-run objects.
        int[] flat = new int[runs.size() * 4];
        for (int i = 0; i < runs.size(); i++) {
            System.arraycopy(runs.get(i), 0, flat, i * 4, 4);
        }
        return flat;
    }

    /** Roulette wheel pixel in unit-disc coordinates: rim, pocket ring, inner cone with cross. */
    private static int roulettePixel(double px, double py) {
        // Radius bands, outside in: rim above 0.967, dark ring down to 0.922, pockets down to 0.6,
        // gold ring down to 0.56, then a cone with a cross and two hub rings.
        double d = Math.sqrt(px * px + py * py);
        if (d > 1) return 0;
        if (d > 0.967) return 0xFFB8892E;
        if (d > 0.922) return 0xFF4A1A0C;
        if (d > 0.6) {
            double a = Math.atan2(py, px);
            // u counts pockets clockwise from the top; the first 8% of each pocket is drawn as the
            // gold divider.
            double u = ((a + Math.PI / 2) % TAU + TAU) % TAU / ROULETTE_STEP;
            int index = Math.min(ROULETTE_ORDER.length - 1, (int) u);
            double frac = u - index;
            if (frac < 0.08) return 0xFFD4AF37;               // pocket divider
            int color = pocketColor(ROULETTE_ORDER[index]);
            // The outer part of each pocket is lightened by 15% and the inner part darkened by
            // 25%.
            if (d > 0.84) return UiDraw.lerpColor(color, -1, 0.15f);
            return UiDraw.lerpColor(color, 0xFF000000, 0.25f);
        }
        if (d > 0.56) return 0xFFD4AF37;
        if (d < 0.09) return 0xFFFFF176;
        if (d < 0.18) return 0xFFEAB308;
        // Pixels within 0.025 of either axis form the gold cross; the rest of the cone shades from
        // brown by distance from centre.
        if (!(Math.abs(px) < 0.025) && !(Math.abs(py) < 0.025)) {
            return UiDraw.lerpColor(0xFF78350F, 0xFF451A03, (float) (d / 0.56));
        }
        return 0xFFCA8A04;
    }

    /* =====================================================================
     *  Side panel: per-seat results next to a wheel, or a legend
     * ===================================================================== */

    record SideRow(Component label, int color) {
    }

    /**
     * Supplies the label and chip colour for the seat at a given index.
     */
    interface SeatRow {
        SideRow row(int index);
    }

    /**
     * Supplies the rows shown when no seat results are drawn.
     */
    interface Legend {
        List<SideRow> rows();
    }

    /**
     * Passes no pending rows, so seats show animated dots until the reveal.
     */
    static void sidePanel(Stage s, int x, int w, SeatRow seatRow, Legend legend) {
        sidePanel(s, x, w, seatRow, null, legend);
    }

    /** Seat rows once the round runs ({@code pending} before the reveal, dots without it), else the legend. */
    static void sidePanel(Stage s, int x, int w, SeatRow seatRow, @Nullable SeatRow pending, Legend legend) {
        // Panels under 34 px wide draw nothing.
        if (w < 34) return;
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        // Seat rows appear once seats exist and joining is over; otherwise the legend shows.
        if (n != 0 && !s.joining()) {
            // Row height is at most 15 px and shrinks to fit all seats in the stage height.
            int rh = Math.min(15, (s.h() - 2) / n);
            // Rows are centred vertically as a block.
            int y = s.y() + (s.h() - rh * n) / 2;
            for (int i = 0; i < n; i++) {
                CasinoSeat seat = s.seats().get(i);
                int color = seatColor(i);
                int rowFill = UiDraw.withAlpha(color, 0x22);
                CasinoGfx.layer(g, "side|" + w + "|" + rh + "|" + Integer.toHexString(color), x, y + 1, w, rh - 2, c -> {
                    c.roundRect(0, 0, w, rh - 2, rowFill);
                    c.fill(0, 1, 2, rh - 3, color);
                });
                int head = Math.min(8, rh - 4);
                SkinHeads.draw(g, seat.player(), x + 4, y + (rh - head) / 2, head);
                int chipX = x + 6 + head;
                // With no pending row provider, the unrevealed state is one to three dots cycling
                // every 250 ms.
                if (!s.revealed() && pending == null) {
                    String dots = ".".repeat(1 + (int) (s.now() / 250L % 3L));
                    UiDraw.scaled(g, s.font(), Component.literal(dots), chipX + 2, y + (rh - 6) / 2f, 0.75f, 0xFFA5B4C8, false);
                } else {
                    // pending is non-null here unless the round is revealed, because the null case
                    // was handled above.
                    SideRow row = s.revealed() ? seatRow.row(i) : pending.row(i);
                    // Label room runs from the chip start to 10 px before the panel edge, keeping
                    // space for the result mark.
                    int room = Math.max(10, x + w - 10 - chipX - 6);
                    Component label = UiDraw.ellipsize(s.font(), row.label(), Math.round(room / 0.75f));
                    int cw = Math.round(s.font().width(label) * 0.75f) + 6;
                    CasinoGfx.chip(g, chipX, y + 2, cw, rh - 4, row.color(), 0);
                    UiDraw.scaled(g, s.font(), label, chipX + 3, y + (rh - 6) / 2f, 0.75f, 0xFFFFFFFF, false);
                    if (s.revealed()) {
                        // Check for a profit, a dot for a payout without profit, a cross for a
                        // loss.
                        Component res = Component.literal(seat.profit() ? "\u2714" : seat.won() ? "\u2022" : "\u2716")
                                .withStyle(ChatFormatting.BOLD);
                        UiDraw.scaled(g, s.font(), res, x + w - 8, y + (rh - 6) / 2f, 0.75f,
                                seat.profit() ? 0xFF4ADE80 : seat.won() ? 0xFFA5B4C8 : 0xFFF87171, false);
                    }
                }
                y += rh;
            }
            return;
        }
        List<SideRow> rows = legend.rows();
        // Legend rows are at most 12 px tall; Math.max(1, …) keeps an empty legend from dividing
        // by zero.
        int rh = Math.min(12, (s.h() - 4) / Math.max(1, rows.size()));
        int y = s.y() + (s.h() - rh * rows.size()) / 2;
        for (SideRow row : rows) {
            CasinoGfx.chip(g, x, y + 1, 8, rh - 3, row.color(), 0);
            UiDraw.scaled(g, s.font(), row.label(), x + 11, y + (rh - 6) / 2f, 0.72f, 0xFFA5B4C8, false);
            y += rh;
        }
    }

    /** Dark top and bottom and a light upper sheen over a reel window. */
    static void reelShade(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Cached per window size: dark gradients at the top and bottom thirds and a light sheen on
        // the upper half.
        CasinoGfx.layer(g, "reel|" + w + "|" + h, x, y, w, h, c -> {
            c.fillGradient(0, 0, w, h / 3, 0x90000000, 0);
            c.fillGradient(0, h - h / 3, w, h, 0, 0x90000000);
            c.fillGradient(0, 1, w, h / 2, 0x2AFFFFFF, 0x00FFFFFF);
        });
    }

    /* =====================================================================
     *  CRASH: multiplier line climbing to a bust
     * ===================================================================== */

    private static void crash(Stage s) {
        // One seat or none gets the big chart; several seats get one lane each.
        if (s.n() <= 1) {
            crashChart(s);
        } else {
            crashLanes(s);
        }
    }

    /**
     * Upper bound on the number of straight segments used to draw the curve.
     */
    private static final int CRASH_SEGMENTS = 24;

    /**
     * Draws one multiplier curve growing as point^t toward the seat's crash point, with a
     * scrolling grid, mark lines, the cash-out line, a rocket or explosion at the tip and a large
     * counter. On real tables the cash-out line is the reached point and shows only after the
     * reveal.
     */
    private static void crashChart(Stage s) {
        GuiGraphicsExtractor g = s.g();
        CasinoSeat seat = s.n() == 1 ? s.seats().getFirst() : null;
        // A seat's visual decides the mode when one exists; otherwise the game setting does.
        boolean real = seat != null ? CasinoGame.isCrashReal(seat.visual()) : s.game().crashReal();
        // landing means a real table where the seat won, so the curve is drawn ending at the
        // cash-out point instead of exploding.
        boolean landing = real && seat != null && seat.won();

        /* the point actually reached, and the cash-out line that goes with it */
        double fixedTarget = crashTarget(s.game());
        // The crash point is stored in hundredths: 250 means ×2.5. Without a seat the curve aims
        // at 2.0 on a real table or at the fixed target otherwise.
        double point = seat != null ? seat.visual()[0] / 100.0 : (real ? 2.0 : fixedTarget);
        // A real table that crashed has no cash-out line (0); a fixed-target table always has the
        // configured target.
        double targetMult = real
                ? (landing ? point : 0.0)
                : fixedTarget;
        /* without a seat the curve idles around the middle instead of resting at the baseline */
        float tt = seat != null ? s.seatT(0) : 0.55f + 0.05f * (float) Math.sin(s.now() / 700.0);
        // The value grows exponentially and reaches the point exactly at tt 1: point 4 at tt 0.5
        // gives 2.
        double value = Math.pow(point, tt);
        /* never let the curve leave the picture */
        double top = Math.max(targetMult * 1.18, value * 1.22);
        // Real tables keep at least ×1.6 of headroom so short runs are not drawn against the
        // ceiling.
        if (real) top = Math.max(top, 1.6);

        int left = s.x() + 4, right = s.x() + s.w() - 6;
        int bottom = s.y() + s.h() - 4;
        int height = s.h() - 14;
        int chartTop = s.y() + 2;

        /* sparse scrolling grid */
        int gridOffsetX = (int) ((s.now() / 45L) % 18);
        // The tile offset scrolls one pixel every 45 ms, repeating every 18 px.
        CasinoGfx.layerTiled(g, "cgrid", left, chartTop, right - left, bottom - chartTop, 18, 1,
                (18 - gridOffsetX) % 18, c -> c.fill(0, 0, 1, 1, 0x0E38BDF8));
        /* a moving radar beam */
        int radarX = left + (int) ((s.now() / 16L) % Math.max(1, right - left));
        // A one-pixel beam sweeps across the chart one pixel every 16 ms and wraps at the right
        // edge.
        g.fillGradient(radarX, chartTop, radarX + 1, bottom, 0x0038BDF8, 0x3038BDF8);
        // Marks are in ascending order, so the first one at or above the axis top ends the loop.
        for (double mark : new double[]{1.2, 1.5, 2, 3, 5, 10, 20, 50}) {
            if (mark >= top) break;
            int y = crashY(mark, top, bottom, height);
            // Marks too close to the chart top or bottom are skipped so their labels do not crowd
            // the edges.
            if (y < chartTop + 6 || y > bottom - 4) continue;
            CasinoGfx.layerTiled(g, "cdash", left, y, right - left, 1, 10, 1, 0.0f,
                    c -> c.fill(0, 0, 4, 1, 0x18FFFFFF));
            UiDraw.scaled(g, s.font(), Component.literal(CasinoManager.formatMultiplier(markBp(mark))),
                    left + 2, y - 6, 0.55f, 0x60FFFFFF, false);
        }
        /* the line where cashing out pays; on a real table only shown after the reveal */
        int targetY = crashY(targetMult, top, bottom, height);
        // Drawn only for a positive target that lies inside the chart, and on real tables only
        // once the result is revealed.
        if (targetMult > 0 && (!real || s.revealed()) && targetY >= chartTop && targetY <= bottom) {
            CasinoGfx.layerTiled(g, "ctarget", left, targetY, right - left, 1, 8, 1, 0.0f,
                    c -> c.fill(0, 0, 5, 1, 0xD010B981));
            Component winLabel = Component.literal("\u2714 " + CasinoManager.formatMultiplier(markBp(targetMult)) + " ")
                    .append(real ? Component.empty() : Component.translatable("bidding.casino.crash.target"))
                    .withStyle(ChatFormatting.BOLD);
            float lw = s.font().width(winLabel) * 0.65f;
            UiDraw.scaled(g, s.font(), winLabel, right - lw - 2, targetY - 7, 0.65f, 0xFF4ADE80, false);
        }

        /* won runs go green, busts red, a running line orange */
        boolean won = seat != null ? seat.won() : point >= targetMult;
        // A crash shows only after the reveal and only when the seat did not land.
        boolean crashed = s.revealed() && !landing;
        // Red for a lost crash, green once a winning run has reached its target, orange while
        // still climbing.
        int color = (crashed && !won) ? 0xFFF87171 : (won && value >= targetMult) ? 0xFF4ADE80 : 0xFFFB923C;
        // The segment count grows with progress, from 4 up to 24: tt 0.5 gives 12.
        int segments = Math.max(4, Math.round(CRASH_SEGMENTS * Math.max(0.25f, tt)));
        int[] xs = new int[segments + 1];
        float[] ys = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            // tau is the share of the time axis covered: x is linear in tau, and y follows
            // point^tau on the same scale as crashY.
            float tau = tt * i / segments;
            xs[i] = left + Math.round((float) (right - left) * tau);
            ys[i] = bottom - (float) ((Math.pow(point, tau) - 1) / (top - 1) * height);
        }
        int areaTop = UiDraw.withAlpha(color, 0x60);
        int areaBottom = UiDraw.withAlpha(color, 0x08);
        /* Area under the curve, clipped to the chart: one sheared gradient quad per segment, so the
         * top edge follows the curve smoothly. */
        g.enableScissor(left, chartTop, right + 1, bottom);
        // Each segment's area is a gradient rectangle sheared so its top edge runs from one curve
        // point to the next; the scissor cuts it at the chart bottom.
        for (int i = 0; i < segments; i++) {
            int dx = xs[i + 1] - xs[i];
            if (dx <= 0) continue;
            float slope = (ys[i + 1] - ys[i]) / dx;
            // Depth reaches from the higher end of the segment to the bottom plus 2 px, so no gap
            // shows above the baseline.
            int depth = Math.round(bottom - Math.min(ys[i], ys[i + 1])) + 2;
            g.pose().pushMatrix();
            g.pose().translate(xs[i], ys[i]);
            // JOML's column-major constructor here gives y' = y + slope·x, a vertical shear that
            // keeps x and tilts the top edge to the segment slope.
            g.pose().mul(new Matrix3x2f(1, slope, 0, 1, 0, 0));
            g.fillGradient(0, 0, dx, depth, areaTop, areaBottom);
            g.pose().popMatrix();
        }
        g.disableScissor();
        /* the curve itself: a three-pixel line per segment */
        for (int i = 0; i < segments; i++) {
            float dx = xs[i + 1] - xs[i], dy = ys[i + 1] - ys[i];
            // The 1x3 line image is stretched to the segment length and rotated along it: a solid
            // centre row with faded rows above and below.
            int len = Math.round((float) Math.sqrt(dx * dx + dy * dy)) + 1;
            if (len <= 1) continue;
            g.pose().pushMatrix();
            g.pose().translate(xs[i], ys[i]);
            g.pose().rotate((float) Math.atan2(dy, dx));
            CasinoGfx.layerScaled(g, "cline|" + Integer.toHexString(color), 0, -1, 1, 3, len, 3, c -> {
                c.fill(0, 0, 1, 1, UiDraw.withAlpha(color, 0x60));
                c.fill(0, 1, 1, 2, color);
                c.fill(0, 2, 1, 3, UiDraw.withAlpha(color, 0x60));
            });
            g.pose().popMatrix();
        }

        int tipX = xs[segments], tipY = Math.round(ys[segments]);
        int prevX = xs[Math.max(0, segments - 1)], prevY = Math.round(ys[Math.max(0, segments - 1)]);

        /* a flag where the curve passed the cash-out line */
        if (targetMult > 0 && point >= targetMult && value >= targetMult) {
            // Where point^tau equals the target: tau = ln(target)/ln(point). Point 4 and target 2
            // give tau 0.5, halfway along the time axis.
            double tau = Math.log(targetMult) / Math.log(point);
            int fx = left + (int) Math.round((right - left) * tau);
            int fy = crashY(targetMult, top, bottom, height);
            int seatCol = seat != null ? seatColor(0) : 0xFF4ADE80;
            CasinoGfx.disc(g, fx, fy, 3, seatCol);
            g.fill(fx, fy - 10, fx + 1, fy - 2, 0xFFFFFFFF);
            g.fill(fx + 1, fy - 10, fx + 6, fy - 7, seatCol);
        }

        if (crashed) {
            // The explosion is timed from the reveal and seeded by the round, so every frame shows
            // the same burst at its current age.
            explosion(g, tipX, tipY, s.revealAge(), s.seed());
        } else {
            /* the rocket points along the last segment of the curve */
            float angle = (float) Math.atan2(tipY - prevY, Math.max(1, tipX - prevX));
            // The glow scales with stage height, at least 6 px.
            CasinoGfx.glowDisc(g, tipX, tipY, Math.max(6, s.h() / 7), UiDraw.withAlpha(color, 0x70));
            if (!s.revealed()) {
                /* exhaust only while still flying */
                plasmaFlame(g, tipX, tipY, angle, s.now());
            }
            // The sprite is turned by the curve angle plus a quarter of π, and sized to a quarter
            // of the stage height within 12–20 px.
            drawItemRotated(g, ROCKET, tipX, tipY, Math.max(12, Math.min(20, s.h() / 4)), angle + (float) (Math.PI / 4));
        }

        /* multiplier counter, big: it IS the game */
        Component big = Component.literal(crashText(value, 2)).withStyle(ChatFormatting.BOLD);
        // Counter scale follows stage height, held to 1.15–2.2.
        float scale = Math.max(1.15f, Math.min(2.2f, s.h() / 36f));
        int bw = Math.round(s.font().width(big) * scale) + 14;
        int bh = Math.round(9 * scale) + 4;
        /* hidden while a round is joining */
        if (!s.joining() || s.round() == null) {
            // A null round reports joining too, so an idle chart still shows its counter; only a
            // real round in JOINING hides it.
            CasinoGfx.chip(g, s.x() + 3, s.y() + 3, bw, bh, 0xD8080E1A, UiDraw.withAlpha(color, 0xA0));
            UiDraw.scaled(g, s.font(), big, s.x() + 8, s.y() + 5, scale, color, false);
        }

        /* result note under the counter */
        if (s.revealed() && seat != null) {
            // A real table reports the point it reached; a fixed table reports its target.
            String multFormatted = crashText(real ? point : targetMult, 2);
            Component note = won
                    ? Component.translatable(real ? "bidding.casino.hint.crash_real" : "bidding.casino.hint.crash_safe", multFormatted)
                    : Component.translatable("bidding.casino.hint.crash");
            int ny = s.y() + 6 + bh;
            int nw = Math.round(s.font().width(note) * 0.7f) + 8;
            CasinoGfx.chip(g, s.x() + 3, ny - 1, nw, 9, 0xC0000000,
                    UiDraw.withAlpha(won ? 0xFF4ADE80 : 0xFFF87171, 0x88));
            UiDraw.scaled(g, s.font(), note, s.x() + 6, ny + 0.5f, 0.7f,
                    won ? 0xFF4ADE80 : 0xFFF87171, false);
        }
    }

    /* Crash with several seats: one lane per seat on a shared logarithmic scale */

    private static void crashLanes(Stage s) {
        // Draws one lane per seat on a shared log scale, with rockets moving from left to right
        // and each lane stopping at its own point.
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        /* one scale for every lane: the highest point decides the room */
        double maxPoint = 1;
        // The highest seat point sets the scale; maxPoint starts at 1 so the logarithm below never
        // sees a value under 1.
        for (CasinoSeat seat : s.seats()) maxPoint = Math.max(maxPoint, seat.visual()[0] / 100.0);
        // The first seat's visual decides the mode for every lane.
        boolean real = s.n() > 0 ? CasinoGame.isCrashReal(s.seats().getFirst().visual()) : s.game().crashReal();
        // Real tables scale to 10% past the best point, at least ×1.4; fixed tables use a ×5 axis.
        double axisTop = real ? Math.max(1.4, maxPoint * 1.10) : 5;

        // Lane height divides the stage by seat count; this path runs only with two or more seats.
        int lh = (s.h() - 2) / n;
        int left = s.x() + 13;
        // 34 px are reserved on the right for the value label.
        int right = s.x() + s.w() - 34;

        // Lanes stand still while joining and are full after the reveal.
        float t = s.joining() ? 0f : s.revealed() ? 1f : s.t();
        // One shared growth value lets every lane climb at the same rate while each stops at its
        // own point.
        double grow = Math.pow(maxPoint, t);
        for (int i = 0; i < n; i++) {
            CasinoSeat seat = s.seats().get(i);
            double point = seat.visual()[0] / 100.0;
            /* the cash-out mark: the seat's own point on a real table, the fixed target otherwise */
            boolean landing = real && seat.won();
            // A real table marks only a landed seat's own point; a fixed table marks the
            // configured target in every lane.
            double target = real ? (landing ? point : 0) : crashTarget(s.game());
            // On a real table any lane that did not land explodes; on a fixed table a lane
            // explodes when its point falls short of the target.
            boolean boom = real ? !landing : point < target;
            // x on the log scale is ln(target)/ln(axisTop), capped at 1; -1 marks a lane with no
            // target.
            int xTarget = target > 0
                    ? left + (int) Math.round((right - left) * Math.min(1, Math.log(target) / Math.log(axisTop))) : -1;
            // Lane rows start 1 px below the stage top and stack lh apart.
            int ly = s.y() + 1 + i * lh;
            int mid = ly + lh / 2;
            int color = seatColor(i);
            CasinoGfx.chip(g, s.x() + 1, ly, s.w() - 2, lh - 1, UiDraw.withAlpha(color, 0x1C), 0);
            int head = Math.min(8, lh - 2);
            SkinHeads.draw(g, seat.player(), s.x() + 3, mid - head / 2, head);
            g.fill(left, mid, right, mid + 1, 0x30FFFFFF);

            /* each lane stops at its own point */
            double value = Math.min(point, grow);
            /* on a real table the mark only appears once the lane is done */
            boolean done = s.revealed() || (!s.joining() && grow >= point);
            // The mark turns green once the lane's climbing value has reached it.
            boolean passed = target > 0 && value >= target;
            // Fixed tables show the mark from the start; real tables only once the lane is done.
            if (xTarget >= 0 && (!real || done)) {
                g.fill(xTarget, ly + 2, xTarget + 1, ly + lh - 2, passed ? 0xFF4ADE80 : 0x80FFFFFF);
                g.fill(xTarget + 1, ly + 2, xTarget + 5, ly + 5, passed ? 0xFF4ADE80 : 0x80FFFFFF);
                // The text label by the mark needs a lane at least 16 px tall.
                if (lh >= 16)
                    UiDraw.scaled(g, s.font(),
                            Component.literal(crashText(target, 1)), xTarget + 7, ly + 2, 0.6f,
                            passed ? 0xFF4ADE80 : 0xFFA5B4C8, false);
            }

            // With axisTop 5, a value of 2.236 gives ln 2.236 / ln 5 = 0.5, so the rocket is
            // halfway along the lane.
            int rx = left + (int) Math.round((right - left) * Math.min(1, Math.log(value) / Math.log(axisTop)));
            /* trail and rocket */
            g.fill(left, mid, rx, mid + 1, UiDraw.withAlpha(color, 0xD0));
            // After the reveal the burst starts 300 ms into its animation; before it, lanes that
            // are done show a fixed 200 ms frame.
            if (done && boom) explosion(g, rx, mid, s.revealed() ? s.revealAge() + 300 : 200, seat.id());
            else {
                if (!done && !s.joining()) {
                    // Each lane offsets the clock by 37 ms per index so their flames flicker out
                    // of step.
                    plasmaFlame(g, rx, mid, 0f, s.now() + i * 37);
                }
                // Lane rockets all fly flat with the fixed quarter-π sprite turn.
                drawItemRotated(g, ROCKET, rx, mid, Math.max(8, Math.min(16, lh - 4)), (float) (Math.PI / 4));
            }

            Component label = Component.literal(crashText(value, 2)).withStyle(ChatFormatting.BOLD);
            // Done lanes are red or green by result; running lanes turn green after passing the
            // mark and are white before.
            int col = done ? (boom ? 0xFFF87171 : 0xFF4ADE80)
                    : passed ? 0xFF4ADE80
                    : 0xFFF8FAFC;
            UiDraw.scaled(g, s.font(), label, right + 4, mid - 3, 0.75f, col, false);
        }
    }

    /**
     * A linear mapping: ×1 sits at bottom and the axis top height pixels above it. With top 3 and
     * height 86, ×2 is 43 px above bottom; the 0.01 floor keeps a top at or below ×1 from dividing
     * by zero.
     */
    private static int crashY(double mult, double top, int bottom, int height) {
        return bottom - (int) Math.round(((mult - 1) / Math.max(0.01, top - 1)) * height);
    }

    /**
     * Converts a multiplier to the integer scale formatMultiplier takes: ×1.5 becomes 15000.
     */
    private static int markBp(double mult) {
        return (int) Math.round(mult * 10000.0);
    }

    static String crashText(double value, int decimals) {
        // Locale.ROOT always formats with a dot, which the next line can then swap: 2.5 with 2
        // decimals gives "×2.50", or "×2,50" for German.
        String text = String.format(Locale.ROOT, "×%." + decimals + "f", value);
        /* German UI uses a decimal comma */
        return ModLang.isGermanUi() ? text.replace('.', ',') : text;
    }

    /**
     * The configured target is an integer on the 10000-per-×1 scale: 20000 gives ×2.0; anything
     * below 10500, 0 included, gives ×1.05.
     */
    private static double crashTarget(CasinoGame game) {
        return Math.max(1.05, game.crashTarget() / 10000.0);
    }

    /* Rocket exhaust and explosion particles, drawn as single-pixel fills. */

    private static void plasmaFlame(GuiGraphicsExtractor g, int x, int y, float angle, long now) {
        // The opposite of the nose angle, so the flame trails behind the rocket.
        double back = angle + Math.PI;   // the flame points away from the nose
        /* flame tongue behind the tip, white at the root, then blue, yellow, orange */
        for (int k = 0; k < 8; k++) {
            // Each of the 8 flame points sits 1.8 px further back than the last, with 0–3 px of
            // flicker that cycles every 30 ms.
            double dist = 3.5 + k * 1.8 + (now / 30L + k * 3) % 4L;
            // Sideways spread grows with distance, up to ±0.4·k px, and changes every 40 ms
            // through the hash.
            int spread = (int) Math.round(((Math.floorMod(hash(now / 40L + k * 31L), 1000) / 1000.0 - 0.5) * (k * 0.8)));
            // Rotates the (distance, spread) offset into the backward direction: spread acts
            // perpendicular to the flame axis.
            int fx = x + (int) Math.round(Math.cos(back) * dist - Math.sin(back) * spread);
            int fy = y + (int) Math.round(Math.sin(back) * dist + Math.cos(back) * spread);
            // Colours by distance: white at the two nearest points, then blue, yellow and orange
            // toward the tail.
            int flameColor = k < 2 ? 0xFFFFFFFF : k < 4 ? 0xFF38BDF8 : k < 6 ? 0xFFFFF176 : 0xFFFB923C;
            g.fill(fx, fy, fx + 1, fy + 1, flameColor);
        }
        /* sparks further back */
        for (int p = 0; p < 3; p++) {
            // Three sparks trail 12–39 px back, each jittered up to 2 px in x and y on its own
            // cycle.
            double pDist = 12 + p * 6 + (now / 20L + p * 5) % 10L;
            int px = x + (int) Math.round(Math.cos(back) * pDist + ((now / 35L + p) % 5L - 2));
            int py = y + (int) Math.round(Math.sin(back) * pDist + ((now / 30L + p * 2) % 5L - 2));
            g.fill(px, py, px + 1, py + 1, 0xFFFFFBEB);
        }
    }

    /** Burst on impact; {@code age} in ms since the impact. */
    static void explosion(GuiGraphicsExtractor g, int x, int y, long age, long seed) {
        // k runs from 0 to 1 over the first 500 ms; negative ages count as 0 and later ages stay
        // at the end state.
        float k = Math.min(1f, Math.max(0, age) / 500f);
        // The spark ring grows from 2 to 12 px while alpha falls from 208 to about 62.
        int ring = 2 + Math.round(k * 10);
        int alpha = Math.round(208 * (1f - k * 0.7f));
        /* sparks placed by seed: a deterministic burst per seat */
        for (int i = 0; i < 14; i++) {
            // Fourteen sparks are spread evenly; the seed rotates the whole ring by one of seven
            // small steps.
            double a = i * TAU / 14 + (Math.floorMod(seed, 7) * 0.2);
            // Each spark sits at 0.7–1.1 times the ring radius, chosen per spark from the seed.
            double dist = ring * (0.7 + Math.floorMod(hash(seed + i), 5) / 10.0);
            int px = x + (int) Math.round(Math.cos(a) * dist);
            int py = y + (int) Math.round(Math.sin(a) * dist);
            g.fill(px, py, px + 2, py + 2, UiDraw.withAlpha(i % 3 == 0 ? 0xFFFFF176 : i % 3 == 1 ? 0xFFFB923C : 0xFFEF4444, alpha));
        }
        // The two core discs shrink as the burst ages.
        CasinoGfx.disc(g, x, y, Math.max(2, 4 - Math.round(k * 2)), UiDraw.withAlpha(0xFFEF4444, 0xE5));
        CasinoGfx.disc(g, x, y, Math.max(1, 2 - Math.round(k)), 0xFFFFF176);
    }

    /* =====================================================================
     *  TREASURE: 5x5 tile grid, three tiles revealed
     * ===================================================================== */

    private static final int GRID_BG = 0xF0140B04;

    /**
     * Draws one 5x5 stone grid per seat. The three picked tiles are dug and flipped over at fixed
     * points of seat progress, showing a gem or TNT, and the unpicked mines are marked after the
     * reveal.
     */
    private static void treasure(Stage s) {
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        // An empty table still draws one grid.
        int count = Math.max(1, n);
        int gridGap = 8;
        // A single grid leaves 70 px of width for the pillars, with cells of 10–25 px; several
        // grids share the width minus the gaps, with cells of 5–22 px.
        int cell = count == 1
                ? Math.max(10, Math.min(25, Math.min((s.h() - 6) / 5, (s.w() - 70) / 5)))
                : Math.max(5, Math.min(22, Math.min((s.h() - 4) / 5, ((s.w() - gridGap * (count - 1)) / count - 4) / 5)));
        int gridW = cell * 5;
        int total = count * gridW + (count - 1) * gridGap;
        int startX = s.x() + (s.w() - total) / 2;
        // The grid is square, so its width also centres it vertically.
        int top = s.y() + (s.h() - gridW) / 2;

        /* when each of the three picks is dug, as round progress */
        float[] pickAt = {0.12f, 0.42f, 0.72f};
        // Each dig takes 12% of seat progress, so picks overlap nothing: 0.12–0.24, 0.42–0.54 and
        // 0.72–0.84.
        float digTime = 0.12f;

        /* decorative pillars beside a single grid, only when there is room */
        if (count == 1 && s.w() >= gridW + 68) {
            // Pillars stand 26 px left and 8 px right of the grid.
            int leftPillarX = startX - 26;
            int rightPillarX = startX + gridW + 8;
            int pillarW = 20, pillarH = gridW;
            CasinoGfx.chip(g, leftPillarX, top, pillarW, pillarH, 0xFF2D1807, 0xFF78350F);
            /* flickering torch */
            int torchY = top + 6;
            // Torch flames are pixels that drift up and sideways on 40 ms and 30 ms cycles.
            int torchX = leftPillarX + pillarW / 2;
            g.fill(torchX - 1, torchY, torchX + 2, torchY + 8, 0xFF451A03);
            for (int f = 0; f < 4; f++) {
                int fy = torchY - 1 - (int) ((s.now() / 40L + f * 2) % 5);
                int fx = torchX + ((int) ((s.now() / 30L + f) % 3) - 1);
                g.fill(fx, fy, fx + 1, fy + 1, f < 2 ? 0xFFFFF176 : 0xFFEA580C);
            }
            UiDraw.scaledCentered(g, s.font(), Component.literal("AZTEC").withStyle(ChatFormatting.BOLD),
                    leftPillarX + pillarW / 2f, top + pillarH - 8, 0.55f, 0xFFD97706);
            CasinoGfx.chip(g, rightPillarX, top, pillarW, pillarH, 0xFF2D1807, 0xFF78350F);
            drawItem(g, GEM, rightPillarX + 3, top + 4, 14);
            drawItem(g, TNT, rightPillarX + 3, top + pillarH - 18, 14);
        }

        for (int i = 0; i < count; i++) {
            CasinoSeat seat = i < n ? s.seats().get(i) : null;
            int gx = startX + i * (gridW + gridGap);
            int[] v = seat != null ? seat.visual() : null;
            // A grid glows only after the reveal and only for a winning seat.
            boolean won = seat != null && s.revealed() && seat.won();
            int frameColor = seat != null ? seatColor(i) : 0x60FFFFFF;

            if (won) {
                CasinoGfx.chip(g, gx - 3, top - 3, gridW + 6, gridW + 6, 0,
                        UiDraw.withAlpha(0xFFFFD54A, q(Math.round(128 + 127 * UiDraw.pulse(700)))));
            }
            int outline = UiDraw.withAlpha(frameColor, 0xB5);
            int gridSize = gridW + 4;
            // Background, outline and all 25 stone tiles are baked into one cached image per cell
            // size and outline colour.
            CasinoGfx.layer(g, "tgrid|" + cell + "|" + Integer.toHexString(outline), gx - 2, top - 2, gridSize, gridSize, cv -> {
                cv.roundRect(0, 0, gridSize, gridSize, GRID_BG);
                cv.roundOutline(0, 0, gridSize, gridSize, outline);
                for (int tile = 0; tile < 25; tile++) {
                    stoneTile(cv, 2 + tile % 5 * cell, 2 + tile / 5 * cell, cell, cell);
                }
            });

            float tt = seat != null ? s.seatT(i) : 0;
            // Tiles are walked row by row: index c is at column c % 5 and row c / 5.
            for (int c = 0; c < 25; c++) {
                int cx = gx + c % 5 * cell, cy = top + c / 5 * cell;
                int pick = -1;
                // visual[1..3] are the three picked tile indices in dig order; a tile not picked
                // stays -1.
                if (v != null) for (int p = 0; p < 3; p++) if (v[1 + p] == c) pick = p;
                // A pick shows once its dig window has passed, or straight away after the reveal.
                boolean shown = pick >= 0 && (s.revealed() || (!s.joining() && tt >= pickAt[pick] + digTime));
                // Inside its dig window a pick pulses dark and throws chips before it opens.
                boolean digging = pick >= 0 && !shown && !s.joining() && tt >= pickAt[pick];

                if (shown) {
                    // Clears the baked stone under the tile so the narrowing flip shows the grid
                    // background at its sides.
                    g.fill(cx, cy, cx + cell, cy + cell, GRID_BG);
                    // visual[0] counts the safe picks from the start: with 2, picks 0 and 1 are
                    // gems and pick 2 is TNT.
                    boolean safe = pick < v[0];
                    /* the opened tile flips over */
                    float flipK = s.revealed() ? 1f : Math.min(1f, (tt - pickAt[pick]) / digTime);
                    // The same width trick as the cards: the tile shrinks to zero at halfway, then
                    // opens as the result side.
                    float flipScale = Math.abs(flipK * 2 - 1);
                    // The flipping tile stays at least 2 px wide and centred in its cell.
                    int dw = Math.max(2, Math.round(cell * flipScale)), dx = cx + (cell - dw) / 2;
                    if (flipK < 0.5f) {
                        stoneTile(g, dx, cy, dw, cell, c * 7 + i);
                    } else {
                        CasinoGfx.chip(g, dx, cy, dw - 1, cell - 1, safe ? 0xFF14532D : 0xFF7F1D1D, 0);
                        g.fill(dx + 1, cy, dx + dw - 2, cy + 1, safe ? 0xFF4ADE80 : 0xFFF87171);
                        // Item sprites need a tile at least 8 px wide; narrower tiles get a small
                        // coloured dot instead.
                        if (dw >= 8) {
                            drawItem(g, safe ? GEM : TNT, dx + (dw - cell + 2) / 2f + 0.5f, cy + 0.5f, cell - 2);
                        } else {
                            g.fill(dx + dw / 2 - 1, cy + cell / 2 - 1, dx + dw / 2 + 1, cy + cell / 2 + 1,
                                    safe ? 0xFFA7F3D0 : 0xFFFECACA);
                        }
                        if (!safe) {
                            // After the reveal the blast age starts 400 ms in; before it, it is
                            // the progress past the dig window times the round duration in ms.
                            long boomAge = s.revealed() ? s.revealAge() + 400
                                    : (long) ((tt - pickAt[pick] - digTime) * Math.max(1, s.round().durationMs()));
                            // A blast is drawn only during its first 600 ms, seeded per seat and
                            // tile so each TNT bursts differently.
                            if (boomAge < 600) explosion(g, cx + cell / 2, cy + cell / 2, boomAge, seat.id() + c);
                        }
                    }
                } else {
                    /* the tile being dug darkens in a pulse */
                    if (digging) {
                        // The dig pulse darkens the tile up to alpha 112 on a fast 160 ms cycle.
                        int pulse = Math.round(112 * UiDraw.pulse(160));
                        g.fill(cx, cy, cx + cell - 1, cy + cell - 1, UiDraw.withAlpha(0, pulse));
                    }
                    if (digging) {
                        /* chips flying off the tile */
                        for (int dp = 0; dp < 3; dp++) {
                            // Three chips spread across the tile's width and hop up to 3 px above
                            // its top edge.
                            int dpx = cx + 2 + dp * (cell / 3);
                            int dpy = cy - 1 - (int) ((s.now() / 35L + dp * 2) % 4);
                            g.fill(dpx, dpy, dpx + 1, dpy + 1, 0x90D4AF37);
                        }
                    }
                    /* after the reveal the unpicked mines are marked */
                    boolean mine = false;
                    // visual[4..8] hold the mine tiles; after the reveal, the ones not dug get a
                    // small red mark.
                    if (v != null && s.revealed()) for (int k = 4; k < 9; k++) mine |= v[k] == c;
                    if (mine) g.fill(cx + cell / 2 - 1, cy + cell / 2 - 1, cx + cell / 2 + 1, cy + cell / 2 + 1, 0xD0DC2626);
                    /* idle sparkles on an empty grid */
                    if (seat == null && (c + (int) (s.now() / 500L)) % 8 == 0) {
                        g.fill(cx + cell / 2, cy + cell / 2, cx + cell / 2 + 1, cy + cell / 2 + 1, 0x88FCD34D);
                    }
                }
            }

        }
    }

    /** Stone tile with a highlight, shaded edges and a gold mark in the middle. */
    private static void stoneTile(CasinoCanvas c, int x, int y, int w, int h) {
        // Leaves the last column and row of the cell unpainted, which draws the gap line between
        // baked tiles.
        c.fill(x, y, x + w - 1, y + h - 1, 0xFFB45309);               // body
        c.fill(x, y, x + w - 1, y + 1, 0xFFFDE68A);                   // top highlight
        c.fill(x, y + h - 2, x + w - 1, y + h - 1, 0xFF78350F);       // bottom shadow
        c.fill(x + w - 2, y, x + w - 1, y + h - 1, 0xFF78350F);       // right shadow
        // The gold mark is drawn only on tiles at least 8 px in each direction.
        if (w >= 8 && h >= 8) {
            int cx = x + w / 2, cy = y + h / 2;
            c.fill(cx - 1, cy - 2, cx + 2, cy - 1, 0xFFFBBF24);
            c.fill(cx - 2, cy - 1, cx + 3, cy + 2, 0xFFFBBF24);
            c.fill(cx - 1, cy + 2, cx + 2, cy + 3, 0xFFFBBF24);
            c.fill(cx, cy, cx + 1, cy + 1, 0xFF78350F);
        }
    }

    /**
     * Immediate-mode copy of the canvas tile, for a tile squeezed to a new width on every flip
     * frame.
     */
    private static void stoneTile(GuiGraphicsExtractor g, int x, int y, int w, int h, int seed) {
        g.fill(x, y, x + w - 1, y + h - 1, 0xFFB45309);               // body
        g.fill(x, y, x + w - 1, y + 1, 0xFFFDE68A);                   // top highlight
        g.fill(x, y + h - 2, x + w - 1, y + h - 1, 0xFF78350F);       // bottom shadow
        g.fill(x + w - 2, y, x + w - 1, y + h - 1, 0xFF78350F);       // right shadow
        if (w >= 8 && h >= 8) {
            int cx = x + w / 2, cy = y + h / 2;
            g.fill(cx - 1, cy - 2, cx + 2, cy - 1, 0xFFFBBF24);
            g.fill(cx - 2, cy - 1, cx + 3, cy + 2, 0xFFFBBF24);
            g.fill(cx - 1, cy + 2, cx + 2, cy + 3, 0xFFFBBF24);
            g.fill(cx, cy, cx + 1, cy + 1, 0xFF78350F);
        }
    }

    private static void stoneTile(GuiGraphicsExtractor g, int x, int y, int cell, int seed) {
        stoneTile(g, x, y, cell, cell, seed);
    }

    /* =====================================================================
     *  HORSES: four lanes, pixel horses galloping to the finish
     * ===================================================================== */

    private static final int[] HORSE_BODY = {0xFF8B4513, 0xFFD1D5DB, 0xFF27272A, 0xFFD97706};
    /**
     * Dark shade per horse lane, indexed like HORSE_BODY; the arrays hold four entries, one per
     * lane.
     */
    private static final int[] HORSE_DARK = {0xFF4A1A05, 0xFF6B7280, 0xFF09090B, 0xFF78350F};
    /**
     * Per-lane colour of the start badge and the saddle.
     */
    private static final int[] HORSE_NUMBER = {0xFFDC2626, 0xFF2563EB, 0xFF16A34A, 0xFFF59E0B};

    /* 16x11 gallop frames: B body, D dark, E eye, H helmet, J silks, S saddle */
    private static final String[][] HORSE_SPRITE = {{
            "...........DBB..",
            "......HH..DBBBE.",
            "......JJ.DBB.BB.",
            ".....JJJBBB.....",
            "DD..SSSBB.......",
            ".DBBBBBBB.......",
            "..BBBBBBB.......",
            "..B...B..B...B..",
            ".B.....B..B...B.",
            ".D.....D...D...D",
            "................",
    }, {
            "...........DBB..",
            "......HH..DBBBE.",
            "......JJ.DBB.BB.",
            ".....JJJBBB.....",
            "DD..SSSBB.......",
            ".DBBBBBBB.......",
            "..BBBBBBB.......",
            "...B.B...B.B....",
            "...B.B....B.B...",
            "...D.D.....D.D..",
            "................",
    }, {
            "...........DBB..",
            "......HH..DBBBE.",
            "......JJ.DBB.BB.",
            ".....JJJBBB.....",
            "DD..SSSBB.......",
            ".DBBBBBBB.......",
            "..BBBBBBB.......",
            "....B.B.B.B.....",
            "....B.B..B.B....",
            "....D.D...D.D...",
            "................",
    }, {
            "...........DBB..",
            "......HH..DBBBE.",
            "......JJ.DBB.BB.",
            ".....JJJBBB.....",
            "DD..SSSBB.......",
            ".DBBBBBBB.......",
            "..BBBBBBB.......",
            "..B.B....B.B....",
            ".B..B.....B.B...",
            ".D..D......D.D..",
            "................",
    }};

    /**
     * Draws the race track with one horse per lane, moving along its stored pace curve while
     * playing and placed at its final distance after the reveal, with ranks and a trophy at the
     * finish.
     */
    private static void horses(Stage s) {
        GuiGraphicsExtractor g = s.g();
        CasinoRound round = s.round();
        int lanes = CasinoGame.HORSES;
        // Lanes split the stage height evenly, at least 10 px each.
        int laneH = Math.max(10, (s.h() - 4) / lanes);
        // The left label area holds the start badge and the backer's head; short lanes get 16 px.
        int label = laneH >= 11 ? 26 : 16;
        int startX = s.x() + label;
        int finishX = s.x() + s.w() - 10;

        /* whole track: rails, quarter marks, lane dividers, checkered finish; rasterized once */
        int sw = s.w(), sh = s.h(), ox = s.x(), oy = s.y();
        int lx0 = startX - ox, lx1 = finishX - ox;
        // The whole static track is one cached image keyed by stage size, lane height and label
        // width, all the values it is built from.
        CasinoGfx.layer(g, "track|" + sw + "|" + sh + "|" + laneH + "|" + label, ox, oy, sw, sh, c -> {
            // Stripes of 7 px every 14 px across the stage.
            for (int xx = 0; xx < sw; xx += 14) c.fill(xx, 0, Math.min(sw, xx + 7), sh, 0x18FFFFFF);
            c.fill(lx0, 1, lx1, 2, 0xCCE2E8F0);
            c.fill(lx0, sh - 2, lx1, sh - 1, 0xCCE2E8F0);
            // Rail ticks every 16 px along the top and bottom rails.
            for (int rx = lx0; rx <= lx1; rx += 16) {
                c.fill(rx, 1, rx + 1, 4, 0xCCE2E8F0);
                c.fill(rx, sh - 4, rx + 1, sh - 1, 0xCCE2E8F0);
            }
            for (int quarter = 1; quarter <= 3; quarter++) {
                int quarterX = lx0 + (lx1 - lx0) * quarter / 4;
                for (int py = 3; py < sh - 3; py += 4) c.fill(quarterX, py, quarterX + 1, py + 2, 0x25FFFFFF);
            }
            for (int lane = 1; lane < lanes; lane++) {
                int laneY = 2 + lane * laneH;
                for (int xx = label; xx < lx1; xx += 6) c.fill(xx, laneY - 1, xx + 3, laneY, 0x40FFFFFF);
            }
            // The finish line is a checkerboard of 3 px cells in two 2 px columns.
            for (int yy = 1; yy < sh - 1; yy += 3) {
                boolean even = (yy / 3) % 2 == 0;
                c.fill(lx1, yy, lx1 + 2, Math.min(sh - 1, yy + 3), even ? 0xFFFFFFFF : 0xFF0F172A);
                c.fill(lx1 + 2, yy, lx1 + 4, Math.min(sh - 1, yy + 3), even ? 0xFF0F172A : 0xFFFFFFFF);
            }
            c.fill(lx0 - 1, 1, lx0, sh - 1, 0x60FFFFFF);
        });
        int distSpan = finishX - startX;
        for (int q = 1; q <= 3; q++) {
            int mx = startX + distSpan * q / 4;
            // Quarter labels appear only when lanes are at least 12 px tall.
            if (laneH >= 12) {
                String qLabel = q == 1 ? "1/4" : q == 2 ? "1/2" : "3/4";
                UiDraw.scaledCentered(g, s.font(), Component.literal(qLabel), mx + 0.5f, s.y() + 2, 0.5f, 0x50FFFFFF);
            }
        }

        // Race layout as read below: race[0] is the winning horse; horse h has final distance,
        // pace and phase at 1+3h, 2+3h and 3+3h, stored as thousandths, hundredths and hundredths.
        int[] race = round != null ? round.race() : null;
        boolean running = s.playing();
        /* rank = place by final distance */
        int[] rank = new int[lanes];
        if (race != null) {
            for (int h = 0; h < lanes; h++) {
                int better = 0;
                // Place is one plus the number of horses that went further, so tied horses share a
                // place.
                for (int o = 0; o < lanes; o++) if (race[1 + o * 3] > race[1 + h * 3]) better++;
                rank[h] = better + 1;
            }
        }
        for (int h = 0; h < lanes; h++) {
            int ly = s.y() + 2 + h * laneH;
            // -1 when no seat backs the horse; such lanes get grey silks and no tint or head.
            int seatIdx = round != null ? round.seatOfHorse(h) : -1;
            int silk = seatIdx >= 0 ? seatColor(seatIdx) : 0xFF9CA3AF;
            if (seatIdx >= 0) {
                /* the backer's color tints the lane */
                CasinoGfx.chip(g, s.x(), ly, s.w(), laneH - 1, UiDraw.withAlpha(silk, 0x2A), 0);
            }
            // The winning lane glows only after the reveal.
            boolean winner = s.revealed() && race != null && race[0] == h;
            if (winner) {
                CasinoGfx.chip(g, s.x(), ly, s.w(), laneH - 1, 0,
                        UiDraw.withAlpha(0xFFFFD54A, q(Math.round(149 + 106 * UiDraw.pulse(700)))));
            }
            /* start number on its own colored badge */
            int badge = Math.max(3, Math.min(5, laneH / 2 - 1));
            CasinoGfx.disc(g, s.x() + 2 + badge, ly + laneH / 2, badge, HORSE_NUMBER[h]);
            if (badge >= 4) {
                UiDraw.scaledCentered(g, s.font(), Component.literal(String.valueOf(h + 1)).withStyle(ChatFormatting.BOLD),
                        s.x() + 2.5f + badge, ly + laneH / 2f - 2.5f, 0.65f, 0xFFFFFFFF);
            }
            /* the backing player's head next to the number */
            if (laneH >= 10 && seatIdx >= 0) {
                int head = Math.min(8, laneH - 2);
                SkinHeads.draw(g, round.seats().get(seatIdx).player(), s.x() + 4 + badge * 2, ly + (laneH - head) / 2, head);
            }

            // Sprite pixel size fits the 11 sprite rows into the lane: laneH 23 gives u 2.
            int u = Math.max(1, (laneH - 1) / 11);
            int spriteW = 16 * u;
            float pos = 0;
            if (race != null) {
                // Before the reveal a horse runs dist·t^pace plus a wobble of up to 0.016 of the
                // track that fades as t reaches 1: dist 1.0 and pace 1.5 at t 0.5 give 0.354.
                float dist = race[1 + h * 3] / 1000f, pace = race[2 + h * 3] / 100f, phase = race[3 + h * 3] / 100f;
                /* each horse runs its own pace curve with a wobble that settles toward the finish */
                pos = s.revealed() ? dist : (float) (dist * Math.pow(s.t(), pace)
                        + Math.sin(s.t() * 24 + phase) * 0.016 * (1 - s.t()));
                // Position is held to 0..1 so the wobble cannot push a horse past the start or
                // finish.
                pos = Math.max(0f, Math.min(1f, pos));
            }
            // Horses travel the track minus the sprite width, so a horse at 1.0 ends with its nose
            // just before the finish line.
            int hx = startX + Math.round(pos * (finishX - startX - spriteW - 1));
            /* running: a body bob and dust; idle: a slow sway */
            float strideBob = running ? (float) Math.sin(s.now() / 60.0 + h * 1.7) * 1.5f : 0;
            // Each horse gets its own bob phase, so they do not move in step.
            float idleBob = !running ? (float) Math.sin(s.now() / 280.0 + h * 1.5) * 0.9f : 0;
            // The sprite's bottom sits on the lane bottom; its drawn height is 11u, or less when
            // cropped to the lane.
            int hy = Math.round(ly + laneH - 1 - Math.min(11 * u, laneH - 1) + strideBob + idleBob);
            if (running) {
                for (int k = 0; k < 5; k++) {
                    // Five dust specks trail up to 10 px behind the horse on a 25 ms cycle offset
                    // per lane.
                    int dx = hx - 1 - (int) ((s.now() / 25L + k * 4 + h * 3) % 10L);
                    int dy = ly + laneH - 2 - k % 3;
                    g.fill(dx, dy, dx + 1, dy + 1, k % 2 == 0 ? 0xB04ADE80 : 0xB078350F);
                }
            }
            // Gallop frames advance every 70 ms, offset by lane; an idle horse stands on frame 0.
            int frame = running ? (int) ((s.now() / 70L + h) % 4) : 0;
            drawGallopingHorse(g, hx, hy, u, frame, h, silk, laneH - 1);

            /* placing after the reveal */
            if (s.revealed() && race != null && laneH >= 8) {
                Component place = Component.literal(rank[h] + ".").withStyle(ChatFormatting.BOLD);
                UiDraw.scaled(g, s.font(), place, finishX - 12, ly + laneH / 2f - 2.5f, 0.65f,
                        rank[h] == 1 ? 0xFFFFD54A : 0xFFA5B4C8, false);
            }
        }

        /* trophy at the finish line of the winning lane */
        if (s.revealed() && race != null && laneH >= 7) {
            // The trophy is centred in the winning lane, 22 px before the finish.
            int ty = s.y() + 2 + race[0] * laneH + (laneH - 7) / 2;
            pixelArt(g, TROPHY, finishX - 22, ty, 1, 0xFFFFD54A);
        }
    }

    /** Trophy pixel art. */
    static final String[] TROPHY = {"#######", "#######", ".#####.", "..###..", "...#...", "..###..", ".#####."};

    /**
     * One gallop frame at pixel size {@code u}, with top rows cut off when the lane is too short.
     * Cached per frame, horse, silk color, size and crop.
     */
    private static void drawGallopingHorse(GuiGraphicsExtractor g, int x, int y, int u, int frame, int horse, int silk, int maxH) {
        // Rows are cut from the top when the lane is shorter than the sprite: maxH 9 at u 1 skips
        // 2 of the 11 rows.
        String[] sprite = HORSE_SPRITE[frame];
        int skip = Math.max(0, sprite.length - maxH / Math.max(1, u));
        int rows = sprite.length - skip;
        // Nothing is drawn when the crop removes every row.
        if (rows <= 0) return;
        int body = HORSE_BODY[horse], dark = HORSE_DARK[horse];
        // The helmet is the silk colour lightened by 35%.
        int helmet = UiDraw.lerpColor(silk, 0xFFFFFFFF, 0.35f);
        int saddle = HORSE_NUMBER[horse];
        int w = 16 * u, h = rows * u;
        // The key includes the crop, so a cropped and an uncropped frame never share an image.
        CasinoGfx.layer(g, "horse|" + frame + "|" + horse + "|" + Integer.toHexString(silk) + "|" + u + "|" + skip, x, y, w, h, c -> {
            for (int row = skip; row < sprite.length; row++) {
                String line = sprite[row];
                for (int col = 0; col < line.length(); col++) {
                    // Letters map to the horse's colours; dots and any other characters stay
                    // transparent.
                    int color = switch (line.charAt(col)) {
                        case 'B' -> body;
                        case 'D' -> dark;
                        case 'J' -> silk;
                        case 'H' -> helmet;
                        case 'S' -> saddle;
                        case 'E' -> 0xFFFFFFFF;
                        default -> 0;
                    };
                    if (color != 0) c.fill(col * u, (row - skip) * u, (col + 1) * u, (row - skip + 1) * u, color);
                }
            }
        });
    }

    /* =====================================================================
     *  COINFLIP: coins tossed, bounced and settled on their face
     * ===================================================================== */

    private static void coins(Stage s) {
        // Draws one coin per seat in fixed slots. Each flips along an arc, lands, bounces and
        // settles on the face in visual[0]; idle coins spin in place, and won coins get orbiting
        // sparkles and a label.
        GuiGraphicsExtractor g = s.g();
        int n = s.n();
        int count = Math.max(1, n);
        // A single coin takes up to 35% of the height or 25% of the width, at least 18 px radius;
        // several coins share the width in 8–28 px radii.
        int r = count == 1
                ? Math.max(18, Math.min(Math.round(s.h() * 0.35f), Math.round(s.w() * 0.25f)))
                : Math.max(8, Math.min(28, Math.min(Math.round(s.h() * 0.28f), (s.w() - 8 * (count + 1)) / count / 2)));
        int ground = s.y() + s.h() - 6;

        /* slot i always stands at a fixed screen position */
        for (int i = 0; i < count; i++) {
            CasinoSeat seat = i < n ? s.seats().get(i) : null;
            // Slot centres are at (i + 0.5)/count of the width, so a coin keeps its place as
            // others resolve.
            int cx = s.x() + Math.round((i + 0.5f) * s.w() / count);
            /* the mat under the coin: two ellipses and a dotted ring, rasterized once */
            int matW = Math.max(16, Math.round(r * 1.35f)), matH = Math.max(3, Math.round(r * 0.25f));
            CasinoGfx.layer(g, "mat|" + matW + "|" + matH, cx - matW, ground - matH, 2 * matW + 1, 2 * matH + 1, c -> {
                for (int dy = -matH; dy <= matH; dy++) {
                    // Each mat row is half an ellipse: half-width = matW·sqrt(1 - dy²/matH²);
                    // Math.max(0, …) keeps the root defined at the ends.
                    double t = 1.0 - (double) (dy * dy) / Math.max(1, matH * matH);
                    int dx = (int) Math.round(matW * Math.sqrt(Math.max(0.0, t)));
                    c.fill(matW - dx, matH + dy, matW + dx + 1, matH + dy + 1, 0x401E1B4B);
                }
                int iw = Math.round(matW * 0.88f);
                int ih = Math.round(matH * 0.82f);
                for (int dy = -ih; dy <= ih; dy++) {
                    double t = 1.0 - (double) (dy * dy) / Math.max(1, ih * ih);
                    int dx = (int) Math.round(iw * Math.sqrt(Math.max(0.0, t)));
                    c.fill(matW - dx, matH + dy, matW + dx + 1, matH + dy + 1, 0x25000000);
                }
                // Sixteen dots sit on a ring 1 px inside the mat edge.
                for (int dot = 0; dot < 16; dot++) {
                    double a = dot * TAU / 16;
                    int dx = matW + (int) Math.round(Math.cos(a) * (matW - 1));
                    int dy = matH + (int) Math.round(Math.sin(a) * (matH - 1));
                    c.fill(dx, dy, dx + 1, dy + 1, 0x55FCD34D);
                }
            });

            float squash;
            boolean crown;
            float lift;
            if (seat != null && !s.joining()) {
                if (s.revealed()) {
                    // Face 1 is the crown side.
                    crown = seat.visual()[0] == 1;
                    squash = 1f;
                    /* landing thud: a short hop at the reveal instant */
                    long age = s.revealAge();
                    // The reveal thud lifts the coin up to 4 px along a half sine over 300 ms.
                    lift = age < 300 ? (float) Math.sin((age / 300.0) * Math.PI) * 4f : 0;
                } else {
                    float tt = s.seatT(i);
                    // visual[1] is the number of full turns; a visual without it flips 6 times.
                    int flips = seat.visual().length > 1 ? seat.visual()[1] : 6;
                    boolean finalCrown = seat.visual()[0] == 1;
                    if (tt < 0.72f) {
                        /* arc through the air; the turn count ends on the final face */
                        float flightT = tt / 0.72f;
                        // Flight covers the first 72% of progress on a sine arc as high as the
                        // stage allows, at least 12 px.
                        lift = (float) Math.sin(flightT * Math.PI) * Math.max(12, s.h() - 2 * r - 16);
                        // The coin turns through π·(2·flips + 0 or 1): 6 flips ending tails give
                        // 13π, where cos is -1, so the flight ends showing the right face.
                        double angle = Anim.easeOutCubic(flightT) * Math.PI * (2 * flips + (finalCrown ? 0 : 1));
                        // The face is squashed vertically by |cos| to look edge-on mid-turn; the
                        // sign of cos picks the face showing.
                        squash = (float) Math.abs(Math.cos(angle));
                        crown = Math.cos(angle) >= 0;
                    } else if (tt < 0.94f) {
                        /* lands, wobbles and bounces down */
                        float bounceT = (tt - 0.72f) / 0.22f;
                        // From 72% to 94% of progress, 2.5 bounces decay as e^(-3.8k), starting at
                        // 0.45 of the radius.
                        lift = Math.max(0, (float) (Math.abs(Math.sin(bounceT * Math.PI * 2.5)) * Math.exp(-bounceT * 3.8) * (r * 0.45f)));
                        crown = finalCrown;
                        // The squash wobble dips up to 40% on a faster cycle and dies out along
                        // with the bounce.
                        squash = (float) (1 - Math.exp(-bounceT * 4.5) * Math.abs(Math.sin(bounceT * Math.PI * 4)) * 0.4);
                    } else {
                        lift = 0;
                        squash = 1f;
                        crown = finalCrown;
                    }
                }
            } else {
                /* no seat or joining: the coin spins in place */
                double angle = s.now() * 0.004 + i;
                // Idle coins spin at 0.004 rad per ms, offset by slot so they do not flip in step.
                squash = (float) Math.abs(Math.cos(angle));
                crown = Math.cos(angle) >= 0;
                // Idle lift swings from -0.5 to 4.5 px.
                lift = 2 + (float) Math.sin(s.now() / 380.0 + i) * 2.5f;
            }
            int cy = Math.round(ground - r - 1 - lift);

            /* drop shadow that shrinks as the coin rises */
            int shadow = Math.max(4, Math.round(r * (1f - Math.min(0.55f, lift / Math.max(1, s.h())))));
            // The shadow shrinks by up to 55% as the coin rises relative to the stage height.
            CasinoGfx.ellipse(g, cx, ground, shadow, Math.max(2, Math.round(shadow * 0.25f)), 0x65000000);

            boolean won = seat != null && s.revealed() && seat.won();
            if (won) {
                /* sparkles orbiting a won coin */
                for (int k = 0; k < 8; k++) {
                    // Eight sparkles circle r + 8 px from the centre, one lap about every 2.8 s.
                    double a = s.now() / 450.0 + k * TAU / 8;
                    int sx = cx + (int) Math.round(Math.cos(a) * (r + 8));
                    int sy = cy + (int) Math.round(Math.sin(a) * (r + 8));
                    g.fill(sx, sy - 1, sx + 2, sy + 2, 0xFFFFF176);
                    g.fill(sx - 1, sy, sx + 3, sy + 1, 0xFFFFF176);
                }
            }

            /* edge-on thickness first, face over it */
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            // Below 95% squash a darker disc under the face shows the coin's thickness, thicker
            // the more edge-on it is.
            if (squash < 0.95f) {
                int edgeH = Math.max(1, Math.round(r * 0.16f * (1f - squash)));
                CasinoGfx.disc(g, 0, edgeH, r, crown ? 0xFF78350F : 0xFF334155);
                g.fill(-r + 1, 0, r - 1, edgeH, crown ? 0xFFB45309 : 0xFF475569);
            }
            // The face is scaled after the edge, and never below 8% height, so it never disappears
            // entirely.
            g.pose().scale(1f, Math.max(0.08f, squash));
            // Art units grow with the radius: one art pixel per 6 px of radius.
            int unit = Math.max(1, r / 6);
            if (crown) {
                /* heads: gold coin with a crown */
                CasinoGfx.disc(g, 0, 0, r, 0xFFB45309);
                CasinoGfx.disc(g, 0, 0, r - 1, 0xFFFBBF24);
                CasinoGfx.disc(g, 0, 0, r - 2, 0xFFD97706);
                CasinoGfx.disc(g, 0, 0, r - 4, 0xFFFDE047);
                // CROWN is 9 by 5 cells, so offsets of 4.5 and 2.5 units centre it on the coin.
                pixelArt(g, CROWN, -Math.round(4.5f * unit), -Math.round(2.5f * unit), unit, 0xFF78350F);
                /* light sweeping across the face */
                int sweepX = (int) ((s.now() / 30L) % (r * 2)) - r;
                g.fill(sweepX, -r / 2, sweepX + 2, r / 2, 0x30FFFFFF);
            } else {
                /* tails: silver coin with a creeper face */
                CasinoGfx.disc(g, 0, 0, r, 0xFF334155);
                CasinoGfx.disc(g, 0, 0, r - 1, 0xFF94A3B8);
                CasinoGfx.disc(g, 0, 0, r - 2, 0xFF64748B);
                CasinoGfx.disc(g, 0, 0, r - 4, 0xFFE2E8F0);
                // CREEPER is 7 by 6 cells, so offsets of 3.5 and 3.0 units centre it.
                pixelArt(g, CREEPER, -Math.round(3.5f * unit), -Math.round(3.0f * unit), unit, 0xFF14532D);
                /* light sweeping across the face */
                int sweepX = (int) ((s.now() / 30L) % (r * 2)) - r;
                g.fill(sweepX, -r / 2, sweepX + 2, r / 2, 0x25FFFFFF);
            }
            /* specular rim */
            g.fill(-r / 2, -r + 2, -r / 2 + 3, -r + 3, 0xD0FFFFFF);
            g.pose().popMatrix();

            if (s.revealed() && seat != null) {
                Component label = Component.literal(seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716")
                        .withStyle(ChatFormatting.BOLD);
                int ly = cy - r - 12;
                // Labels that would start above the stage are skipped.
                if (ly >= s.y()) {
                    UiDraw.scaledCentered(g, s.font(), label, cx, ly, 0.85f, seat.won() ? 0xFFFFD54A : 0xFFF87171);
                }
            }

            /* with several seats, a seat-colored line under each coin */
            if (seat != null && count > 1) {
                // A seat-coloured line under each coin appears only when there is more than one
                // slot.
                g.fill(cx - r / 2, ground + 2, cx + r / 2, ground + 3, seatColor(i));
            }
        }
    }

    /* =====================================================================
     *  Atmosphere, banners, ticker, overlays
     * ===================================================================== */

    /** Accent light from the top and a few drifting sparkles so the stage never looks empty. */
    private static void spotlight(GuiGraphicsExtractor g, Theme th, int x, int y, int w, int h, long now) {
        // A faint accent glow fades down from the stage top over half its height, held between 10
        // and 40 px.
        int accentLight = UiDraw.withAlpha(th.accent(), 0x16);
        g.fillGradient(x, y, x + w, y + Math.max(10, Math.min(40, h / 2)), accentLight, 0x00000000);
        for (int p = 0; p < 3; p++) {
            // Three sparkles move to new hashed spots every 3.5 s in x and 4.2 s in y.
            int px = x + (int) Math.floorMod(hash(now / 3500 + p * 1337), (long) w);
            int py = y + (int) Math.floorMod(hash(now / 4200 + p * 997), (long) h);
            g.fill(px, py, px + 1, py + 1, 0x18FFFFFF);
        }
        /* header shadow so the header stays legible over bright stage content */
        g.fillGradient(x, y, x + w, y + Math.min(10, h / 4), 0x30000000, 0);
    }

    /* =====================================================================
     *  Result banner and win coins
     * ===================================================================== */

    /** From this multiplier on a win counts as big. */
    static final int BIG_WIN = 50_000;

    /** Timing of the result banner, ms after the reveal instant. */
    private static final long BANNER_IN_MS = 300;
    /**
     * Timeline after the reveal: a white flash over 0–200 ms, the banner from 300 ms, its amount
     * counting up for 650 ms, then a hold of 1350 ms (2100 for a big win) and a 300 ms fade, so it
     * is gone at 1950 or 2700 ms.
     */
    private static final long BANNER_COUNT_MS = 650;
    private static final long BANNER_HOLD_MS = 1_350;
    private static final long BANNER_HOLD_BIG_MS = 2_100;
    private static final long BANNER_FADE_MS = 300;

    /**
     * Any jackpot share or a multiplier of BIG_WIN or more on any seat makes the round big; this
     * drives the coin shower, the longer hold and the rays.
     */
    static boolean bigWin(CasinoRound round) {
        for (CasinoSeat seat : round.seats()) {
            if (seat.potWon() > 0 || seat.multiplier() >= BIG_WIN) return true;
        }
        return false;
    }

    private static void resultBanner(Stage s, CasinoRound round) {
        GuiGraphicsExtractor g = s.g();
        long age = s.revealAge();
        // Nothing is drawn before the reveal, when revealAge is -1.
        if (age < 0) return;
        /* brief white flash at the reveal */
        if (age < 200 && Anim.enabled()) {
            // The flash alpha falls from 85 to 0 over 200 ms.
            int alpha = Math.round(85f * (1f - age / 200f));
            g.fill(s.x(), s.y(), s.x() + s.w(), s.y() + s.h(), UiDraw.withAlpha(0xFFFFFF, alpha));
        }
        // After the flash, stages under 34 px tall get no banner.
        if (age < BANNER_IN_MS || s.h() < 34) return;

        List<CasinoSeat> seats = round.seats();
        int winners = 0;
        boolean jackpot = false;
        int best = 0;
        for (CasinoSeat seat : seats) {
            if (seat.profit()) winners++;
            if (seat.potWon() > 0) jackpot = true;
            best = Math.max(best, seat.multiplier());
        }
        // The banner shows the total payout of the whole round, not a single seat's.
        long total = round.totalPayout();
        // big is the same test as bigWin(), computed from the loop above.
        boolean big = jackpot || best >= BIG_WIN;
        long hold = big ? BANNER_HOLD_BIG_MS : BANNER_HOLD_MS;
        long since = age - BANNER_IN_MS;
        // Returns once hold plus fade has passed since the banner came in.
        if (since >= hold + BANNER_FADE_MS) return;
        // Full opacity while holding, then a linear fall to 0 over the fade.
        float fade = since <= hold ? 1f : 1f - (since - hold) / (float) BANNER_FADE_MS;

        // Title cases in order: money back without profit (a push when the best multiplier equals
        // CasinoGame.ONE, a partial return otherwise), nothing back, several seats with a winner
        // count, or a single seat's win, big win or jackpot.
        Component title;
        int color;
        if (winners == 0 && total > 0) {
            /* money came back without a profit: a push at exactly the stake, otherwise a partial return */
            title = Component.translatable(best == CasinoGame.ONE ? "bidding.casino.banner.push" : "bidding.casino.banner.back");
            color = 0xFFA5B4C8;
        } else if (winners == 0) {
            title = Component.translatable(seats.size() > 1 ? "bidding.casino.banner.all_lost" : "bidding.casino.banner.lost");
            color = 0xFFF87171;
        } else if (seats.size() > 1) {
            title = Component.translatable("bidding.casino.banner.winners", winners, seats.size());
            color = big ? 0xFFFFD54A : 0xFF4ADE80;
        } else {
            title = Component.translatable(jackpot ? "bidding.casino.banner.jackpot"
                    : big ? "bidding.casino.banner.big_win" : "bidding.casino.banner.win");
            color = big ? 0xFFFFD54A : 0xFF4ADE80;
        }
        // copy() returns a new component, so the bold style is added without changing the one
        // chosen above.
        title = title.copy().withStyle(ChatFormatting.BOLD);

        /* the payout counts up from zero */
        float counted = Anim.enabled() ? Anim.easeOutCubic(Math.min(1f, since / (float) BANNER_COUNT_MS)) : 1f;
        /* the banner is sized for the final amount so it doesn't grow while counting */
        Component finalAmount = total > 0 ? Component.literal("+" + Money.format(total)).withStyle(ChatFormatting.BOLD) : null;
        // The amount shown counts up from 0 to the total as counted eases to 1; with animations
        // off, counted is 1 and the full total shows at once.
        Component amount = total > 0
                ? Component.literal("+" + Money.format(counted >= 1f ? total : Math.round(total * (double) counted)))
                .withStyle(ChatFormatting.BOLD) : null;

        /* pops in with overshoot, holds, then drifts up and fades */
        float pop = UiDraw.easeOutBack(Math.min(1f, since / 260f));
        // out grows from 0 to 1 during the fade: the banner drifts up by up to 14 px and shrinks
        // by up to 18%.
        float out = 1f - fade;
        float titleScale = total > 0 ? 0.95f : 0.8f;
        float amountScale = Math.max(1.1f, Math.min(1.7f, s.h() / 58f));
        int tw = Math.round(s.font().width(title) * titleScale);
        int aw = finalAmount != null ? Math.round(s.font().width(finalAmount) * amountScale) : 0;
        int bw = Math.max(tw, aw) + 20;
        int bh = amount != null ? Math.round(9 * titleScale + 9 * amountScale) + 10 : Math.round(9 * titleScale) + 8;

        float cx = s.x() + s.w() / 2f;
        // The banner centre sits at 32% of the stage height, but never so high that the plate
        // crosses the stage top.
        float cy = s.y() + Math.max(bh / 2f + 3, s.h() * 0.32f) - out * Math.min(14f, s.h() * 0.12f);
        float scale = pop * (1f - out * 0.18f);
        int alpha = Math.max(0, Math.min(255, Math.round(255f * fade)));

        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        // Rays show behind big banners only while fully visible.
        if (big && fade >= 1f) UiDraw.rays(g, 0, 0, Math.round(bw * 0.85f), 0xFFFFD54A, 80, 32, age);
        /* the plate is cached; the fade is applied as the layer tint */
        CasinoGfx.layer(g, "banner|" + bw + "|" + bh + "|" + Integer.toHexString(color),
                -bw / 2 - 1, -bh / 2 - 1, bw + 2, bh + 2, UiDraw.withAlpha(0xFFFFFF, alpha), c -> {
            // The plate is cached per size and colour and faded through the layer tint, so the
            // fade reuses one image.
            c.roundRect(1, 1, bw, bh, 0xE00D091B);
            c.roundOutline(1, 1, bw, bh, UiDraw.withAlpha(color, 0xF0));
            c.roundOutline(0, 0, bw + 2, bh + 2, UiDraw.withAlpha(color, 0x60));
            c.fill(4, 2, bw - 2, 3, UiDraw.withAlpha(color, 0xA0));
        });
        // Text is skipped once it would be almost invisible.
        if (alpha >= 16) {
            float ty = -bh / 2f + 4.5f;
            UiDraw.scaledCentered(g, s.font(), title, 0.5f, ty, titleScale, UiDraw.withAlpha(color, alpha));
            if (amount != null) {
                UiDraw.scaledCentered(g, s.font(), amount, 0.5f, ty + 9 * titleScale + 2, amountScale,
                        UiDraw.withAlpha(0xFFFFFF, alpha));
            }
        }

        /* the longest winning streak at the table rides along under the banner */
        CasinoSeat streakSeat = null;
        // The seat with the highest streak wins; on a tie the earlier seat is kept, and streaks of
        // 0 show nothing.
        int streak = 0;
        for (CasinoSeat seat : seats) {
            int st = CasinoManager.get().streakOf(seat);
            if (st > streak) {
                streak = st;
                streakSeat = seat;
            }
        }
        // The streak pill needs a mostly opaque banner and a stage at least 50 px tall.
        if (streakSeat != null && alpha >= 48 && s.h() >= 50) {
            float pillScale = 0.8f;
            Component pill = UiDraw.ellipsize(s.font(),
                    Component.translatable("bidding.casino.streak", streakSeat.player(), streak)
                            .withStyle(ChatFormatting.BOLD),
                    Math.round((s.w() - 20) / pillScale));
            int pw = Math.round(s.font().width(pill) * pillScale) + 12;
            // The pill sits 3 px under the plate inside the banner's transform, so it moves,
            // scales and fades with the banner.
            int py = bh / 2 + 3;
            UiDraw.roundRect(g, -pw / 2, py, pw, 11, UiDraw.withAlpha(0x0D091B, Math.round(224f * (alpha / 255f))));
            UiDraw.roundOutline(g, -pw / 2, py, pw, 11, UiDraw.withAlpha(0xFF9F43, alpha));
            UiDraw.scaledCentered(g, s.font(), pill, 0.5f, py + 2.5f, pillScale, UiDraw.withAlpha(0xFFD9A8, alpha));
        }
        g.pose().popMatrix();
    }

    /** A big win makes it rain coins for three seconds after the reveal. */
    private static void coinShower(Stage s) {
        // Falls for three seconds from the reveal, and only when animations are on.
        long age = s.revealAge();
        if (age < 0 || age > 3_000 || !Anim.enabled()) return;
        GuiGraphicsExtractor g = s.g();
        /* full brightness, then a fade over the last 600 ms */
        int alpha = age > 2_400 ? Math.round(255f * (1f - (age - 2_400) / 600f)) : 255;
        // Coin radius follows stage height, held to 2–5 px.
        int r = Math.max(2, Math.min(5, s.h() / 22));
        for (int k = 0; k < 18; k++) {
            // The hash of the round seed and coin index fixes each coin's delay, column, speed and
            // spin, so the shower looks the same on every frame.
            long h = hash(s.seed() * 31 + k * 7919L);
            // Delays spread the coin starts over the first 900 ms.
            float delay = Math.floorMod(h >> 20, 900);
            float t = (age - delay) / 1000f;               // seconds since this coin started falling
            if (t < 0) continue;
            float x0 = s.x() + 4 + Math.floorMod(h, (long) Math.max(1, s.w() - 8));
            // Falls from 8 px above the stage: a start speed of 40–79 px per second plus an
            // acceleration term scaled by stage height.
            float y = s.y() - 8 + t * (40 + Math.floorMod(h >> 8, 40)) + t * t * s.h() * 0.55f;
            if (y > s.y() + s.h() + r) continue;
            float x = x0 + (float) Math.sin(t * 5 + k) * 3f;   // sway
            double spin = t * (6 + Math.floorMod(h >> 14, 5)) + k;
            // Horizontal radius follows |cos(spin)| so the coin turns edge-on; the sign of cos
            // picks the light or dark side.
            int rx = Math.max(1, Math.round(r * (float) Math.abs(Math.cos(spin))));
            int xi = Math.round(x), yi = Math.round(y);
            CasinoGfx.ellipse(g, xi, yi, rx, r, UiDraw.withAlpha(Math.cos(spin) >= 0 ? 0xFFFBBF24 : 0xFFD97706, alpha));
            // A highlight line is drawn only on coins at least 2 px wide.
            if (rx >= 2) g.fill(xi - rx / 2, yi - r + 1, xi, yi - r + 2, UiDraw.withAlpha(0xFFFFF7D6, alpha));
        }
    }

    /* =====================================================================
     *  Queue ticker: the waiting players
     * ===================================================================== */

    /** Waiting players listed along the bottom of the stage, as many as fit, then "+n". */
    private static void queueTicker(Stage s, List<CasinoManager.PendingBet> queue) {
        GuiGraphicsExtractor g = s.g();
        // Tall stages use a larger font.
        float scale = s.h() >= 120 ? 0.8f : 0.62f;
        // Width limit in unscaled font units.
        int max = Math.round((s.w() - 6) / scale);
        MutableComponent line = Component.translatable("bidding.casino.next")
                .withStyle(ChatFormatting.BOLD).withColor(0xFFFFD54A);
        int shown = 0;
        // Adds names one at a time while the line still fits, reserving room for the "+n" tail
        // when more names remain. With 5 waiting and room for 2 names, the line ends with "+3".
        for (CasinoManager.PendingBet bet : queue) {
            MutableComponent next = line.copy()
                    .append(Component.literal((shown == 0 ? " " : " · ") + (shown + 1) + ". ")
                            .withStyle(ChatFormatting.RESET).withColor(0xFFA5B4C8))
                    .append(Component.literal(bet.player()).withStyle(ChatFormatting.RESET).withColor(0xFFF8FAFC));
            /* keep room for the "+n" tail after the last shown name */
            Component rest = Component.literal("  +" + (queue.size() - shown - 1));
            // No tail space is reserved for the last name, since no tail follows it.
            int restW = shown + 1 < queue.size() ? s.font().width(rest) : 0;
            if (s.font().width(next) + restW > max) break;
            line = next;
            shown++;
        }
        // The tail counts everyone not listed by name.
        if (queue.size() > shown) {
            line.append(Component.literal("  +" + (queue.size() - shown))
                    .withStyle(ChatFormatting.BOLD).withColor(0xFFFFD54A));
        }
        int y = s.y() + s.h() - Math.round(9 * scale) - 1;
        // A dark gradient under the ticker keeps it readable over the stage.
        g.fillGradient(s.x(), y - 4, s.x() + s.w(), s.y() + s.h(), 0x00000000, 0xD0000000);
        // The final ellipsis still trims the line if even the first entry and its tail do not fit.
        UiDraw.scaled(g, s.font(), UiDraw.ellipsize(s.font(), line, max), s.x() + 3, y + 1, scale, 0xFFF8FAFC, false);
    }

    /* =====================================================================
     *  Win confetti after the reveal
     * ===================================================================== */

    private static void confetti(Stage s) {
        // Lasts 2.8 s from the reveal, and only when animations are on.
        long age = s.revealAge();
        if (age < 0 || age > 2_800 || !Anim.enabled()) return;
        int[] palette = {0xFFFFD54A, 0xFFFFFFFF, SEAT_COLORS[1], SEAT_COLORS[2], SEAT_COLORS[3], 0xFFF97316, 0xFF38BDF8};
        /* confetti stays full for 2.2 s, then fades over the last 600 ms */
        int alpha = age > 2_200 ? Math.round(255f * (1f - (age - 2_200) / 600f)) : 255;
        // Thirty pieces, each with column, speed, start offset and colour fixed by the hash of
        // seed and index.
        for (int k = 0; k < 30; k++) {
            long h = hash(s.seed() + k * 977L);
            float x0 = s.x() + Math.floorMod(h, (long) Math.max(1, s.w()));
            // Fall speed of 0.028–0.059 px per ms, with starts staggered up to 21 px above the
            // stage top.
            float speed = 0.028f + Math.floorMod(h >> 8, 32L) / 1000f;   // px per ms
            float y = s.y() - 6 + age * speed - Math.floorMod(h >> 16, 22L);
            if (y > s.y() + s.h()) continue;
            float x = x0 + (float) Math.sin(age / 200.0 + k) * 3.5f;
            boolean wide = (age / 110 + k) % 2 == 0;          // flutter: the piece flips edge-on
            // Colours are chosen from a seven-colour palette by bits of the same hash.
            int color = UiDraw.withAlpha(palette[(int) Math.floorMod(h >> 4, (long) palette.length)], alpha);
            // Pieces alternate between 2x1 and 1x2 every 110 ms to flutter.
            s.g().fill(Math.round(x), Math.round(y), Math.round(x) + (wide ? 2 : 1), Math.round(y) + (wide ? 1 : 2), color);
        }
    }

    /* =====================================================================
     *  Tile: the preview in the hub grid
     * ===================================================================== */

    /**
     * One tile in the hub grid: icon, name, a status line (phase, queue or the last result for
     * 15 s), the seated players' heads, progress bar and waiting count.
     */
    public static void drawTile(GuiGraphicsExtractor g, Font font, CasinoTable table, boolean enabled,
                                boolean selected, boolean hover, int x, int y, int w, int h, long now) {
        // Draws one hub tile per table from the table's own round state: a cached skin, the icon,
        // a name or code line, a status line, seated heads, a progress bar and a waiting chip.
        CasinoGame game = table.game();
        Theme th = theme(game);
        CasinoRound round = table.round();

        /* the selected tile gets a halo */
        if (selected) CasinoGfx.glow(g, x, y, w, h, th.accent(), 88);

        // Colours are passed through UiDraw.surface before they are used and baked into the key.
        int bottom = UiDraw.surface(th.bottom());
        int top = UiDraw.surface(th.top());
        int topFade = UiDraw.surface(UiDraw.withAlpha(th.top(), 0x30));
        int accent = th.accent();
        boolean stripe = selected || hover;
        // Outline alpha marks the tile state: full when selected, 0xC0 on hover, 0x55 otherwise.
        int outline = UiDraw.withAlpha(accent, selected ? 0xFF : hover ? 0xC0 : 0x55);
        /* The tile skin is static and rasterized as one cached image. */
        CasinoGfx.layer(g, "tile|" + w + "|" + h + "|" + Integer.toHexString(bottom) + "|"
                        + Integer.toHexString(top) + "|" + Integer.toHexString(outline) + "|" + stripe, x, y, w, h, c -> {
            // The key covers every colour used and whether the accent stripe is drawn, so hover
            // and selection each get their own image.
            c.roundRect(0, 0, w, h, bottom);
            c.fillGradient(1, 1, w - 1, h - 1, top, topFade);
            c.fillGradient(2, 1, w - 2, 7, 0x24FFFFFF, 0x00FFFFFF);
            if (stripe) c.fill(1, 2, 3, h - 2, accent);
            c.roundOutline(0, 0, w, h, outline);
        });

        // Icon size follows tile height, held to 9–17 px.
        int icon = Math.max(9, Math.min(17, h - 11));
        /* the icon wiggles while a round is playing */
        boolean active = round != null && round.phase() == CasinoRound.Phase.PLAYING;
        // The icon rocks by up to 0.12 rad while a round is playing.
        float wiggle = active ? (float) Math.sin(now / 90.0) * 0.12f : 0;
        g.pose().pushMatrix();
        // Rotation happens about the icon centre; drawIcon is then called at minus half its size
        // so it stays centred.
        g.pose().translate(x + 3 + icon / 2f, y + 3 + icon / 2f);
        g.pose().rotate(wiggle);
        drawIcon(g, game, -icon / 2, -icon / 2, icon, now);
        g.pose().popMatrix();

        int tx = x + icon + 6;
        // Title room in unscaled units at the 0.75 scale.
        int nameMax = Math.round((x + w - 3 - tx) / 0.75f);
        /* narrow tiles show the code in the title row instead of the name */
        boolean narrow = nameMax < 30;
        // Under 30 units the code replaces the name in the title row.
        if (narrow) {
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, codeLabel(game), nameMax), tx, y + 3, 0.75f, th.accent(), false);
        } else {
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, game.shortName(), nameMax), tx, y + 3, 0.75f, 0xFFF8FAFC, false);
        }

        Component status;
        int color;
        // Status priority: disabled, then a queue without a round, then the last result for 15 s,
        // then free; with a round, joining count and countdown, live, or the result.
        if (!enabled) {
            status = Component.translatable("bidding.casino.table_off");
            color = 0xFFF87171;
        } else if (round == null && table.waitingCount() > 0) {
            status = Component.translatable("bidding.casino.phase.queued");
            color = 0xFFFFD54A;
        } else if (round == null) {
            /* the last result stays for 15 s, then the table reads free again */
            CasinoRound last = table.last();
            // A last round revealed within 15 s still shows its payout on an idle tile.
            if (last != null && now - last.revealedAtMs() < 15_000L) {
                long payout = last.totalPayout();
                status = Component.literal(payout > 0 ? "+" + Money.compact(payout) : "\u2716");
                color = last.anyProfit() ? 0xFF4ADE80 : (payout > 0 ? 0xFFA5B4C8 : 0xFFF87171);
            } else {
                status = Component.translatable("bidding.casino.phase.free");
                color = 0xFFA5B4C8;
            }
        } else {
            switch (round.phase()) {
                case JOINING -> {
                    // Seat count over 4 and seconds rounded up: 2 seats with 6,200 ms left read
                    // "2/4 · 7s".
                    status = Component.literal(round.seatCount() + "/4 \u00b7 " + (round.joinRemainingMs(now) + 999) / 1000 + "s");
                    color = 0xFFFFD54A;
                }
                case PLAYING -> {
                    status = Component.literal("\u25CF ").append(Component.translatable("bidding.casino.phase.live"));
                    color = 0xFFFF6B6B;
                }
                default -> {
                    long payout = round.totalPayout();
                    status = Component.literal(payout > 0 ? "+" + Money.compact(payout) : "\u2716");
                    color = round.anyProfit() ? 0xFF4ADE80 : (payout > 0 ? 0xFFA5B4C8 : 0xFFF87171);
                }
            }
        }
        /* narrow tiles already show the code above, so the status line carries only the status */
        MutableComponent line = narrow
                ? status.copy().withColor(color)
                : codeLabel(game).copy().withColor(th.accent())
                .append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                .append(status.copy().withColor(color));
        // The status line is clipped to the tile width at the 0.7 scale.
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, line, Math.round((x + w - 3 - tx) / 0.7f)),
                tx, y + 12, 0.7f, color, false);

        /* heads of the seated players, framed in their seat color */
        if (round != null && h >= 30) {
            // Heads go along the bottom 10 px apart, each framed in its seat colour; tiles under
            // 30 px tall skip them.
            int hx = x + 4, hy = y + h - 10;
            for (int i = 0; i < round.seatCount(); i++) {
                g.fill(hx - 1, hy - 1, hx + 8, hy + 8, seatColor(i));
                SkinHeads.draw(g, round.seats().get(i).player(), hx, hy, 7);
                hx += 10;
            }
        }

        /* live round: progress bar along the bottom edge */
        if (active) {
            // The live bar spans the tile width minus 2 px per side, scaled by round progress.
            float t = round.progress(now);
            g.fill(x + 2, y + h - 2, x + 2 + Math.round((w - 4) * t), y + h - 1, th.accent());
        }
        int waiting = table.waitingCount();
        if (waiting > 0) {
            Component wait = Component.literal("+" + waiting);
            int ww = Math.round(font.width(wait) * 0.65f) + 5;
            // The waiting chip sits at the bottom-right corner in solid gold.
            CasinoGfx.chip(g, x + w - ww - 2, y + h - 10, ww, 8, UiDraw.withAlpha(0xFFFFD54A, 0xD0), 0);
            UiDraw.scaled(g, font, wait, x + w - ww + 0.5f, y + h - 8.5f, 0.65f, 0xFF1A1020, false);
        }

        // The veil is drawn last so it darkens everything on a disabled tile.
        if (!enabled) {
            /* a disabled tile stays recognizable behind a dark veil */
            CasinoGfx.chip(g, x, y, w, h, 0x80000000, 0);
        }
    }

    /**
     * Game icon: the item from {@link CasinoGame#icon()} if set, otherwise a per-template item or a
     * small drawn symbol.
     */
    public static void drawIcon(GuiGraphicsExtractor g, CasinoGame game, int x, int y, int size, long now) {
        // A configured icon item overrides every template default.
        if (game.icon() != null) {
            drawItem(g, CasinoItems.stack(game.icon()), x, y, size);
            return;
        }
        switch (game.template()) {
            case DROPPER -> drawItem(g, ICON_DROPPER, x, y, size);
            // DICE uses the cached die drawing, face 5, inset 1 px on each side.
            case DICE -> draw3DDie(g, x + 1, y + 1, size - 2, 5, false, false);
            case ROULETTE -> {
                /* small wheel */
                int r = Math.max(3, size / 2 - 1);
                // The mini wheel is three nested discs with a red pocket mark at the top.
                int cx = x + size / 2, cy = y + size / 2;
                CasinoGfx.disc(g, cx, cy, r, 0xFF4A1A0C);
                CasinoGfx.disc(g, cx, cy, Math.max(1, r - 1), 0xFFB8892E);
                CasinoGfx.disc(g, cx, cy, Math.max(1, r - 2), 0xFF15803D);
                g.fill(cx - 1, cy - r + 2, cx + 2, cy - r + 3, 0xFFEF4444);
                CasinoGfx.disc(g, cx, cy, 1, 0xFFFDE047);
            }
            case CARDS -> {
                // Two small cards with one card-height ratio, placed at opposite corners and
                // offset by a pixel in height.
                int ch = size - 2;
                int cw = Math.max(4, Math.round(ch * 0.65f));
                int c1x = x + 1, c1y = y + 2;
                CasinoGfx.chip(g, c1x, c1y, cw, ch - 2, 0xFFF8FAFC, 0xFFCBD5E1);
                g.fill(c1x + cw / 2 - 1, c1y + (ch - 2) / 2 - 1, c1x + cw / 2 + 1, c1y + (ch - 2) / 2 + 1, 0xFFEF4444);
                int c2x = x + size - cw - 1, c2y = y + 1;
                CasinoGfx.chip(g, c2x, c2y, cw, ch - 2, 0xFFF8FAFC, 0xFFCBD5E1);
                g.fill(c2x + cw / 2 - 1, c2y + (ch - 2) / 2 - 1, c2x + cw / 2 + 1, c2y + (ch - 2) / 2 + 1, 0xFF0F172A);
            }
            case WHEEL -> {
                int r = Math.max(3, size / 2 - 1);
                int cx = x + size / 2, cy = y + size / 2;
                CasinoGfx.disc(g, cx, cy, r, 0xFF78350F);
                CasinoGfx.disc(g, cx, cy, Math.max(1, r - 1), 0xFFF59E0B);
                // 4-sector palette
                g.fill(cx - r + 2, cy - r + 2, cx, cy, 0xFFEF4444);
                // Four coloured quadrants, each inset 2 px from the wheel edge.
                g.fill(cx, cy - r + 2, cx + r - 2, cy, 0xFF3B82F6);
                g.fill(cx - r + 2, cy, cx, cy + r - 2, 0xFF10B981);
                g.fill(cx, cy, cx + r - 2, cy + r - 2, 0xFFF59E0B);
                CasinoGfx.disc(g, cx, cy, 1, 0xFFFFFFFF);
            }
            case JACKPOT -> drawItem(g, ICON_JACKPOT, x, y, size);
            case CRASH -> drawItem(g, ROCKET, x, y, size);
            case TREASURE -> drawItem(g, ICON_TREASURE, x, y, size);
            case HORSE_RACE -> drawItem(g, ICON_HORSE, x, y, size);
            /* flat gold coin with the crown */
            case COINFLIP -> {
                // The crown art is drawn at unit 1, so it does not grow with larger icons.
                int r = size / 2 - 1;
                CasinoGfx.disc(g, x + size / 2, y + size / 2, r, 0xFFB45309);
                CasinoGfx.disc(g, x + size / 2, y + size / 2, r - 1, 0xFFFBBF24);
                pixelArt(g, CROWN, x + size / 2 - 4, y + size / 2 - 2, 1, 0xFF78350F);
            }
            // Templates from the other renderers use vanilla items chosen by id.
            case SLOTS -> drawItem(g, CasinoItems.stack("minecraft:diamond"), x, y, size);
            case CRATE -> drawItem(g, CasinoItems.stack("minecraft:chest"), x, y, size);
            case FISHING -> drawItem(g, CasinoItems.stack("minecraft:fishing_rod"), x, y, size);
            case TARGET -> drawItem(g, CasinoItems.stack("minecraft:target"), x, y, size);
            case SHELLS -> drawItem(g, CasinoItems.stack("minecraft:cauldron"), x, y, size);
            case ARENA -> drawItem(g, CasinoItems.stack("minecraft:iron_sword"), x, y, size);
            case MINES -> drawItem(g, CasinoItems.stack("minecraft:diamond_pickaxe"), x, y, size);
            case BLACKJACK -> {
                /* a two-card spread in miniature */
                int ch = size - 2;
                int cw = Math.max(4, Math.round(ch * 0.65f));
                CasinoGfx.chip(g, x + 1, y + 2, cw, ch - 2, 0xFFF8FAFC, 0xFFE5C07B);
                CasinoGfx.chip(g, x + size - cw - 1, y + 1, cw, ch - 2, 0xFF0F172A, 0xFFE5C07B);
                g.fill(x + size - cw / 2 - 2, y + ch / 2 - 1, x + size - cw / 2, y + ch / 2 + 1, 0xFFE5C07B);
            }
            case POKER -> {
                /* a fan of three cards */
                int ch = size - 3;
                // Three cards are fanned across the icon; the middle one sits 1 px higher and
                // carries a red mark.
                int cw = Math.max(4, Math.round(ch * 0.62f));
                for (int k = 0; k < 3; k++) {
                    int cx0 = x + 1 + k * Math.max(1, (size - cw - 2) / 2);
                    CasinoGfx.chip(g, cx0, y + 2 - (k == 1 ? 1 : 0), cw, ch - 1, 0xFFF8FAFC, 0xFF94A3B8);
                }
                int mid = x + 1 + Math.max(1, (size - cw - 2) / 2);
                g.fill(mid + cw / 2 - 1, y + 1 + (ch - 2) / 2, mid + cw / 2 + 1, y + 3 + (ch - 2) / 2, 0xFFDC2626);
            }
            case KENO -> {
                /* a three-by-three board with the diagonal marked */
                int cell = Math.max(2, (size - 2) / 3);
                // Cells where row equals column are green, giving a marked diagonal.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        boolean hit = (row == col);
                        g.fill(x + 1 + col * cell, y + 1 + row * cell, x + col * cell + cell, y + row * cell + cell,
                                hit ? 0xFF4ADE80 : 0xFF334155);
                    }
                }
            }
            case TOURNAMENT -> drawItem(g, CasinoItems.stack("minecraft:zombie_head"), x, y, size);
        }
    }

    /* =====================================================================
     *  Item sprites and pixel art
     * =================================================================== */

    private static final ItemStack GEM = new ItemStack(Items.EMERALD);
    /**
     * Item stacks are created once and reused every frame.
     */
    private static final ItemStack TNT = new ItemStack(Items.TNT);
    private static final ItemStack ROCKET = new ItemStack(Items.FIREWORK_ROCKET);
    private static final ItemStack ICON_DROPPER = new ItemStack(Items.DROPPER);
    private static final ItemStack ICON_JACKPOT = new ItemStack(Items.GOLD_BLOCK);
    private static final ItemStack ICON_TREASURE = new ItemStack(Items.CHEST);
    private static final ItemStack ICON_HORSE = new ItemStack(Items.SADDLE);

    /** Crown stamp for the heads side of a coin. */
    private static final String[] CROWN = {"#...#...#", "##..#..##", "###.#.###", "#########", " ####### "};

    /** Creeper face for the tails side of a coin. */
    private static final String[] CREEPER = {"##...##", "##...##", "..###..", ".#####.", ".#####.", ".##.##."};

    /**
     * Thin delegate, so the stage code in this class calls pixel art the same way as its other
     * helpers.
     */
    static void pixelArt(GuiGraphicsExtractor g, String[] art, int x, int y, int unit, int color) {
        CasinoGfx.pixelArt(g, art, x, y, unit, color);
    }

    /** An item scaled to {@code size} pixels with its top-left corner at (x, y). */
    static void drawItem(GuiGraphicsExtractor g, ItemStack stack, float x, float y, int size) {
        // Item sprites render at 16 px, so the pose is scaled by size/16: size 12 gives 0.75.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** An item scaled to {@code size} pixels, centered on (cx, cy) and rotated by {@code angle}. */
    static void drawItemRotated(GuiGraphicsExtractor g, ItemStack stack, int cx, int cy, int size, float angle) {
        // Translate, rotate, then scale; drawing the item at (-8, -8) puts its 16 px centre on the
        // pivot, so it turns about its own centre.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(angle);
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, -8, -8);
        g.pose().popMatrix();
    }

    /** SplitMix64 finalizer, made non-negative: stable pseudo-random values from a seed. */
    static long hash(long value) {
        // The same input always gives the same output, which keeps faces, sparks, jitters and
        // confetti steady from frame to frame; callers still pass the result through floorMod
        // before using it as an index or offset.
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return Math.abs(z ^ (z >>> 31));
    }
}
