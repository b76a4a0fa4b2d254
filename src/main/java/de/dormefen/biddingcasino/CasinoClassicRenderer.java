/*
 * Draws the per-seat canvases of four casino games (a five-card poker fan, a twenty-number keno
 * board with an optional paytable ladder, a four-head knockout bracket and a lottery drum over a
 * weighted multiplier strip) into a shared Stage. Each public entry splits the stage with columns
 * or cells and hands every cell to a per-seat drawer, passing null for placeholder seats. progress
 * maps a seat's roll to 0..1, and the timing constants place each animation step within that
 * range. Seat visual arrays carry the decoded result the drawers read.
 */
package de.dormefen.biddingcasino;

import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Money;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Canvas renderers for the classic casino stages: poker, keno, the mob-head
 * tournament bracket and the lottery drum.
 */
final class CasinoClassicRenderer {

    // ===== shared motion timing (fractions of the roll) =======================

    /** Poker card flips: first flip, spacing between cards and flip length. */
    static final float POKER_FIRST = 0.08f, POKER_STEP = 0.15f, POKER_FLIP = 0.12f;
    /**
     * Keno calls one number every KENO_STEP from KENO_FIRST, so the eighth call lands at 0.80.
     */
    static final float KENO_FIRST = 0.10f, KENO_STEP = 0.10f;
    /**
     * Strike moments of the two semifinal duels; lunge peaks at each, and a sparkle shows within
     * 0.02 of each.
     */
    static final float[] SEMI_HITS = {0.20f, 0.29f, 0.38f};
    /**
     * Strike moments of the final duel, used the same way as SEMI_HITS.
     */
    static final float[] FINAL_HITS = {0.60f, 0.69f, 0.78f};
    /**
     * Window in which semifinal strikes jolt the heads; at SEMI_END the winners appear and the
     * losers are crossed out.
     */
    static final float SEMI_START = 0.12f, SEMI_END = 0.42f;
    /**
     * Window of the final duel; at FINAL_END the champion appears and the losing semifinalist is
     * crossed out.
     */
    static final float FINAL_START = 0.52f, FINAL_END = 0.84f;
    /**
     * From this progress the final slot turns gold and the crown is drawn, even before the reveal.
     */
    static final float CROWN_AT = 0.88f;
    /**
     * The lottery ball starts falling at LOTTERY_BALL and reaches the strip at LOTTERY_LAND; a
     * damped bounce follows over 0.05.
     */
    static final float LOTTERY_BALL = 0.58f, LOTTERY_LAND = 0.78f;

    /** Mob-head items for the bracket competitors. */
    private static final String[] MOB_HEADS = {
            "minecraft:zombie_head", "minecraft:skeleton_skull",
            "minecraft:creeper_head", "minecraft:piglin_head"};
    /**
     * Lazily filled cache parallel to MOB_HEADS; a slot stays null until mob first asks for it.
     */
    private static final ItemStack[] MOBS = new ItemStack[MOB_HEADS.length];

    private static ItemStack mob(int index) {
        // floorMod wraps any index, negative ones too, onto the four heads: 5 maps to 1 and -1 to
        // 3.
        int i = Math.floorMod(index, MOB_HEADS.length);
        // Each stack is built once on first use and then reused on every later frame.
        if (MOBS[i] == null) MOBS[i] = CasinoItems.stack(MOB_HEADS[i]);
        return MOBS[i];
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CasinoClassicRenderer() {}

    // ===== column geometry ====================================================

    /** Equal-width columns across the stage for {@code seats} competitors. */
    static int[][] columns(CasinoRenderer.Stage st, int seats) {
        // Each row is {left x, width}. seats must be at least 1, which every caller ensures with
        // Math.max(1, n); zero would divide by zero below.
        int[][] cols = new int[seats][2];
        int gap = seats > 1 ? 4 : 0;
        // Integer division drops the leftover pixels on the right. A width of 202 with three seats
        // gives (202 - 8) / 3 = 64, so the columns start at x, x + 68 and x + 136 and end two
        // pixels short.
        int w = (st.w() - gap * (seats - 1)) / seats;
        for (int c = 0; c < seats; c++) {
            cols[c][0] = st.x() + c * (w + gap);
            cols[c][1] = w;
        }
        return cols;
    }

    static void divider(CasinoRenderer.Stage st, int colX) {
        // Draws a faint one-pixel vertical line inside the 4-pixel gap that columns leaves before
        // colX, inset three pixels at the top and bottom.
        st.g().fill(colX - 2, st.y() + 3, colX - 1, st.y() + st.h() - 3, 0x22FFFFFF);
    }

    /** Grid cells (x, y, w, h) per competitor: a two-column grid when there are
     * at least three seats and the stage is at least {@code minHeight} tall (an
     * odd last cell is centred), otherwise one full-height column per seat.
     *
     * @param minHeight the stage height below which the column layout is used */
    private static int[][] cells(CasinoRenderer.Stage st, int seats, int minHeight) {
        // Each row is {x, y, w, h}.
        int[][] cells = new int[seats][4];
        // Fewer than three seats, or a stage shorter than minHeight, falls back to full-height
        // columns. Callers that repeat this test must use the same thresholds.
        if (seats < 3 || st.h() < minHeight) {
            int[][] cols = columns(st, seats);
            for (int c = 0; c < seats; c++)
                cells[c] = new int[]{cols[c][0], st.y(), cols[c][1], st.h()};
            return cells;
        }
        int gap = 4;
        int gutter = 12; // top inset above the grid rows
        // Rounds up so that an odd seat count gets a last row of its own: five seats give three
        // rows.
        int rows = (seats + 1) / 2;
        int bw = (st.w() - gap) / 2;
        // Rows share the height left after the top inset and the gaps between rows. For example, a
        // height of 120 with three rows gives (120 - 12 - 8) / 3 = 33.
        int bh = (st.h() - gutter - gap * (rows - 1)) / rows;
        for (int s = 0; s < seats; s++) {
            int col = s % 2, row = s / 2;
            int bx = st.x() + col * (bw + gap);
            // The lone cell of an odd last row is moved to the horizontal centre instead of
            // staying in the left column.
            if (seats % 2 == 1 && s == seats - 1) bx = st.x() + (st.w() - bw) / 2;
            cells[s] = new int[]{bx, st.y() + gutter + row * (bh + gap), bw, bh};
        }
        // Separators are drawn here as a side effect: one vertical line between the two columns
        // and one horizontal line between each pair of rows. The grid layout therefore needs no
        // divider calls from the caller.
        st.g().fill(st.x() + bw + gap / 2, st.y() + 3,
                st.x() + bw + gap / 2 + 1, st.y() + st.h() - 3, 0x22FFFFFF);
        for (int row = 1; row < rows; row++) {
            int y = st.y() + gutter + row * (bh + gap) - gap / 2;
            st.g().fill(st.x() + 3, y, st.x() + st.w() - 3, y + 1, 0x22FFFFFF);
        }
        return cells;
    }

    // ===== shared motion helpers ==============================================

    static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Progress 0..1 across {@code [start, start+len)}. */
    static float span(float t, float start, float len) {
        // len must be non-zero. For example, t 0.14 with start 0.08 and len 0.12 gives 0.5; before
        // start the result stays 0, and after the end it stays 1.
        return clamp01((t - start) / len);
    }

    /** A competitor's local roll progress: 0 while joining or without a seat,
     * 1 after the reveal, the seat's progress otherwise. */
    static float progress(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int seatIndex) {
        // Null placeholder seats and the joining phase both hold the animation at its start.
        if (seat == null || st.joining()) return 0f;
        return st.revealed() ? 1f : st.seatT(seatIndex);
    }

    /** A small four-point sparkle. */
    static void sparkle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // A horizontal bar and a vertical bar, each 2r + 1 long, form the cross; a square of half
        // the radius at reduced alpha fills its centre.
        g.fill(cx - r, cy, cx + r + 1, cy + 1, color);
        g.fill(cx, cy - r, cx + 1, cy + r + 1, color);
        g.fill(cx - r / 2, cy - r / 2, cx + r / 2 + 1, cy + r / 2 + 1,
                UiDraw.withAlpha(color, 160));
    }

    // ===== poker ==============================================================

    static void poker(CasinoRenderer.Stage st) {
        int seats = st.n();
        // One hand is drawn even with no seats, so the stage still shows an idle placeholder.
        int total = Math.max(1, seats);
        int[][] cells = cells(st, total, 96);
        // Must match the grid test inside cells for minHeight 96. In grid mode cells draws its own
        // separators, so dividers are added only in column mode.
        boolean grid = total >= 3 && st.h() >= 96;
        for (int s = 0; s < total; s++) {
            if (s > 0 && !grid) divider(st, cells[s][0]);
            // Indices past the real seat count pass null, which draws face-down idle cards with no
            // name.
            pokerHand(st, s < seats ? st.seats().get(s) : null, s, total,
                    cells[s][0], cells[s][1], cells[s][2], cells[s][3]);
        }
    }

    private static void pokerHand(CasinoRenderer.Stage st, @Nullable CasinoSeat seat,
                                  int seatIndex, int total, int x, int y, int w, int h) {
        GuiGraphicsExtractor g = st.g();
        // Five card codes are required; a shorter array counts as no result and the hand stays
        // idle.
        int[] visual = seat != null && seat.visual().length >= 5 ? seat.visual() : null;
        // Below 34 pixels there is no room for the name chip under the fan.
        boolean tag = h >= 34;
        int nameH = tag ? 11 : 0;
        // overlap is the step between card left edges as a fraction of card width. A single hand
        // spaces its cards apart (1.14), while several seats fan them tightly (0.62).
        float overlap = total == 1 ? 1.14f : 0.62f;
        int maxW = w - 8;
        int maxH = h - 6 - nameH;
        int cardH = Math.min(maxH, 76);
        // Width is limited both by the 0.7 aspect of the available height and by fitting one card
        // plus four steps into maxW. For example, w 200, h 80 with two seats gives maxW 192, maxH
        // 63 and cardW min(44, 55) = 44.
        int cardW = Math.min(Math.round(cardH * 0.7f),
                Math.round(maxW / (1f + 4f * overlap)));
        cardW = Math.max(9, cardW);
        // Height is recomputed from the final width to keep the 0.7 aspect. A width of 44 gives a
        // height of 63, a step of 27 and a fan of 44 + 4 × 27 = 152.
        cardH = Math.max(13, Math.round(cardW / 0.7f));
        int step = Math.round(cardW * overlap);
        int fanW = cardW + 4 * step;
        int left = x + (w - fanW) / 2;
        int top = y + 6 + Math.max(0, (maxH - cardH) / 2);
        float t = progress(st, seat, seatIndex);
        boolean idle = visual == null || st.joining();
        boolean revealed = st.revealed() && visual != null;
        int cls = visual != null ? CasinoGame.pokerClass(visual) : -1;
        // Without a result, an all-false array leaves any false, so no card is graded or dimmed.
        boolean[] scoring = visual != null ? CasinoGame.pokerScoring(visual) : new boolean[5];
        boolean any = false, all = true;
        // any records that some card scores, and all that every card does; when all five score,
        // none is dimmed.
        for (boolean m : scoring) { any |= m; all &= m; }
        boolean win = seat != null && seat.profit();

        for (int i = 0; i < 5; i++) {
            float rt;
            if (idle) rt = 0f;
            else if (revealed) rt = 1f;
            else rt = span(t, POKER_FIRST + i * POKER_STEP, POKER_FLIP);
            // A code packs rank × 4 + suit: code 49 gives rank 12 and suit 1.
            int rank = visual != null ? visual[i] / 4 : 14; // placeholder while face down
            int suit = visual != null ? visual[i] % 4 : 0;
            if (rank == 1) rank = 14; // the ace ranks high
            int grade = 0;
            float curl = 0f;
            // Grades apply only after the reveal, only when some card scores, and never for hand
            // class 8.
            if (revealed && any && cls != 8) {
                if (scoring[i]) {
                    // On a loss the scoring cards keep the neutral grade 0, while the other cards
                    // are still dimmed.
                    grade = win ? 1 : 0;
                    // Scoring cards lift slightly on a profit.
                    curl = win ? 3f * CasinoRenderer.smooth(st.revealAge() / 260f) : 0f;
                } else if (!all) {
                    grade = -1; // non-scoring cards are dimmed
                }
            }
            // Idle cards bob out of phase per card and per seat, so the hands do not move in
            // lockstep.
            float idleLift = idle ? (float) Math.sin(st.now() / 520.0 + i * 0.8 + seatIndex) * 1.2f : 0f;
            int cx = left + i * step;
            int cy = top - Math.round(curl + idleLift);
            CasinoRenderer.drawLuxuryCard(g, st.font(), cx, cy, cardW, cardH,
                    rank, suit, rt, grade);
        }

        if (seat == null) return;
        // Without room for the chip, a compact tag above the cell is drawn, and only after the
        // reveal.
        if (!tag) {
            if (revealed) CasinoMcRenderer.tag(st, x + w / 2f, y + 1, seat, 0.7f);
            return;
        }
        int line = top + cardH + 3;
        // A thin seat-coloured rule spans the fan's width just below the cards.
        g.fill(left, line - 2, left + fanW, line - 1,
                UiDraw.withAlpha(CasinoRenderer.seatColor(seatIndex), 160));
        if (!revealed && t < 0.80f) {
            // The waiting dots cycle from one to three every 250 ms until the last card has
            // flipped.
            String dots = ".".repeat(1 + (int) ((st.now() / 250) % 3));
            UiDraw.scaledCentered(g, st.font(), Component.literal(dots),
                    x + w / 2f, line, 0.7f, 0xFFA5B4C8);
            return;
        }
        // Result label: the hand name, plus the multiplier on a win.
        Component name = st.game().rowName(seat.outcome());
        String effect = seat.won() ? " " + CasinoManager.formatMultiplier(seat.multiplier()) : "";
        Component label = Component.empty().append(name).append(Component.literal(effect))
                .withStyle(ChatFormatting.BOLD);
        // Colour tiers: gold for a profit of at least BIG_WIN, green for any other profit, grey
        // when the seat won without profit, and red for a loss.
        int nameColor = win ? (seat.multiplier() >= CasinoRenderer.BIG_WIN ? 0xFFFFD54A : 0xFF4ADE80)
                : seat.won() ? 0xFFA5B4C8 : 0xFFF87171;
        // The label is drawn at 0.7 scale, so the unscaled width budget is the padded cell width
        // divided by 0.7.
        int cap = Math.round((w - 8) / 0.7f);
        Component clipped = UiDraw.ellipsize(st.font(), label, cap);
        // The chip fits the clipped label at its drawn scale, plus 4 pixels of padding on each
        // side.
        int tw = Math.round(st.font().width(clipped) * 0.7f) + 8;
        int tx = x + (w - tw) / 2;
        CasinoGfx.chip(g, tx, line - 1, tw, 10, 0xE0080810, UiDraw.withAlpha(nameColor, 208));
        UiDraw.scaledCentered(g, st.font(), clipped, x + w / 2f + 0.5f, line + 1.5f,
                0.7f, nameColor);
    }

    // ===== keno ===============================================================

    static void keno(CasinoRenderer.Stage st) {
        int seats = st.n();
        int total = Math.max(1, seats);
        // Keno always uses side-by-side columns, so every board after the first gets a divider.
        int[][] cols = columns(st, total);
        for (int s = 0; s < total; s++) {
            if (s > 0) divider(st, cols[s][0]);
            kenoBoard(st, s < seats ? st.seats().get(s) : null, s, total,
                    cols[s][0], cols[s][1]);
        }
    }

    /** How many of the eight drawn numbers have been called at local progress {@code t}. */
    static int kenoDrawn(float t) {
        if (t < KENO_FIRST) return 0;
        // Caps at eight calls. t 0.35 gives 1 + (int)(0.25 / 0.10) = 3 calls; t 0.95 would give 9
        // and is clamped to 8.
        return Math.min(8, 1 + (int) ((t - KENO_FIRST) / KENO_STEP));
    }

    private static void kenoBoard(CasinoRenderer.Stage st, @Nullable CasinoSeat seat,
                                  int seatIndex, int total, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        // The visual needs five picks at indices 0..4 and eight draws at 5..12. These numbers
        // index arrays of size 21, so they must lie in 0..20.
        int[] visual = seat != null && seat.visual().length >= 13 ? seat.visual() : null;
        // Paytable ladder on the right when a single board is wide enough for both.
        boolean ladder = total == 1 && w >= 170 && st.h() >= 46;
        // When the ladder is shown, the board takes 58% of the width and the ladder gets the rest.
        int bw = ladder ? Math.round(w * 0.58f) : w;
        boolean tag = seat != null && st.h() >= 52;
        int tagH = tag ? 11 : 0;
        int maxH = st.h() - 6 - tagH;
        // Pick the column count (4, 5 or 10) that gives the largest cells.
        int gridCols = 5, best = 0;
        // For twenty numbers, each candidate fixes the row count (5, 4 or 2), and the cell is the
        // smaller of the width share and the height share. For example, bw 200 and maxH 60 give
        // 12, 15 and 19, so ten columns win with 19-pixel cells.
        for (int candidate : new int[]{4, 5, 10}) {
            int rows = 20 / candidate;
            int cell = Math.min((bw - 6) / candidate, maxH / rows);
            // The strict comparison keeps the earlier candidate on a tie.
            if (cell > best) { best = cell; gridCols = candidate; }
        }
        // The cell size is clamped to 6..28 pixels only after the column count has been chosen.
        best = Math.max(6, Math.min(best, 28));
        int gridRows = 20 / gridCols;
        int gridW = best * gridCols, gridH = best * gridRows;
        int gx = x + (bw - gridW) / 2;
        int gy = st.y() + 3 + Math.max(0, (maxH - gridH) / 2);
        float t = progress(st, seat, seatIndex);
        // Called numbers: none while idle, all after the reveal, the cadence in between.
        int drawn = visual == null || st.joining() ? 0
                : st.revealed() ? 8 : kenoDrawn(t);
        // Index 0 is unused, so the numbers 1..20 index the arrays directly.
        boolean[] pick = new boolean[21], hit = new boolean[21];
        int last = -1, got = 0;
        if (visual != null) {
            for (int p = 0; p < 5; p++) pick[visual[p]] = true;
            // Only the calls made so far are replayed, so got counts matches among those calls and
            // last holds the newest call.
            for (int d = 0; d < drawn; d++) {
                int number = visual[5 + d];
                hit[number] = true;
                if (pick[number]) got++;
                last = number;
            }
        }
        // Idle boards cycle a single lit number so they never look frozen.
        int ghost = visual == null || st.joining() ? 1 + (int) ((st.now() / 380) % 20) : -1;
        int accent = seat != null ? CasinoRenderer.seatColor(seatIndex) : 0xFFFFD54A;
        // The text scale shrinks with the cell size so that two-digit numbers still fit.
        float numScale = best >= 14 ? 0.75f : best >= 10 ? 0.6f : 0.5f;
        for (int n = 1; n <= 20; n++) {
            int cx = gx + ((n - 1) % gridCols) * best;
            int cy = gy + ((n - 1) / gridCols) * best;
            boolean mine = pick[n];
            boolean drawnHere = hit[n] || n == ghost;
            int state = drawnHere ? (mine ? 3 : 2) : (mine ? 1 : 0); // 1 picked, 2 drawn, 3 match
            int cw = best - 1;
            // The cache key carries every value the lambda reads (cell size, state and accent), so
            // cells differing in any of them get separate entries.
            CasinoGfx.layer(g, "kcell|" + cw + "|" + state + "|" + Integer.toHexString(accent),
                    cx, cy, cw, cw, c -> {
                switch (state) {
                    case 1 -> { // picked
                        c.roundRect(0, 0, cw, cw, UiDraw.withAlpha(accent, 68));
                        c.roundOutline(0, 0, cw, cw, accent);
                        c.roundOutline(1, 1, cw - 2, cw - 2, accent);
                    }
                    case 2 -> { // called
                        c.roundRect(0, 0, cw, cw, 0xFF64748B);
                        c.fillGradient(1, 1, cw - 1, cw - 1, 0xFFF8FAFC, 0xFFA5B4C8);
                    }
                    case 3 -> { // picked and called
                        c.roundRect(0, 0, cw, cw, 0xFF15803D);
                        c.fillGradient(1, 1, cw - 1, cw - 1, 0xFF4ADE80, 0xFF15803D);
                        c.roundOutline(0, 0, cw, cw, 0xFFFFFFFF);
                    }
                    default -> { // untouched
                        c.roundRect(0, 0, cw, cw, 0xFF1B2540);
                        c.roundOutline(0, 0, cw, cw, 0x44A5B4C8);
                    }
                }
            });
            // Dark text on light called cells, white on matches and picked cells, and grey on
            // untouched ones.
            int color = state == 2 ? 0xFF0F172A : state == 3 ? 0xFFFFFFFF
                    : mine ? 0xFFFFFFFF : 0xFFA5B4C8;
            UiDraw.scaledCentered(g, st.font(),
                    Component.literal(String.valueOf(n)).withStyle(ChatFormatting.BOLD),
                    cx + cw / 2f + 0.5f, cy + (cw - 8f * numScale) / 2f + 0.5f, numScale, color);
            // The most recently called number pulses.
            if (n == last && !st.revealed()) {
                // Alpha swings around 144 ± 111 following UiDraw.pulse, and the value passes
                // through CasinoRenderer.q before use.
                int pulse = CasinoRenderer.q(Math.round(144 + 111 * UiDraw.pulse(380)));
                // A chip one pixel larger than the cell with a zero fill colour adds only a
                // pulsing white outline.
                CasinoGfx.chip(g, cx - 1, cy - 1, cw + 2, cw + 2, 0, UiDraw.withAlpha(0xFFFFFFFF, pulse));
            }
            // Short sparkle on matches right after the reveal.
            if (state == 3 && st.revealed() && st.revealAge() < 900)
                sparkle(g, cx + cw - 1, cy + 1, 2 + (int) (st.revealAge() / 300), 0xFFFFF176);
        }

        // Hit counter under the board.
        if (seat != null && tag) {
            int ty = gy + gridH + 2;
            // The hit count is shown out of the five picks.
            Component head = Component.translatable("bidding.casino.keno.hits", got, 5)
                    .withStyle(ChatFormatting.BOLD);
            int tw = Math.round(st.font().width(head) * 0.7f) + 8;
            CasinoGfx.chip(st.g(), gx, ty, tw, 9, 0xE0080810,
                    UiDraw.withAlpha(got > 0 ? 0xFF4ADE80 : 0xFFA5B4C8, 176));
            UiDraw.scaled(g, st.font(), head, gx + 4, ty + 1.5f,
                    0.7f, got > 0 ? 0xFF4ADE80 : 0xFFA5B4C8, false);
            // After the reveal, the seat tag sits at the right end of the counter row.
            if (st.revealed()) CasinoMcRenderer.tag(st, gx + gridW - 14, ty - 1, seat, 0.7f);
        } else if (seat != null && st.revealed()) {
            CasinoMcRenderer.tag(st, x + bw / 2f, st.y() + st.h() - 11, seat, 0.65f);
        }

        // -1 for an empty seat means no ladder row lights up.
        if (ladder) kenoLadder(st, seat != null ? got : -1, x + bw + 2, w - bw - 4);
    }

    /** The paying rows as a ladder, highest hit count at the top; the row
     * matching the current hit count lights up. */
    private static void kenoLadder(CasinoRenderer.Stage st, int got, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        List<CasinoGame.Outcome> table = st.game().outcomes();
        // Only rows with a positive multiplier are counted, matching the rows drawn below.
        int rows = 0;
        for (int row = table.size() - 1; row >= 0; row--)
            if (table.get(row).multiplier() > 0) rows++;
        if (rows == 0) return;
        // Rows are clamped to 9..13 pixels, and the block is centred vertically.
        int rh = Math.max(9, Math.min(13, (st.h() - 6) / rows));
        int y = st.y() + (st.h() - rh * rows) / 2;
        // Walks from the last outcome to the first, so the highest row index is on top. The row
        // index is read as the hit count, which is why the label shows row/5 and why the lit row
        // is the one where got equals row.
        for (int row = table.size() - 1; row >= 0; row--) {
            CasinoGame.Outcome o = table.get(row);
            if (o.multiplier() <= 0) continue;
            boolean lit = got == row;
            // Forces full alpha on the tier colour.
            int color = CasinoRenderer.tierColor(o.multiplier()) | 0xFF000000;
            CasinoGfx.chip(g, x, y + 1, w, rh - 2,
                    lit ? UiDraw.withAlpha(color, 112) : 0x30000000,
                    UiDraw.withAlpha(color, lit ? 255 : 112));
            UiDraw.scaled(g, st.font(),
                    Component.literal(row + "/5").withStyle(ChatFormatting.BOLD),
                    x + 4, y + (rh - 6) / 2f, 0.7f,
                    lit ? 0xFFFFFFFF : 0xFFA5B4C8, false);
            Component mult = Component.literal(
                    CasinoManager.formatMultiplier(o.multiplier())).withStyle(ChatFormatting.BOLD);
            // Right-aligns the multiplier by subtracting its measured width at 0.75 scale from the
            // right edge.
            float mw = st.font().width(mult) * 0.75f;
            UiDraw.scaled(g, st.font(), mult, x + w - mw - 4, y + (rh - 6) / 2f, 0.75f,
                    lit ? 0xFFFFF176 : color, false);
            y += rh;
        }
    }

    // ===== tournament (bracket of mob heads) ==================================

    static void tournament(CasinoRenderer.Stage st) {
        int seats = st.n();
        int total = Math.max(1, seats);
        int[][] cols = columns(st, total);
        for (int s = 0; s < total; s++) {
            if (s > 0) divider(st, cols[s][0]);
            bracket(st, s < seats ? st.seats().get(s) : null, s, cols[s][0], cols[s][1]);
        }
    }

    /** How hard the bracket jitters around a strike at progress {@code t}:
     * a sharp flash 0..1 inside the strike window, 0 everywhere else. */
    private static float lunge(float t, float from, float to, float[] hits) {
        // Returns zero outside [from, to), so the strikes stop jolting the heads once the round
        // has resolved.
        if (t < from || t >= to) return 0f;
        float f = 0f;
        // Each hit contributes a triangle that peaks at 1 and reaches 0 at ±0.035; the strongest
        // one wins. For example, t 0.21 with hit 0.20 gives 1 - 0.01 / 0.035 ≈ 0.71.
        for (float h : hits) f = Math.max(f, 1f - clamp01(Math.abs(t - h) / 0.035f));
        return f;
    }

    private static void bracket(CasinoRenderer.Stage st, @Nullable CasinoSeat seat,
                                int seatIndex, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        // Needs eight entries: head indices of the four entrants at 0..3, the seat's own entrant
        // at 4, the semifinal winners at 5 and 6, and the champion at 7. Entries 4..7 are entrant
        // positions 0..3, not head indices.
        int[] visual = seat != null && seat.visual().length >= 8 ? seat.visual() : null;
        int nameH = visual != null && st.h() >= 44 ? 10 : 0;
        int bodyH = st.h() - 4 - nameH;
        // The slot size fits five slots across and four down, clamped to 8..26 pixels.
        int slot = Math.max(8, Math.min(Math.min(w / 5, bodyH / 4 - 1), 26));
        int by = st.y() + 2;
        float[] yc = new float[4];
        // Entrant i is centred in quarter i of the body height.
        for (int i = 0; i < 4; i++) yc[i] = by + bodyH * ((i + 0.5f) / 4f);
        // Each semifinal sits midway between its two entrants, and the final sits midway between
        // the two semifinals.
        float[] semi = {(yc[0] + yc[1]) / 2f, (yc[2] + yc[3]) / 2f};
        float finalY = (semi[0] + semi[1]) / 2f;
        // Three columns: entrants at the left edge, semifinal slots in the centre, and the final
        // slot at the right edge.
        int cA = x + 3;
        int cB = x + (w - slot) / 2;
        int cC = x + w - slot - 3;
        float t = progress(st, seat, seatIndex);
        boolean animated = visual != null && !st.joining();
        int you = visual != null ? visual[4] : -1;
        int[] winners = visual != null ? new int[]{visual[5], visual[6]} : new int[]{-1, -1};
        int champion = visual != null ? visual[7] : -1;
        boolean semiDone = animated && t >= SEMI_END;
        boolean finalDone = animated && t >= FINAL_END;
        // The crown appears at CROWN_AT before the reveal, or at once when the result is already
        // revealed.
        boolean crowned = animated && (st.revealed() || t >= CROWN_AT);
        // Bracket lines: winning paths light up once their round resolves.
        int frame = 0x40FFFFFF, lit = UiDraw.withAlpha(0xFFFFD54A, 224);
        // brA and brB are the x positions of the vertical connectors, halfway across each gap
        // between slot columns.
        int brA = cA + slot + (cB - cA - slot) / 2;
        int brB = cB + slot + (cC - cB - slot) / 2;
        // Match m pairs entrants 2m and 2m + 1.
        for (int m = 0; m < 2; m++) {
            int ia = m * 2, ib = ia + 1;
            // First round: the semifinal winner's branch lights once the semis resolve.
            for (int i = ia; i <= ib; i++) {
                boolean won = semiDone && winners[m] == i;
                int c = won ? lit : frame;
                int py = Math.round(yc[i]);
                g.fill(cA + slot, py, brA + 1, py + 1, c);
                g.fill(brA, Math.min(py, Math.round(semi[m])), brA + 1,
                        Math.max(py, Math.round(semi[m])) + 1, c);
            }
            g.fill(brA, Math.round(semi[m]), cB, Math.round(semi[m]) + 1,
                    semiDone ? lit : frame);
            // Semi -> final: the champion lane brightens at FINAL_END.
            boolean won = finalDone && champion == winners[m];
            int c = won ? lit : frame;
            g.fill(cB + slot, Math.round(semi[m]), brB + 1, Math.round(semi[m]) + 1, c);
            g.fill(brB, Math.min(Math.round(semi[m]), Math.round(finalY)), brB + 1,
                    Math.max(Math.round(semi[m]), Math.round(finalY)) + 1, c);
        }
        g.fill(brB, Math.round(finalY), cC, Math.round(finalY) + 1,
                finalDone ? lit : frame);

        int accent = seat != null ? CasinoRenderer.seatColor(seatIndex) : 0;
        float semiLunge = lunge(t, SEMI_START, SEMI_END, SEMI_HITS);
        float finalLunge = lunge(t, FINAL_START, FINAL_END, FINAL_HITS);
        long ms = st.now();
        // The four competitors in the first column.
        for (int i = 0; i < 4; i++) {
            // Without a result, entrant i simply shows head i.
            int headIndex = visual != null ? visual[i] : i;
            float px = cA, py = yc[i] - slot / 2f;
            // With no result, or during joining, the heads bob in their default order.
            if (visual == null || !animated) {
                // Idle: the heads bob out of phase.
                py += (float) Math.sin(ms / 420.0 + i * 1.7 + seatIndex) * 1.4f;
            } else if (!semiDone) {
                // Semifinal strikes jolt the heads, scaled to the slot size.
                px += semiLunge * slot * 0.30f;
                // The upper entrant of each pair moves down and the lower one moves up, so each
                // pair lunges toward its meeting line.
                py += (i % 2 == 0 ? 1 : -1) * semiLunge * slot * 0.12f;
            }
            // An entrant is out once the semis resolve, unless it is the recorded winner of its
            // match.
            boolean out = semiDone && winners[i / 2] != i;
            head(st, headIndex, px, py, slot, i == you ? accent : 0, out);
            // The cross is drawn only when the slot is at least 10 pixels.
            if (out && slot >= 10)
                UiDraw.scaledCentered(g, st.font(),
                        Component.literal("\u2716").withStyle(ChatFormatting.BOLD),
                        cA + slot / 2f + 0.5f, yc[i] - 3f, slot >= 14 ? 0.8f : 0.6f, 0xFFF87171);
        }
        // Semifinal slots: "?" during the duel, then the winner pops in.
        for (int m = 0; m < 2; m++) {
            int sy = Math.round(semi[m] - slot / 2f);
            slotFrame(st, cB, sy, slot, 0);
            if (semiDone && visual != null) {
                // easeOutBack over 0.06 of progress makes the winner pop in from 60% of the slot
                // size.
                float pop = st.revealed() ? 1f : Anim.easeOutBack(span(t, SEMI_END, 0.06f));
                int winner = winners[m];
                boolean alive = !finalDone || champion == winner;
                // Once the final has resolved, the semifinalists stop jolting.
                float q = finalDone ? 0f : finalLunge;
                float dx = finalDone ? 0f : q * slot * 0.30f;
                float dy = finalDone ? 0f : (m == 0 ? 1 : -1) * q * slot * 0.12f;
                // For example, a slot of 20 at pop 0.5 gives round(20 × 0.8) = 16, recentred
                // within the slot.
                int s = Math.max(4, Math.round(slot * lerp(0.6f, 1f, pop)));
                // visual[winner] maps the entrant position back to its head index.
                head(st, visual[winner], cB + (slot - s) / 2f + dx, semi[m] - s / 2f + dy,
                        s, winner == you ? accent : 0, !alive);
                if (!alive && slot >= 10)
                    UiDraw.scaledCentered(g, st.font(),
                            Component.literal("\u2716").withStyle(ChatFormatting.BOLD),
                            cB + slot / 2f + 0.5f, semi[m] - 3f, slot >= 14 ? 0.8f : 0.6f, 0xFFF87171);
            } else if (animated && t >= SEMI_START) {
                UiDraw.scaledCentered(g, st.font(),
                        Component.literal("?").withStyle(ChatFormatting.BOLD),
                        cB + slot / 2f + 0.5f, semi[m] - 3f, 0.7f, UiDraw.withAlpha(0xFFA5B4C8, 160));
            }
        }

        // Final slot: the champion's head, crowned at the end.
        int fy = Math.round(finalY - slot / 2f);
        slotFrame(st, cC, fy, slot, crowned ? 1 : 0);
        if (finalDone && visual != null) {
            float pop = st.revealed() ? 1f : Anim.easeOutBack(span(t, FINAL_END, 0.06f));
            int s = Math.max(4, Math.round(slot * lerp(0.6f, 1f, pop)));
            head(st, visual[champion], cC + (slot - s) / 2f, finalY - s / 2f, s,
                    champion == you ? accent : 0, false);
            // The crown sits above the final slot and scales with the slot, with a floor of 3
            // pixels of lift and 7 pixels of width.
            if (crowned) UiDraw.crown(g, cC + slot / 2, fy - Math.max(3, slot / 3),
                    Math.max(7, slot / 2), 0xFFFFD54A);
        } else if (animated && t >= FINAL_START) {
            UiDraw.scaledCentered(g, st.font(),
                    Component.literal("?").withStyle(ChatFormatting.BOLD),
                    cC + slot / 2f + 0.5f, finalY - 3f, 0.7f, UiDraw.withAlpha(0xFFA5B4C8, 160));
        }

        // A sparkle at every strike moment.
        if (animated && !st.revealed()) {
            for (float hit : SEMI_HITS)
                if (Math.abs(t - hit) < 0.02f)
                    for (int m = 0; m < 2; m++)
                        sparkle(g, cA + slot + slot / 3, Math.round(semi[m]), 2 + slot / 8, 0xFFFFF176);
            for (float hit : FINAL_HITS)
                if (Math.abs(t - hit) < 0.02f)
                    sparkle(g, cB + slot + (cC - cB - slot) / 2, Math.round(finalY), 2 + slot / 8, 0xFFFFF176);
        }

        if (seat != null) {
            // The player's skin head is drawn in the top-left corner only when the column is at
            // least 54 pixels wide.
            if (w >= 54) SkinHeads.draw(g, seat.player(), x + 2, st.y() + 1, 7);
            if (st.revealed() && nameH > 0)
                CasinoMcRenderer.tag(st, x + w / 2f, st.y() + st.h() - nameH - 1, seat, 0.65f);
        }
    }

    /** A bracket slot frame; {@code mode} 1 is the crowned final slot, drawn in gold. */
    private static void slotFrame(CasinoRenderer.Stage st, int cx, int cy, int slot, int mode) {
        // Any mode other than 1 draws the plain grey frame.
        int frame = mode != 1 ? 0x55A5B4C8 : 0xFFFFD54A;
        CasinoGfx.chip(st.g(), cx - 1, cy - 1, slot + 2, slot + 2,
                mode == 1 ? 0x40F59E0B : 0x30000000, UiDraw.withAlpha(frame, mode == 1 ? 224 : 128));
    }

    /** A mob head with an optional {@code ring} accent; {@code loser} dims it. */
    private static void head(CasinoRenderer.Stage st, int headIndex, float cx, float cy,
                             int slot, int ring, boolean loser) {
        GuiGraphicsExtractor g = st.g();
        // A ring of 0 means no accent; callers pass a non-zero ring only for the seat's own
        // entrant.
        if (ring != 0) {
            CasinoGfx.chip(g, Math.round(cx) - 1, Math.round(cy) - 1, slot + 2, slot + 2,
                    UiDraw.withAlpha(ring, 48), UiDraw.withAlpha(ring, 224));
        }
        CasinoRenderer.drawItem(g, mob(headIndex), cx, cy, slot);
        // Losers are covered with a dark translucent square the size of the slot.
        if (loser) g.fill(Math.round(cx), Math.round(cy), Math.round(cx) + slot, Math.round(cy) + slot,
                0xA0101018);
    }

    // ===== lottery (drum, falling ball, zone strip) ===========================

    static void lottery(CasinoRenderer.Stage st) {
        GuiGraphicsExtractor g = st.g();
        int seats = st.n();
        int drums = Math.max(1, seats);
        long jackpot = CasinoManager.get().pot();
        // The pot banner appears only for the jackpot game, only when the config pays into the
        // pot, and only on stages at least 34 pixels tall. Its 11 pixels come out of the bottom of
        // every drum.
        boolean published = st.h() >= 34 && st.game() == CasinoGame.JACKPOT
                && CasinoConfig.get().potPercent > 0;
        int potH = published ? 11 : 0;
        int[][] cols = columns(st, drums);
        for (int s = 0; s < drums; s++) {
            if (s > 0) divider(st, cols[s][0]);
            drum(st, s < seats ? st.seats().get(s) : null, s, drums,
                    cols[s][0], st.y(), cols[s][1], st.h() - potH);
        }
        if (published) {
            String amount = jackpot > 0 ? Money.format(jackpot) : "$0.00";
            Component ad = Component.literal("\u2605 ").append(
                            Component.translatable("bidding.casino.pot", amount).withStyle(ChatFormatting.BOLD))
                    .append(Component.literal(" \u2605"));
            float s = 0.75f;
            int tagW = Math.round(st.font().width(ad) * s) + 12;
            int tagX = st.x() + (st.w() - tagW) / 2;
            int tagY = st.y() + st.h() - 9;
            // The gold border's alpha pulses around 128 ± 127 following UiDraw.pulse(750).
            CasinoGfx.chip(g, tagX, tagY - 1, tagW, 9, 0x80300A0E,
                    UiDraw.withAlpha(0xFFFFD54A, CasinoRenderer.q(Math.round(128 + 127 * UiDraw.pulse(750)))));
            UiDraw.scaledCentered(g, st.font(), ad, st.x() + st.w() / 2f, tagY + 0.5f,
                    s, jackpot > 0 ? 0xFFFFF176 : 0xFFA5B4C8);
        }
    }

    private static int zoneColor(int multiplier) {
        // Zones paying nothing get a slate colour; paying zones use the rarity colour for their
        // multiplier.
        return multiplier <= 0 ? 0xFF334155 : CasinoMcRenderer.rarity(multiplier);
    }

    private static void drum(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int seatIndex,
                             int drums, int dx, int dy, int dw, int dh) {
        GuiGraphicsExtractor g = st.g();
        List<CasinoGame.Outcome> outcomes = st.game().outcomes();
        long now = st.now();
        boolean idle = st.joining() || seat == null;
        float t = progress(st, seat, seatIndex);
        boolean revealed = st.revealed() && seat != null;
        // visual[0] is the ticket position, counted from 1 within the total weight; without a
        // result the ball aims at position 1.
        int position = seat != null && seat.visual().length > 0 ? seat.visual()[0] : 1;
        int totalWeight = 0;
        // Each outcome weighs at least 1, so zero or negative weights still get a one-ticket zone,
        // and the total is never zero for the divisions below.
        for (CasinoGame.Outcome o : outcomes) totalWeight += Math.max(1, o.weight());
        totalWeight = Math.max(1, totalWeight);
        // hot marks a jackpot: any pot payout, or outcome 0 paying at least the game's top
        // multiplier. seat is non-null whenever revealed is true.
        boolean hot = revealed && (seat.potWon() > 0
                || (seat.outcome() == 0 && seat.multiplier() > 0
                && seat.multiplier() >= st.game().maxMultiplier()));

        // A single wide drum gets a zone legend beside it; a single medium one
        // gets multiplier labels under the strip.
        boolean side = drums == 1 && dw >= 200 && dh >= 70;
        boolean stacked = !side && drums == 1 && dw >= 120 && dh >= 56;
        int barH = dh >= 44 ? 6 : 4;
        // The strip sits at the bottom and is raised 8 pixels when labels go underneath it.
        int barY = dy + dh - 3 - barH - (stacked ? 8 : 0);
        int barW = Math.min(dw - 10, 200);
        int barX = dx + (dw - barW) / 2;
        // Size the drum to the space above the strip.
        int ball = Math.max(4, Math.min(7, dh / 9));
        // This is the room above the strip for the drum's diameter, leaving two ball heights of
        // space for the falling ball.
        int maxR = barY - ball * 2 - 3 - dy;
        // The radius is half that room, capped at 20% of the width for a single drum or just under
        // half the column otherwise, and never below 8.
        int r = Math.max(8, Math.min(maxR / 2, drums == 1 ? Math.round(dw * 0.20f) : dw / 2 - 4));
        int hub = side ? dx + Math.round(dw * 0.32f) : dx + dw / 2;
        int hubY = dy + 2 + r;
        // If the drum would reach the strip, it is lifted so its bottom sits 2 pixels above the
        // strip. Its centre still never rises above half a radius below the top.
        if (hubY + r > barY - 2) hubY = Math.max(dy + 2 + r / 2, barY - 2 - r);

        if (hot) UiDraw.rays(g, hub, hubY, Math.round(r * 2.4f),
                0xFFFFD54A, 117, 37, st.revealAge());
        // Drum body.
        CasinoGfx.disc(g, hub, hubY + 2, r + 1, 0x40000000);
        CasinoGfx.disc(g, hub, hubY, r, seat != null ? CasinoRenderer.seatColor(seatIndex) : 0xFFB8892E);
        CasinoGfx.disc(g, hub, hubY, r - 1, 0xFF2A0B33);
        CasinoGfx.disc(g, hub, hubY, r - 2, 0xFF1A0620);
        // Balls orbit inside the drum and settle to the bottom after the reveal.
        float gravity = idle ? 0.6f : revealed ? 0f : t < 0.53999996f ? 2.4f : 1f;
        // After the reveal the orbit angle is taken at the reveal time, so the balls settle from
        // where they were when the result arrived.
        long simTime = revealed && st.round() != null ? st.round().revealedAtMs() : now;
        // settle eases the balls from their orbit to the resting heap over 500 ms after the
        // reveal.
        float settle = revealed ? CasinoRenderer.smooth(st.revealAge() / 500f) : 0f;
        // Between 8 and 16 balls are drawn; a radius of 20 gives 20 / 2 + 6 = 16.
        int ballCount = Math.max(8, Math.min(16, r / 2 + 6));
        int br = Math.max(2, Math.min(5, r / 9));
        long orderingSeed = seat != null ? seat.id() : st.seed();
        for (int i = 0; i < ballCount; i++) {
            // A per-ball hash of the seat id, or of the stage seed for an empty seat, fixes each
            // ball's distance and speed, so the pattern stays stable from frame to frame.
            long h = CasinoRenderer.hash(orderingSeed * 31 + i * 7919L);
            float d1 = Math.floorMod(h, 1000) / 1000f;
            float speed = 0.0006f + 0.0007f * (Math.floorMod(h >> 10, 1000) / 1000f);
            // Starting angles are spaced by the golden angle (about 2.4 rad); even balls orbit one
            // way and odd balls the other.
            double angle = i * 2.399 + simTime * speed * (i % 2 == 0 ? 1 : -1) * gravity;
            // The orbit distance ranges from 25% to 95% of the inner radius minus one ball radius.
            double dist = (r - 3 - br) * (0.25 + 0.7 * d1);
            float fx = (float) (hub + Math.cos(angle) * dist);
            float fy = (float) (hubY + Math.sin(angle) * dist);
            // Resting spots pack seven balls per row across the drum bottom, with rows stacking
            // upward and slight jitter.
            float sx = hub + (i % 7 - 3) * (2 * br + 1) + (d1 - 0.5f) * br;
            float sy = hubY + r - 3 - br - (i / 7) * (2 * br - 1) - (i % 3) * 0.6f;
            int bx = Math.round(lerp(fx, sx, settle));
            int by = Math.round(lerp(fy, sy, settle));
            // Colours rotate by seat index so that neighbouring drums differ.
            int ballColor = DRUM_BALLS[(i + seatIndex) % DRUM_BALLS.length];
            CasinoGfx.disc(g, bx, by, br, ballColor);
            g.fill(bx - br / 2, by - br / 2, bx - br / 2 + 1, by - br / 2 + 1, 0xCCFFFFFF);
        }
        // Glass highlight and rim ring.
        CasinoGfx.ellipse(g, hub - r * 2 / 5, hubY - r * 2 / 5, Math.max(2, r / 6), Math.max(1, r / 10),
                0x38FFFFFF);
        CasinoGfx.ring(g, hub, hubY, r, 12, 0x30FFFFFF);

        // Multiplier zones sized by outcome weight, cached as one layer keyed by layout.
        StringBuilder key = new StringBuilder("lbar|").append(barW).append('|').append(barH);
        int[] zoneX = new int[outcomes.size() + 1];
        int cum = 0;
        for (int i = 0; i < outcomes.size(); i++) {
            // Zone i starts at its cumulative weight share: weights 3, 5 and 12 over a width of
            // 200 give starts at 0, 30 and 80.
            zoneX[i] = Math.round(barW * ((float) cum / totalWeight));
            cum += Math.max(1, outcomes.get(i).weight());
            key.append('|').append(zoneX[i]).append(':')
                    .append(Integer.toHexString(zoneColor(outcomes.get(i).multiplier())));
        }
        // This sentinel end lets zone i span zoneX[i]..zoneX[i + 1].
        zoneX[outcomes.size()] = barW;
        int[] zoneColors = new int[outcomes.size()];
        for (int i = 0; i < outcomes.size(); i++) zoneColors[i] = zoneColor(outcomes.get(i).multiplier());
        CasinoGfx.layer(g, key.toString(), barX, barY, barW, barH, c -> {
            c.roundRect(0, 0, barW, barH, 0xFF0B0714);
            for (int i = 0; i < zoneColors.length; i++) {
                // Zones are inset one pixel from the strip edge and are at least one pixel wide,
                // even when their share rounds to zero.
                int x0 = Math.max(1, zoneX[i]), x1 = Math.min(barW - 1, Math.max(x0 + 1, zoneX[i + 1]));
                c.fill(x0, 1, x1, barH - 1, zoneColors[i]);
                c.fill(x0, 1, x1, 2, 0x55FFFFFF); // glass highlight
                if (i > 0) c.fill(x0, 1, x0 + 1, barH - 1, 0xAA000000); // separators
            }
            c.roundOutline(0, 0, barW, barH, 0x88000000);
        });

        // Multiplier labels under zones wide enough to hold them.
        if (stacked) {
            for (int i = 0; i < outcomes.size(); i++) {
                // Labels go only under zones at least 18 pixels wide.
                int zw = zoneX[i + 1] - zoneX[i];
                if (zw < 18) continue;
                CasinoGame.Outcome o = outcomes.get(i);
                Component label = Component.literal(o.multiplier() > 0
                        ? CasinoManager.formatMultiplier(o.multiplier()) : "\u2716").withStyle(ChatFormatting.BOLD);
                UiDraw.scaledCentered(g, st.font(), label, barX + zoneX[i] + zw / 2f, barY + barH + 2,
                        0.6f, UiDraw.withAlpha(zoneColors[i] | 0xFF000000, 224));
            }
            // When the first zone pays but is too narrow for its label, a gold star marks it
            // instead.
            if (!outcomes.isEmpty() && outcomes.getFirst().multiplier() > 0 && zoneX[1] - zoneX[0] < 18)
                UiDraw.scaledCentered(g, st.font(), Component.literal("\u2605"),
                        barX + (zoneX[1] + zoneX[0]) / 2f + 0.5f, barY + barH + 2, 0.6f, 0xFFFFD54A);
        }

        // Side legend: each zone's number range plus the rarity-colored payout,
        // the hit row highlighted after the reveal.
        if (side) {
            int lx = hub + r + 14;
            int rows = outcomes.size();
            // Rows split the height above the strip among the outcomes, clamped to 9..13 pixels.
            int rowH = Math.max(9, Math.min(13, (barY - dy - 6) / Math.max(1, rows)));
            int ly = dy + (barY - dy - rowH * rows) / 2;
            int rangeStart = 0;
            for (int i = 0; i < rows; i++) {
                CasinoGame.Outcome o = outcomes.get(i);
                // Ticket ranges follow the same weights as the strip, so weights 3 then 5 read 1–3
                // and 4–8; a one-ticket zone shows a single number.
                int ticketLo = rangeStart + 1, ticketHi = rangeStart + Math.max(1, o.weight());
                rangeStart = ticketHi;
                String range = ticketLo == ticketHi ? String.valueOf(ticketLo)
                        : ticketLo + "\u2013" + ticketHi;
                int color = zoneColors[i] | 0xFF000000;
                boolean hit = revealed && seat.outcome() == i;
                // The legend runs from the right of the drum to 6 pixels short of the column's
                // right edge.
                int lw = dx + dw - 6 - lx;
                CasinoGfx.chip(g, lx, ly + 1, lw, rowH - 2,
                        hit ? UiDraw.withAlpha(color, 112) : 0x30000000,
                        UiDraw.withAlpha(color, hit ? 255 : 128));
                UiDraw.scaled(g, st.font(), Component.literal(range).withStyle(ChatFormatting.BOLD),
                        lx + 4, ly + (rowH - 6) / 2f, 0.7f,
                        hit ? 0xFFFFFFFF : 0xFFA5B4C8, false);
                Component mult = Component.literal(o.multiplier() > 0
                        ? CasinoManager.formatMultiplier(o.multiplier()) : "\u2716").withStyle(ChatFormatting.BOLD);
                float mw = st.font().width(mult) * 0.75f;
                UiDraw.scaled(g, st.font(), mult, lx + lw - mw - 4, ly + (rowH - 6) / 2f, 0.75f,
                        hit ? 0xFFFFF176 : color, false);
                ly += rowH;
            }
        }

        // Falling ball, landing marker and the result flash.
        if (!idle) {
            // The ball aims at the middle of its ticket, clamped inside the strip: position 7 of
            // 20 gives 6.5 / 20 = 0.325 of the strip width.
            float center = Math.max(0.01f, Math.min(0.99f, (position - 0.5f) / totalWeight));
            int mx = barX + Math.round(barW * center);
            int pr = Math.max(4, Math.min(7, r / 2 + 1));
            int row = seat.outcome();
            // The ball takes its zone's colour; an outcome index outside the table falls back to
            // the no-pay colour.
            int ballColor = zoneColor(row >= 0 && row < outcomes.size() ? outcomes.get(row).multiplier() : 0);
            // drop grows the ball from 40% to full size over 0.52..0.58 at the drum bottom.
            // bounceT then carries it to the strip by LOTTERY_LAND.
            float drop = revealed ? 1f : span(t, 0.52f, 0.06f);
            float bounceT = revealed ? 1f : span(t, LOTTERY_BALL, LOTTERY_LAND - LOTTERY_BALL);
            if (drop > 0f) {
                float restY = barY - pr - 1, fromY = hubY + r - pr - 2;
                // Horizontal travel eases smoothly, while the vertical fall follows bounceT
                // squared so the ball speeds up as it drops.
                float fx = lerp(hub, mx, CasinoRenderer.smooth(bounceT));
                float fy = lerp(fromY, restY, bounceT * bounceT); // falling = g·t²
                if (bounceT >= 1f && !revealed) { // two damped bounces on the strip
                    float b = span(t, LOTTERY_LAND, 0.05f);
                    // |sin(2πb)| traces two humps over 0.05 of progress, starting from a 3-pixel
                    // peak and shrinking with (1 - b).
                    fy -= (float) Math.abs(Math.sin(b * Math.PI * 2)) * 3 * (1 - b);
                }
                int rr = Math.max(2, Math.round(pr * Math.min(1f, 0.4f + drop * 0.6f)));
                int bxp = Math.round(fx), byp = Math.round(fy);
                CasinoGfx.glowDisc(g, bxp, byp, rr + 3, UiDraw.withAlpha(ballColor, 96));
                CasinoGfx.disc(g, bxp, byp, rr, 0xFFFFFFFF);
                CasinoGfx.disc(g, bxp, byp, Math.max(1, rr - 1), ballColor | 0xFF000000);
                // The ticket number appears once the fall has begun.
                if (bounceT > 0.05f || revealed) {
                    Component num = Component.literal(String.valueOf(position)).withStyle(ChatFormatting.BOLD);
                    float ns = rr >= 6 ? 0.6f : 0.5f;
                    UiDraw.scaledCentered(g, st.font(), num, bxp + 0.5f, byp - 3.5f * ns, ns, 0xFFFFFFFF);
                }
                if (bounceT >= 1f || revealed)
                    g.fill(mx, barY - 1, mx + 1, barY + barH + 1, 0xFFFFFFFF); // landing marker
            }
            if (revealed) {
                // The flash reads JACKPOT for a hot result, the multiplier when the seat won, and
                // a cross otherwise.
                Component flash = Component.literal(hot ? "\u2605 JACKPOT \u2605"
                        : seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716")
                        .withStyle(ChatFormatting.BOLD);
                float s = 0.74f;
                int fw = Math.round(st.font().width(flash) * s) + 10;
                int fy = hubY - 4;
                CasinoGfx.chip(g, hub - fw / 2, fy, fw, 11,
                        hot ? 0xFFFFD54A : seat.won() ? 0xFF16A34A : 0xFF991B1B,
                        hot ? 0xFFFFF176 : 0xFFFFFFFF);
                UiDraw.scaledCentered(g, st.font(), flash, hub + 0.5f, fy + 2.5f, s,
                        hot ? 0xFF1A1020 : 0xFFFFFFFF);
            }
        } else {
            // Idle: the drum cycles its "?".
            int dots = (int) ((now / 600) % 3);
            // Shows one to three question marks, changing every 600 ms.
            UiDraw.scaledCentered(g, st.font(), Component.literal("?".repeat(1 + dots)),
                    hub + 0.5f, hubY - 3f, 0.8f, UiDraw.withAlpha(0xFFF8FAFC, 144));
        }
        // The skin head is drawn only for a real seat in a column at least 54 pixels wide.
        if (seat != null && dw >= 54) SkinHeads.draw(g, seat.player(), dx + 3, dy + 3, 7);
    }

    /**
     * Seven ball colours for the drum, indexed cyclically.
     */
    private static final int[] DRUM_BALLS = {
            0xFFEF4444, 0xFF3B82F6, 0xFF22C55E, 0xFFF59E0B, 0xFFA855F7, 0xFFEC4899, 0xFF14B8A6};
}
