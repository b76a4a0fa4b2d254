package de.dormefen.biddingcasino;

import static de.dormefen.biddingcasino.CasinoClassicRenderer.clamp01;
import static de.dormefen.biddingcasino.CasinoClassicRenderer.lerp;
import static de.dormefen.biddingcasino.CasinoClassicRenderer.progress;
import static de.dormefen.biddingcasino.CasinoClassicRenderer.span;
import static de.dormefen.biddingcasino.CasinoClassicRenderer.sparkle;
import static de.dormefen.biddingcasino.CasinoRenderer.GOLD;
import static de.dormefen.biddingcasino.CasinoRenderer.GOLD_BRIGHT;
import static de.dormefen.biddingcasino.CasinoRenderer.LOSE;
import static de.dormefen.biddingcasino.CasinoRenderer.MUTED;
import static de.dormefen.biddingcasino.CasinoRenderer.TEXT;
import static de.dormefen.biddingcasino.CasinoRenderer.WIN;

import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Canvas renderers for the Minecraft-themed stages: slots, crate, fishing, target, shells, arena,
 * mines and blackjack, plus the shared result tag, rarity colour and item slot. Every event is keyed
 * on the seat's own progress and sits exactly on its cue in CasinoSounds.
 */
final class CasinoMcRenderer {

    // ===== motion timing (fractions of a seat's roll, the cue times of CasinoSounds) ==========

    /** Reel k stops with its clack at SLOT_FIRST + k·SLOT_STEP; the last one at 0.80. */
    static final float SLOT_FIRST = 0.46f, SLOT_STEP = 0.17f, SLOT_LAST = SLOT_FIRST + SLOT_STEP * 2;
    /** Crate ticks: tick k of 40 sounds at CRATE_FIRST + CRATE_SPAN·(1 − (1 − k/40)^0.2). */
    static final float CRATE_FIRST = 0.06f, CRATE_SPAN = 0.86f;
    static final int CRATE_TICKS = 40;
    /** Cast, splash, bite and reel-in cues; the catch lands in its slot at FISH_LAND. */
    static final float FISH_CAST = 0.01f, FISH_SPLASH = 0.15f, FISH_BITE = 0.58f, FISH_REEL = 0.66f,
            FISH_LAND = 0.80f;
    static final float ARROW_SHOT = 0.15f, ARROW_HIT = 0.60f;
    /** Swap k thumps at SHELL_FIRST + k·SHELL_SPAN/swaps; the picked shell lifts at SHELL_LIFT. */
    static final float SHELL_FIRST = 0.20f, SHELL_SPAN = 0.55f, SHELL_LIFT = 0.86f;
    /** Exchange k spans ARENA_SPAN/hits from ARENA_FIRST, its blow lands at ARENA_IMPACT of it. */
    static final float ARENA_FIRST = 0.08f, ARENA_SPAN = 0.78f, ARENA_IMPACT = 0.4f;
    /** The last pickaxe step (the won layer or the lava) always falls here. */
    static final float MINES_END = 0.86f;
    /** Card event k of v[0] + v[1] + 1 at BJ_FIRST + k·BJ_SPAN/events. */
    static final float BJ_FIRST = 0.04f, BJ_SPAN = 0.80f;

    private CasinoMcRenderer() {}

    // ===== shared pieces =======================================================

    /** One seat's board inside its column. */
    private interface Board {
        void draw(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int index, int x, int w);
    }

    /** One board per seat in equal columns; an empty table draws one idle board. */
    private static void perSeat(CasinoRenderer.Stage st, Board board) {
        int total = Math.max(1, st.n());
        int[][] cols = CasinoClassicRenderer.columns(st, total);
        for (int i = 0; i < total; i++) {
            if (i > 0) CasinoClassicRenderer.divider(st, cols[i][0]);
            CasinoSeat seat = seat(st, i);
            board.draw(st, seat, i, cols[i][0], cols[i][1]);
            if (seat != null && cols[i][1] >= 54) SkinHeads.draw(st.g(), seat.player(), cols[i][0] + 2, st.y() + 1, 7);
        }
    }

    private static @Nullable CasinoSeat seat(CasinoRenderer.Stage st, int i) {
        return i < st.n() ? st.seats().get(i) : null;
    }

    /**
     * The seat's visual once the round has left joining (it is rolled when the seat is taken, so
     * it would give the result away) and when it has at least {@code min} entries.
     */
    private static int @Nullable [] visual(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int min) {
        return seat != null && !st.joining() && seat.visual().length >= min ? seat.visual() : null;
    }

    private static CasinoGame.@Nullable Outcome row(CasinoRenderer.Stage st, int row) {
        List<CasinoGame.Outcome> table = st.game().outcomes();
        return row >= 0 && row < table.size() ? table.get(row) : null;
    }

    private static int mult(CasinoGame.@Nullable Outcome o) {
        return o != null ? o.multiplier() : 0;
    }

    private static ItemStack item(CasinoGame.@Nullable Outcome o, String fallback) {
        return CasinoItems.stack(o != null && o.item() != null ? o.item() : fallback);
    }

    /** The poker label's ladder: gold for a big profit, green for a profit, grey for money back, red for a loss. */
    private static int resultColor(CasinoSeat seat) {
        return seat.profit() ? (seat.multiplier() >= CasinoRenderer.BIG_WIN ? GOLD : WIN)
                : seat.won() ? MUTED : LOSE;
    }

    private static String multText(int multiplier) {
        return multiplier > 0 ? CasinoManager.formatMultiplier(multiplier) : "\u2716";
    }

    /** Reserved result band under a board: 11 px when the stage is tall enough for a line. */
    private static int band(CasinoRenderer.Stage st, @Nullable CasinoSeat seat) {
        return seat != null && st.h() >= 40 ? 11 : 0;
    }

    /** A seat's result under its board, or only the compact tag after the reveal when there is no band. */
    private static void footer(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int x, int w,
                               float t, float doneAt) {
        if (seat == null) return;
        if (band(st, seat) > 0) result(st, seat, x, w, st.y() + st.h() - 10, t, doneAt);
        else if (st.revealed()) tag(st, x + w / 2f, st.y() + st.h() - 11, seat, 0.65f);
    }

    /**
     * A result line centred in (x, w) at {@code y}: dots while the seat still plays, then its row
     * name with the multiplier (or ✖) once its last event has passed.
     */
    private static void result(CasinoRenderer.Stage st, CasinoSeat seat, int x, int w, int y, float t, float doneAt) {
        GuiGraphicsExtractor g = st.g();
        float cx = x + w / 2f;
        if (!st.revealed() && t < doneAt) {
            String dots = ".".repeat(1 + (int) ((st.now() / 250) % 3));
            UiDraw.scaledCentered(g, st.font(), Component.literal(dots), cx, y + 1, 0.7f, MUTED);
            return;
        }
        Component label = Component.empty().append(st.game().rowName(seat.outcome()))
                .append(" " + (seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716"))
                .withStyle(ChatFormatting.BOLD);
        int color = resultColor(seat);
        Component clipped = UiDraw.ellipsize(st.font(), label, Math.round((w - 8) / 0.7f));
        int tw = Math.round(st.font().width(clipped) * 0.7f) + 8;
        CasinoGfx.chip(g, Math.round(cx - tw / 2f), y - 1, tw, 10, 0xE0080810, UiDraw.withAlpha(color, 208));
        UiDraw.scaledCentered(g, st.font(), clipped, cx + 0.5f, y + 1.5f, 0.7f, color);
    }

    /**
     * Compact result chip of one seat, centred on {@code x} with its top at {@code y}: the paid
     * multiplier, or ✖ for nothing back. Drawn only after the reveal; a shared table marks it
     * with the seat colour.
     */
    static void tag(CasinoRenderer.Stage st, float x, float y, CasinoSeat seat, float scale) {
        if (!st.revealed()) return;
        GuiGraphicsExtractor g = st.g();
        Component label = Component.literal(seat.won() ? CasinoManager.formatMultiplier(seat.multiplier()) : "\u2716")
                .withStyle(ChatFormatting.BOLD);
        int color = resultColor(seat);
        int w = Math.round(st.font().width(label) * scale) + 8;
        int h = Math.round(9 * scale) + 4;
        int left = Math.round(x - w / 2f), top = Math.round(y);
        CasinoGfx.chip(g, left, top, w, h, 0xE0080810, UiDraw.withAlpha(color, 208));
        int index = st.seats().indexOf(seat);
        if (index >= 0 && st.n() > 1)
            g.fill(left + 2, top + h - 1, left + w - 2, top + h, CasinoRenderer.seatColor(index));
        UiDraw.scaledCentered(g, st.font(), label, x + 0.5f, y + 2.5f, scale, color);
    }

    /**
     * Opaque colour of a multiplier, on the same tiers as the wheel and keno ladder (slate under
     * the stake up to red at ×20). Nothing back is a neutral grey that still reads as text.
     */
    static int rarity(int multiplier) {
        return multiplier <= 0 ? 0xFF4B5563 : CasinoRenderer.tierColor(multiplier);
    }

    /**
     * An inventory slot of {@code size}×{@code size} at (x, y): dark bevelled well tinted and
     * framed in {@code color}. {@code highlight} turns the frame gold and adds a pulsing glow.
     * The caller draws the item into the inner (x+1, y+1, size−2) square.
     */
    static void slot(GuiGraphicsExtractor g, int x, int y, int size, int color, boolean highlight) {
        if (size < 4) return;
        if (highlight)
            CasinoGfx.glow(g, x, y, size, size, GOLD, CasinoRenderer.q(Math.round(128 + 127 * UiDraw.pulse(700))));
        int frame = highlight ? GOLD_BRIGHT : color;
        CasinoGfx.layer(g, "mcslot|" + size + "|" + Integer.toHexString(color) + "|" + highlight,
                x, y, size, size, c -> {
            c.fill(0, 0, size, size, 0xFF10141C);
            c.fill(1, 1, size - 1, size - 1, UiDraw.withAlpha(color, 0x30));
            c.fill(1, 1, size - 1, 2, 0x70000000);                 // dark top bevel
            c.fill(1, 2, 2, size - 1, 0x70000000);                 // dark left bevel
            c.fill(2, size - 2, size - 1, size - 1, 0x30FFFFFF);   // light bottom bevel
            c.fill(size - 2, 2, size - 1, size - 2, 0x30FFFFFF);   // light right bevel
            c.fill(0, 0, size, 1, frame);
            c.fill(0, size - 1, size, size, frame);
            c.fill(0, 1, 1, size - 1, frame);
            c.fill(size - 1, 1, size, size - 1, frame);
        });
    }

    /** Results beside a single wide board: a legend of {@code rows} until the round runs, then the seat rows. */
    private static void panel(CasinoRenderer.Stage st, int x, List<Integer> rows) {
        int w = st.x() + st.w() - x - 2;
        CasinoRenderer.sidePanel(st, x, w, i -> {
            CasinoSeat seat = st.seats().get(i);
            return new CasinoRenderer.SideRow(rowLabel(st, seat.outcome(), seat.multiplier()), rarity(seat.multiplier()));
        }, () -> {
            List<CasinoRenderer.SideRow> legend = new ArrayList<>();
            for (int row : rows) {
                int m = mult(row(st, row));
                legend.add(new CasinoRenderer.SideRow(UiDraw.ellipsize(st.font(), rowLabel(st, row, m),
                        Math.round((w - 11) / 0.72f)), rarity(m)));
            }
            return legend;
        });
    }

    private static Component rowLabel(CasinoRenderer.Stage st, int row, int multiplier) {
        return Component.literal(multText(multiplier) + " ").append(st.game().rowName(row));
    }

    private static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int k = 0; k <= steps; k++) {
            int px = Math.round(x0 + (x1 - x0) * k / steps), py = Math.round(y0 + (y1 - y0) * k / steps);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    /** Text alpha is kept above the point where Minecraft treats a colour as opaque. */
    private static int fade(int color, float alpha) {
        return UiDraw.withAlpha(color, Math.max(24, Math.round(255 * clamp01(alpha))));
    }

    // ===== slots ===============================================================

    static void slots(CasinoRenderer.Stage st) {
        boolean side = st.n() <= 1 && st.w() >= 180 && st.h() >= 30;
        if (!side) {
            perSeat(st, CasinoMcRenderer::machine);
            return;
        }
        List<Integer> paying = new ArrayList<>();
        for (int row : CasinoGame.symbolRows(st.game().outcomes()))
            if (mult(row(st, row)) > 0) paying.add(row);
        int mw = Math.round(st.w() * 0.58f);
        panel(st, st.x() + mw + 6, paying);
        CasinoSeat seat = seat(st, 0);
        machine(st, seat, 0, st.x(), mw);
        if (seat != null) SkinHeads.draw(st.g(), seat.player(), st.x() + 2, st.y() + 1, 7);
    }

    private static void machine(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        List<CasinoGame.Outcome> table = st.game().outcomes();
        // Reel values are positions among the item rows (symbolRows), not row indices.
        List<Integer> symbols = CasinoGame.symbolRows(table);
        int count = symbols.size();
        int[] v = visual(st, seat, 3);
        float t = progress(st, seat, i);
        int avail = st.h() - 6 - band(st, seat);
        int lever = w >= 60 ? 6 : 0;
        int cell = Math.max(8, Math.min(28, Math.min((w - 10 - lever) / 3, avail)));
        int gap = Math.max(1, cell / 8);
        int rowW = cell * 3 + gap * 2;
        int left = x + (w - rowW - lever) / 2;
        int top = st.y() + 3 + Math.max(0, (avail - cell) / 2);
        boolean stopped = v != null && t >= SLOT_LAST;
        boolean win = stopped && seat.profit();
        int accent = seat != null ? CasinoRenderer.seatColor(i) : 0xFFFF5CAA;
        CasinoGfx.chip(g, left - 3, top - 3, rowW + 6, cell + 6, 0xD0140A18, UiDraw.withAlpha(accent, 150));
        if (lever > 0) {
            // Pulled with the first cue, back up before the first reel stops.
            float pull = v == null ? 0f : span(t, 0.01f, 0.05f) - span(t, 0.10f, 0.10f);
            int lx = left + rowW + 5, pivot = top + cell / 2;
            int ky = top + Math.round(pull * (cell - 4));
            g.fill(lx, Math.min(ky, pivot), lx + 1, Math.max(ky, pivot) + 1, 0xFF94A3B8);
            CasinoGfx.disc(g, lx, ky, 2, 0xFFEF4444);
        }
        long seed = seat != null ? seat.id() : st.seed();
        for (int k = 0; k < 3; k++) {
            int rx = left + k * (cell + gap);
            float stop = SLOT_FIRST + SLOT_STEP * k;
            boolean landed = v != null && t >= stop;
            CasinoGame.Outcome o = landed && count > 0 ? row(st, symbols.get(Math.clamp(v[k], 0, count - 1))) : null;
            slot(g, rx, top, cell, landed ? rarity(mult(o)) : 0xFF64748B, win);
            if (count > 0) {
                g.enableScissor(rx + 1, top + 1, rx + cell - 1, top + cell - 1);
                if (o != null) {
                    // Settles from half a symbol above with a slight overshoot.
                    float e = st.revealed() ? 1f : Anim.easeOutBack(span(t, stop, 0.06f));
                    CasinoRenderer.drawItem(g, item(o, "minecraft:barrier"), rx + 1, top + 1 + (e - 1f) * cell * 0.5f, cell - 2);
                } else {
                    // Symbols scroll down the window: fast while spinning, a slow drift while idle.
                    float pos = v != null ? t * 38f + k * 0.37f : (st.now() % 600_000L) / 1500f + k * 0.41f + i;
                    int base = (int) Math.floor(pos);
                    for (int d = 0; d < 2; d++) {
                        int sym = symbols.get((int) Math.floorMod(CasinoRenderer.hash(seed * 31 + k * 7919L + base + d), (long) count));
                        CasinoRenderer.drawItem(g, item(table.get(sym), "minecraft:barrier"),
                                rx + 1, top + 1 + (pos - base - d) * cell, cell - 2);
                    }
                }
                g.disableScissor();
            }
            CasinoRenderer.reelShade(g, rx + 1, top + 1, cell - 2, cell - 2);
            if (stopped && !seat.won()) g.fill(rx + 1, top + 1, rx + cell - 1, top + cell - 1, 0x75000000);
            if (win && st.revealed() && st.revealAge() < 900)
                sparkle(g, rx + cell - 3, top + 2, 2 + (int) (st.revealAge() / 300), GOLD_BRIGHT);
        }
        int payline = win ? UiDraw.withAlpha(GOLD, CasinoRenderer.q(Math.round(160 + 95 * UiDraw.pulse(600))))
                : stopped ? 0x60FFFFFF : 0x30FFFFFF;
        g.fill(left - 2, top + cell / 2, left + rowW + 2, top + cell / 2 + 1, payline);
        footer(st, seat, x, w, t, SLOT_LAST);
    }

    // ===== crate ===============================================================

    static void crate(CasinoRenderer.Stage st) {
        int lanes = Math.max(1, st.n());
        int lh = st.h() / lanes;
        for (int i = 0; i < lanes; i++) lane(st, seat(st, i), i, st.y() + i * lh, lh, lanes == 1);
    }

    /** One seat's prize strip: a lane per seat, or the whole stage for a single one. */
    private static void lane(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int y, int h, boolean single) {
        GuiGraphicsExtractor g = st.g();
        List<CasinoGame.Outcome> table = st.game().outcomes();
        int[] v = visual(st, seat, 1);
        float t = progress(st, seat, i);
        // A lane tall enough gets its own result line, a thin one only the tag.
        int bandH = single ? band(st, seat) : h >= 30 ? 10 : 0;
        int head = single || seat == null ? 0 : Math.min(8, h - 3);
        if (!single) CasinoGfx.chip(g, st.x() + 1, y, st.w() - 2, h - 1, UiDraw.withAlpha(CasinoRenderer.seatColor(i), 0x1C), 0);
        if (head > 0) SkinHeads.draw(g, seat.player(), st.x() + 3, y + (h - head) / 2, head);
        int sx = st.x() + (head > 0 ? head + 6 : 2), sw = st.x() + st.w() - 2 - sx;
        int ts = Math.max(6, Math.min(single ? 30 : 22, h - 5 - bandH));
        int pitch = ts + 2;
        int mx = sx + sw / 2;
        int ty = y + Math.max(1, (h - bandH - ts) / 2);
        long seed = v != null && v.length > 1 ? v[1] : seat != null ? seat.id() : st.seed();
        // Items passed under the marker, one per tick cue; the 40th is the prize and lands with the last tick.
        float passed = v == null ? (st.now() % 900_000L) / 900f + i * 3.3f
                : CRATE_TICKS * (1f - (float) Math.pow(1f - clamp01((t - CRATE_FIRST) / CRATE_SPAN), 5));
        boolean landed = v != null && t >= CRATE_FIRST + CRATE_SPAN;
        int reach = sw / 2 / pitch + 2;
        int first = (int) Math.floor(passed) - reach;
        g.enableScissor(sx, y, sx + sw, y + h);
        for (int j = first; j <= first + 2 * reach + 1; j++) {
            int tx = mx - ts / 2 + Math.round((j - passed) * pitch);
            boolean prize = v != null && j == CRATE_TICKS;
            CasinoGame.Outcome o = row(st, prize ? seat.outcome() : filler(table, seed, j));
            slot(g, tx, ty, ts, rarity(mult(o)), landed && prize && seat.profit());
            CasinoRenderer.drawItem(g, item(o, "minecraft:chest"), tx + 1, ty + 1, ts - 2);
            if (landed && !prize) g.fill(tx, ty, tx + ts, ty + ts, 0x75000000);
        }
        int edge = Math.min(16, sw / 5), eh = ts + 2;
        CasinoGfx.layer(g, "cfadeL|" + edge + "|" + eh, sx, ty - 1, edge, eh, c -> c.hGradient(0, 0, edge, eh, 0xD0000000, 0));
        CasinoGfx.layer(g, "cfadeR|" + edge + "|" + eh, sx + sw - edge, ty - 1, edge, eh, c -> c.hGradient(0, 0, edge, eh, 0, 0xD0000000));
        g.disableScissor();
        int marker = landed && seat.profit() ? GOLD_BRIGHT : GOLD;
        g.fill(mx, ty - 2, mx + 1, ty + ts + 2, UiDraw.withAlpha(marker, 200));
        g.fill(mx - 2, ty - 3, mx + 3, ty - 2, marker);
        g.fill(mx - 2, ty + ts + 2, mx + 3, ty + ts + 3, marker);
        if (single) footer(st, seat, st.x(), st.w(), t, CRATE_FIRST + CRATE_SPAN);
        else if (bandH > 0) result(st, seat, sx, sw, y + h - 10, t, CRATE_FIRST + CRATE_SPAN);
        else if (st.revealed()) tag(st, st.x() + st.w() - 18, y + (h - 11) / 2f, seat, 0.65f);
    }

    /** A strip filler drawn by row weight, so rare prizes stay rare between the ticks. */
    private static int filler(List<CasinoGame.Outcome> table, long seed, int j) {
        long total = 0;
        for (CasinoGame.Outcome o : table) total += Math.max(1, o.weight());
        if (total == 0) return -1;
        long pick = Math.floorMod(CasinoRenderer.hash(seed * 131 + j), total);
        for (int k = 0; k < table.size(); k++) {
            pick -= Math.max(1, table.get(k).weight());
            if (pick < 0) return k;
        }
        return table.size() - 1;
    }

    // ===== fishing =============================================================

    static void fishing(CasinoRenderer.Stage st) {
        perSeat(st, CasinoMcRenderer::pond);
    }

    private static void pond(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        int[] v = visual(st, seat, 1);
        float t = progress(st, seat, i);
        int sh = st.h() - band(st, seat);
        int cs = Math.max(8, Math.min(22, sh * 2 / 5));
        int surface = st.y() + Math.max(cs + 4, sh * 11 / 20);
        int bottom = st.y() + sh;
        g.fillGradient(x, surface, x + w, bottom, 0x702A7FC0, 0xB00B2A45);
        g.fill(x, surface, x + w, surface + 1, 0x80BAE6FD);
        for (int p = 0; p < 3; p++) {
            int gx = x + (int) Math.floorMod(st.now() / 70 + p * 41L + i * 17L, (long) Math.max(1, w - 4));
            int gy = surface + 3 + p * Math.max(2, (bottom - surface) / 4);
            if (gy < bottom - 1) g.fill(gx, gy, gx + 3, gy + 1, 0x30FFFFFF);
        }
        int rod = Math.max(8, Math.min(18, sh / 3));
        int rodX = x + 3, rodY = Math.max(st.y() + 3, surface - rod - 2);
        CasinoRenderer.drawItem(g, CasinoItems.stack("minecraft:fishing_rod"), rodX, rodY, rod);
        float tipX = rodX + rod - 1, tipY = rodY + 1;
        float restX = x + w * 0.64f;
        int slotX = Math.round(restX) - cs / 2, slotY = st.y() + 2;
        float bx = restX, by = surface - 1, catchY = 0f;
        if (v == null) {
            by += (float) Math.sin(st.now() / 450.0 + i) * 0.8f;
        } else if (t < FISH_SPLASH) {
            float f = span(t, FISH_CAST, FISH_SPLASH - FISH_CAST);
            bx = lerp(tipX, restX, f);
            by = lerp(tipY, surface - 1, f) - (float) Math.sin(f * Math.PI) * sh * 0.2f;
        } else if (t < FISH_BITE) {
            // Two nibbles at seat-specific moments before the bite.
            long h = CasinoRenderer.hash(v.length > 1 ? v[1] : seat.id());
            float n1 = 0.26f + h % 80 / 1000f, n2 = 0.42f + h / 80 % 80 / 1000f;
            by += 2f * (Math.max(0f, 1f - Math.abs(t - n1) / 0.012f) + Math.max(0f, 1f - Math.abs(t - n2) / 0.012f))
                    + (float) Math.sin(st.now() / 450.0 + i) * 0.6f;
        } else if (t < FISH_REEL) {
            by = surface + 3;
        } else {
            // Reeled straight up out of the water into the slot above it.
            catchY = lerp(surface + cs / 2f, slotY + cs / 2f, Anim.easeOutCubic(span(t, FISH_REEL, FISH_LAND - FISH_REEL)));
            by = catchY - cs / 2f - 2;
        }
        ripple(g, restX, surface, v == null ? 0f : span(t, FISH_SPLASH, 0.08f));
        ripple(g, restX, surface, v == null ? 0f : span(t, FISH_BITE, 0.08f));
        boolean landed = v != null && t >= FISH_LAND;
        if (!landed) {
            line(g, tipX, tipY, bx, by - 1, 0x90E2E8F0);
            CasinoGfx.disc(g, Math.round(bx), Math.round(by), 2, 0xFFEF4444);
            g.fill(Math.round(bx) - 1, Math.round(by) - 2, Math.round(bx) + 2, Math.round(by) - 1, 0xFFF8FAFC);
        }
        if (v != null && t >= FISH_BITE && t < FISH_REEL)
            UiDraw.scaledCentered(g, st.font(), Component.literal("!").withStyle(ChatFormatting.BOLD),
                    bx + 0.5f, by - 11, 0.8f, GOLD);
        if (v != null && t >= FISH_REEL) {
            CasinoGame.Outcome o = row(st, seat.outcome());
            if (landed) slot(g, slotX, slotY, cs, rarity(seat.multiplier()), seat.profit());
            float top = landed ? slotY : catchY - cs / 2f;
            CasinoRenderer.drawItem(g, item(o, "minecraft:tropical_fish"), slotX + 1, top + 1, cs - 2);
            // Trash stays grey in its slot.
            if (landed && !seat.won()) g.fill(slotX + 1, slotY + 1, slotX + cs - 1, slotY + cs - 1, 0x75000000);
        }
        footer(st, seat, x, w, t, FISH_LAND);
    }

    /** A splash ring seen from the side: two short strokes running apart on the surface. */
    private static void ripple(GuiGraphicsExtractor g, float cx, int y, float f) {
        if (f <= 0f || f >= 1f) return;
        int c = Math.round(cx), r = 2 + Math.round(f * 9);
        int color = UiDraw.withAlpha(0xFFFFFFFF, Math.round(200 * (1 - f)));
        g.fill(c - r, y, c - r + 3, y + 1, color);
        g.fill(c + r - 2, y, c + r + 1, y + 1, color);
    }

    // ===== target ==============================================================

    /** One shared target block; each seat's arrow flies from below and sticks where v says. */
    static void target(CasinoRenderer.Stage st) {
        GuiGraphicsExtractor g = st.g();
        int n = st.n();
        boolean side = st.w() >= 120;
        int tagH = !side && n > 0 && st.h() >= 40 ? 11 : 0;
        int r = Math.max(6, Math.min(56, Math.min((st.h() - tagH) / 2 - 3,
                side ? Math.round(st.w() * 0.22f) : st.w() / 2 - 4)));
        int cx = side ? st.x() + Math.max(r + 8, Math.round(st.w() * 0.3f)) : st.x() + st.w() / 2;
        int cy = st.y() + (st.h() - tagH) / 2;
        CasinoGfx.disc(g, cx, cy + 2, r + 2, 0x45000000);
        CasinoGfx.disc(g, cx, cy, r + 1, 0xFFC9A24A); // hay rim
        // Row k is the band between k/4 and (k+1)/4 of the radius: the bull is row 0, row 4 misses the face.
        for (int k = 3; k >= 0; k--)
            CasinoGfx.disc(g, cx, cy, Math.max(1, r * (k + 1) / 4), k % 2 == 0 ? 0xFFD23C3C : 0xFFF1E9DA);
        if (st.revealed()) {
            int lit = UiDraw.withAlpha(GOLD_BRIGHT, CasinoRenderer.q(Math.round(96 + 96 * UiDraw.pulse(600))));
            for (CasinoSeat seat : st.seats()) {
                int[] v = visual(st, seat, 3);
                int ring = v != null ? Math.clamp(v[0], 0, 4) : 4;
                if (ring < 4) CasinoGfx.ring(g, cx, cy, r * (ring + 1) / 4, Math.round(100f / (ring + 1)), lit);
            }
        }
        int size = Math.max(8, Math.min(16, r * 2 / 3));
        ItemStack arrow = CasinoItems.stack("minecraft:arrow");
        for (int i = 0; i < n; i++) {
            int[] v = visual(st, st.seats().get(i), 3);
            if (v == null) continue;
            float t = progress(st, st.seats().get(i), i);
            int ring = Math.clamp(v[0], 0, 4);
            // v[1] is the angle in thousandths of a turn, v[2] the depth inside the ring band.
            double d = ring < 4 ? r * (ring + v[2] / 1000.0) / 4 : r * (1.1 + 0.3 * v[2] / 1000.0);
            double a = v[1] / 1000.0 * CasinoRenderer.TAU;
            float hx = cx + (float) (Math.cos(a) * d), hy = cy + (float) (Math.sin(a) * d);
            float sx = cx + (i - (n - 1) / 2f) * r * 0.7f, sy = st.y() + st.h() + size;
            float f = span(t, ARROW_SHOT, ARROW_HIT - ARROW_SHOT);
            float ax = lerp(sx, hx, f), ay = lerp(sy, hy, f) - (float) Math.sin(f * Math.PI) * r * 0.4f;
            double dir = Math.atan2(hy - sy, hx - sx);
            float cos = (float) Math.cos(dir), sin = (float) Math.sin(dir);
            // A short wobble after the impact.
            double wobble = f >= 1f ? Math.sin((t - ARROW_HIT) * 160) * 0.3 * (1 - span(t, ARROW_HIT, 0.1f)) : 0;
            CasinoGfx.disc(g, Math.round(ax - cos * size * 0.75f), Math.round(ay - sin * size * 0.75f), 2,
                    CasinoRenderer.seatColor(i));
            // The sprite points up-right; its tip sits on the hit point.
            CasinoRenderer.drawItemRotated(g, arrow, Math.round(ax - cos * size * 0.35f), Math.round(ay - sin * size * 0.35f),
                    size, (float) (dir + Math.PI / 4 + wobble));
            if (f >= 1f && t < ARROW_HIT + 0.04f) sparkle(g, Math.round(hx), Math.round(hy), 3, GOLD_BRIGHT);
        }
        if (side) {
            List<Integer> rows = new ArrayList<>();
            for (int k = 0; k < st.game().outcomes().size(); k++) rows.add(k);
            panel(st, cx + r + 10, rows);
        } else if (st.revealed()) {
            for (int i = 0; i < n; i++)
                tag(st, st.x() + (i + 0.5f) * st.w() / n, st.y() + st.h() - 11, st.seats().get(i), 0.65f);
        }
    }

    // ===== shells ==============================================================

    static void shells(CasinoRenderer.Stage st) {
        perSeat(st, CasinoMcRenderer::cups);
    }

    private static void cups(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        int[] v = visual(st, seat, 5);
        float t = progress(st, seat, i);
        int sh = st.h() - band(st, seat);
        int cs = Math.max(8, Math.min(24, Math.min((w - 8) / 3 - 2, sh * 3 / 5)));
        int pitch = Math.min(cs + cs / 2, (w - 4 - cs) / 2);
        int base = st.y() + sh - cs - 2;
        int br = Math.max(2, cs / 5);
        float[] home = new float[3], cupX = new float[3], cupY = new float[3];
        for (int p = 0; p < 3; p++) home[p] = cupX[p] = x + w / 2f - cs / 2f + (p - 1) * pitch;
        int ball, pick = -1;
        boolean found = false;
        if (v == null) {
            // Idle: now and then a shell lifts to show the ball.
            long clock = st.now() + i * 900L;
            ball = (int) (clock / 2600 % 3);
            long phase = clock % 2600;
            cupY[ball] = phase < 500 ? -(float) Math.sin(Math.PI * phase / 500.0) * cs * 0.5f : 0f;
        } else {
            // Replays the game's swaps: same Random, same calls in the same order.
            int swaps = Math.clamp(v[3], 0, 64);
            float seg = SHELL_SPAN / Math.max(1, swaps);
            Random random = new Random(v[4]);
            for (int k = 0; k < swaps; k++) {
                int a = random.nextInt(3);
                int b = (a + 1 + random.nextInt(2)) % 3;
                float e = Anim.easeInOutCubic(span(t, SHELL_FIRST + k * seg, seg));
                if (e > 0f && e < 1f) {
                    // The two shells trade places, one over the top, one along the front.
                    float arc = (float) Math.sin(e * Math.PI) * cs;
                    cupX[a] = lerp(home[a], home[b], e);
                    cupY[a] = -arc * 0.35f;
                    cupX[b] = lerp(home[b], home[a], e);
                    cupY[b] = arc * 0.12f;
                }
            }
            int start = Math.floorMod(v[0], 3), end = Math.floorMod(v[1], 3);
            pick = Math.floorMod(v[2], 3);
            ball = t < SHELL_FIRST ? start : end;
            // The ball shows under its first shell, which comes down before the first swap.
            cupY[start] -= Math.min(span(t, 0f, 0.04f), 1f - span(t, 0.10f, 0.08f)) * cs * 0.6f;
            float open = t < SHELL_LIFT ? 0f : st.revealed() ? 1f : Anim.easeOutBack(span(t, SHELL_LIFT, 0.06f));
            cupY[pick] -= open * cs * 0.6f;
            if (pick != end && st.revealed()) cupY[end] -= CasinoRenderer.smooth(st.revealAge() / 300f) * cs * 0.6f;
            found = pick == end && open > 0f;
        }
        for (int p = 0; p < 3; p++)
            CasinoGfx.ellipse(g, Math.round(cupX[p] + cs / 2f), base + cs - 1, cs / 2, Math.max(1, cs / 8), 0x50000000);
        if (cupY[ball] < -cs * 0.25f) {
            int bx = Math.round(home[ball] + cs / 2f), by = base + cs - br - 1;
            if (found) CasinoGfx.glowDisc(g, bx, by, br + 6, UiDraw.withAlpha(GOLD, 150));
            CasinoRenderer.draw3DBall(g, bx, by, br, 0xFFEF4444);
        }
        ItemStack cup = CasinoItems.stack("minecraft:cauldron");
        for (int p = 0; p < 3; p++) CasinoRenderer.drawItem(g, cup, cupX[p], base + cupY[p], cs);
        if (pick >= 0 && t >= SHELL_FIRST + SHELL_SPAN) {
            // The seat's pick, marked in its colour before the lift.
            int mx = Math.round(home[pick] + cs / 2f), my = Math.round(base + cupY[pick]) - 4;
            int color = CasinoRenderer.seatColor(i);
            g.fill(mx - 2, my - 2, mx + 3, my - 1, color);
            g.fill(mx - 1, my - 1, mx + 2, my, color);
            g.fill(mx, my, mx + 1, my + 1, color);
        }
        footer(st, seat, x, w, t, SHELL_LIFT + 0.06f);
    }

    // ===== arena ===============================================================

    static void arena(CasinoRenderer.Stage st) {
        perSeat(st, CasinoMcRenderer::duel);
    }

    private static void duel(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        int[] v = visual(st, seat, 2);
        if (v != null && (v[1] < 1 || v.length < 2 + v[1])) v = null;
        float t = progress(st, seat, i);
        int sh = st.h() - band(st, seat);
        int fs = Math.max(8, Math.min(28, Math.min((w - 12) / 3, sh - 12)));
        int fy = st.y() + 6 + Math.max(0, (sh - 8 - fs) / 2);
        float[] fx = {x + w * 0.27f - fs / 2f, x + w * 0.73f - fs / 2f};
        float[] shift = new float[2];
        int[] hp = {20, 20};
        int hits = v != null ? v[1] : 0;
        float seg = ARENA_SPAN / Math.max(1, hits);
        int popDamage = 0, popSide = 0;
        float popF = -1f;
        // Replays the hits (attacker*100 + damage) up to now: a lunge peaking at the blow, then the damage.
        for (int k = 0; k < hits; k++) {
            float f = (t - (ARENA_FIRST + k * seg)) / seg;
            if (f < 0f) break;
            int attacker = v[2 + k] / 100 == 0 ? 0 : 1, defender = 1 - attacker;
            int damage = Math.floorMod(v[2 + k], 100);
            if (f < 1f) shift[attacker] += (attacker == 0 ? 1 : -1) * fs * 0.5f
                    * Math.max(0f, 1f - Math.abs(f - ARENA_IMPACT) / ARENA_IMPACT);
            if (f < ARENA_IMPACT) continue;
            hp[defender] = Math.max(0, hp[defender] - damage);
            if (f < 1f && damage > 0) {
                popF = (f - ARENA_IMPACT) / (1f - ARENA_IMPACT);
                popDamage = damage;
                popSide = defender;
                if (popF < 0.3f) shift[defender] += (k % 2 == 0 ? 1.5f : -1.5f) * (1f - popF / 0.3f);
            }
        }
        int winner = v != null && v[0] != 0 ? 1 : 0;
        boolean ko = v != null && t >= ARENA_FIRST + ARENA_SPAN;
        int sword = Math.max(8, fs / 2);
        CasinoRenderer.drawItem(g, CasinoItems.stack("minecraft:iron_sword"), x + (w - sword) / 2f, fy + (fs - sword) / 2f, sword);
        for (int s = 0; s < 2; s++) {
            float px = fx[s] + shift[s];
            float py = fy + (v == null ? (float) Math.sin(st.now() / 420.0 + s * 1.7 + i) * 1.2f : 0f);
            if (s == 0 && seat != null) {
                int ring = CasinoRenderer.seatColor(i);
                CasinoGfx.chip(g, Math.round(px) - 1, Math.round(py) - 1, fs + 2, fs + 2,
                        UiDraw.withAlpha(ring, 48), UiDraw.withAlpha(ring, 224));
            }
            CasinoRenderer.drawItem(g, item(row(st, s), s == 0 ? "minecraft:zombie_head" : "minecraft:skeleton_skull"), px, py, fs);
            if (ko && s != winner) {
                g.fill(Math.round(px), Math.round(py), Math.round(px) + fs, Math.round(py) + fs, 0xA0101018);
                UiDraw.scaledCentered(g, st.font(), Component.literal("\u2716").withStyle(ChatFormatting.BOLD),
                        px + fs / 2f + 0.5f, py + fs / 2f - 3f, fs >= 14 ? 0.8f : 0.6f, LOSE);
            }
            int bx = Math.round(fx[s]), by = fy - 5;
            g.fill(bx, by, bx + fs, by + 3, 0xC0000000);
            g.fill(bx + 1, by + 1, bx + 1 + Math.round((fs - 2) * hp[s] / 20f), by + 2,
                    UiDraw.lerpColor(LOSE, WIN, hp[s] / 20f));
            if (ko && s == winner && st.revealed())
                UiDraw.crown(g, bx + fs / 2, by - Math.max(3, fs / 3), Math.max(7, fs / 2), GOLD);
        }
        if (popF >= 0f) {
            float dx = fx[popSide] + fs / 2f;
            if (popF < 0.15f) sparkle(g, Math.round(dx), fy + fs / 2, 2 + fs / 8, GOLD_BRIGHT);
            UiDraw.scaledCentered(g, st.font(), Component.literal("-" + popDamage).withStyle(ChatFormatting.BOLD),
                    dx + 0.5f, fy - 4 - popF * 8, 0.6f, fade(LOSE, 1f - popF));
        }
        footer(st, seat, x, w, t, ARENA_FIRST + ARENA_SPAN);
    }

    // ===== mines ===============================================================

    static void mines(CasinoRenderer.Stage st) {
        perSeat(st, CasinoMcRenderer::shaft);
    }

    private static void shaft(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        List<CasinoGame.Outcome> table = st.game().outcomes();
        // The layers are the paying rows in table order, as the sounds count them.
        List<Integer> layers = new ArrayList<>();
        for (int k = 0; k < table.size(); k++) if (table.get(k).multiplier() > 0) layers.add(k);
        int slots = Math.max(1, layers.size());
        int[] v = visual(st, seat, 1);
        float t = progress(st, seat, i);
        // A paying outcome stops on its layer; anything else hits lava at depth v[1] mod layers.
        int stop = v != null ? layers.indexOf(seat.outcome()) : -1;
        int lava = v == null || stop >= 0 ? -1 : Math.floorMod(v.length > 1 ? v[1] : 0, slots);
        int steps = v == null ? 0 : Math.max(stop, lava) + 1;
        float per = MINES_END / Math.max(1, steps);
        int broken = 0;
        while (broken < steps && t >= (broken + 1) * per) broken++;
        boolean done = v != null && broken == steps;
        int sh = st.h() - 4 - band(st, seat);
        int bs = Math.max(3, Math.min(20, Math.min(sh / slots, w / 3)));
        boolean labels = bs >= 7 && w >= bs + 44;
        int sx = x + (w - bs) / 2 + (labels ? 8 : 0);
        int top = st.y() + 2 + (sh - bs * slots) / 2;
        for (int k = 0; k < slots; k++) {
            int by = top + k * bs;
            CasinoGame.Outcome o = k < layers.size() ? table.get(layers.get(k)) : null;
            if (k == lava && k < broken) {
                g.fill(sx, by, sx + bs, by + bs, 0xFFB91C1C);
                g.fill(sx + 1, by + 1, sx + bs - 1, by + bs - 1, 0xFFF97316);
                if (bs >= 8) CasinoRenderer.drawItem(g, item(row(st, seat.outcome()), "minecraft:lava_bucket"), sx + 1, by + 1, bs - 2);
            } else if (k < broken) {
                slot(g, sx, by, bs, rarity(mult(o)), done && k == stop && seat.profit());
                if (bs >= 8) CasinoRenderer.drawItem(g, item(o, "minecraft:diamond_ore"), sx + 1, by + 1, bs - 2);
            } else {
                stone(g, sx, by, bs);
                if (v != null && k == broken) {
                    // Cracks grow while the pickaxe works on this block.
                    int cracks = (int) (3 * (t - broken * per) / per);
                    for (int q = 0; q < cracks; q++) {
                        int qy = by + bs / 3 + (q % 2) * bs / 3;
                        g.fill(sx + 1 + q * bs / 3, qy, sx + 2 + q * bs / 3 + bs / 4, qy + 1, 0xC0202020);
                    }
                }
            }
            if (labels && o != null) {
                Component m = Component.literal(CasinoManager.formatMultiplier(o.multiplier()));
                boolean reached = k < broken && k != lava;
                UiDraw.scaled(g, st.font(), m, sx - 3 - st.font().width(m) * 0.55f, by + (bs - 5) / 2f, 0.55f,
                        reached ? rarity(o.multiplier()) : UiDraw.withAlpha(MUTED, 150), false);
            }
        }
        int ps = Math.max(8, Math.min(16, bs + 2));
        int work = v == null ? 0 : Math.min(done ? steps - 1 : broken, slots - 1);
        // Each step winds up and strikes as its cue sounds.
        float swing = v == null || done ? 0.15f : t / per % 1f;
        CasinoRenderer.drawItemRotated(g, CasinoItems.stack("minecraft:diamond_pickaxe"), sx + bs + ps / 2,
                top + work * bs + bs / 2, ps, -1.4f * swing * swing);
        if (lava >= 0 && broken > lava) {
            long age = st.revealed() ? st.revealAge() + 400
                    : (long) ((t - (lava + 1) * per) * Math.max(1, st.round().durationMs()));
            g.fill(x, st.y(), x + w, st.y() + sh + 4, age < 300
                    ? UiDraw.withAlpha(0xFFEF4444, Math.round(110 * (1 - age / 300f))) : 0x50000000);
            if (age < 600) CasinoRenderer.explosion(g, sx + bs / 2, top + lava * bs + bs / 2, age, seat.id());
        }
        footer(st, seat, x, w, t, MINES_END);
    }

    /** An intact stone block, cached per size. */
    private static void stone(GuiGraphicsExtractor g, int x, int y, int size) {
        CasinoGfx.layer(g, "mstone|" + size, x, y, size, size, c -> {
            c.fill(0, 0, size, size, 0xFF7A7A7A);
            c.fill(0, 0, size, 1, 0xFF9A9A9A);
            c.fill(0, size - 1, size, size, 0xFF4E4E4E);
            for (int p = 0; p < size * size / 10; p++) {
                long h = CasinoRenderer.hash(p * 31L + size);
                int px = (int) (h % size), py = (int) (h / size % size);
                c.fill(px, py, px + 1, py + 1, p % 2 == 0 ? 0xFF5E5E5E : 0xFF8E8E8E);
            }
        });
    }

    // ===== blackjack ===========================================================

    static void blackjack(CasinoRenderer.Stage st) {
        perSeat(st, CasinoMcRenderer::hands);
    }

    /**
     * Dealer hand over the player's hand. The card events follow the sounds: P1, D1, P2, D2 face
     * down, the player's hits, the hole-card flip, the dealer's hits.
     */
    private static void hands(CasinoRenderer.Stage st, @Nullable CasinoSeat seat, int i, int x, int w) {
        GuiGraphicsExtractor g = st.g();
        int[] v = visual(st, seat, 2);
        if (v != null && (v[0] < 2 || v[1] < 2 || v.length < 2 + v[0] + v[1])) v = null;
        float t = progress(st, seat, i);
        int[] count = {v != null ? v[0] : 2, v != null ? v[1] : 2}; // player, dealer
        int events = count[0] + count[1] + 1;
        float per = BJ_SPAN / events, len = Math.min(0.12f, per);
        int sh = st.h() - band(st, seat);
        boolean stacked = sh >= 34;
        int ch = Math.max(8, Math.min(44, stacked ? (sh - 6) / 2 : sh - 4));
        int cw = Math.max(6, Math.round(ch * 0.7f));
        int handW = stacked ? w - 6 : w / 2 - 4;
        int step = Math.max(3, Math.min(cw + 2, (handW - 16 - cw) / Math.max(1, Math.max(count[0], count[1]) - 1)));
        for (int hand = 1; hand >= 0; hand--) {
            int n = count[hand];
            int fan = cw + step * (n - 1);
            int hx = stacked ? x + 3 + Math.max(0, (handW - 16 - fan) / 2) : hand == 0 ? x + 3 : x + w / 2 + 1;
            int hy = stacked ? st.y() + 2 + (1 - hand) * (ch + 2) : st.y() + (sh - ch) / 2;
            List<Integer> shown = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                int event = hand == 0 ? (j < 2 ? 2 * j : j + 2) : (j < 2 ? 2 * j + 1 : count[0] + 1 + j);
                float deal = v == null ? 1f : span(t, BJ_FIRST + event * per, len);
                if (deal <= 0f) continue;
                float open = v == null ? 0f : hand == 1 && j == 1 ? span(t, BJ_FIRST + (count[0] + 2) * per, len) : deal;
                int code = v != null ? v[2 + hand * count[0] + j] : 0;
                if (open >= 0.5f) shown.add(code);
                // Dealt from the upper right, turning face up on the way.
                float slide = 1f - Anim.easeOutCubic(deal);
                int cx = hx + j * step;
                int state = st.revealed() && v != null ? cardState(seat.outcome(), hand) : 0;
                int rank = code / 4 == 1 ? 14 : code / 4;
                CasinoRenderer.drawLuxuryCard(g, st.font(), cx + Math.round(slide * Math.max(0, x + w - cw - cx)),
                        hy - Math.round(slide * ch / 2f), cw, ch, rank, code % 4, open, state);
            }
            if (hand == 0 && seat != null)
                g.fill(hx, hy + ch + 1, hx + fan, hy + ch + 2, UiDraw.withAlpha(CasinoRenderer.seatColor(i), 160));
            if (!shown.isEmpty()) {
                int total = CasinoGame.handValue(shown);
                boolean natural = shown.size() == 2 && total == 21;
                UiDraw.scaled(g, st.font(), Component.literal(natural ? "BJ" : String.valueOf(total)).withStyle(ChatFormatting.BOLD),
                        hx + fan + 3, hy + (ch - 5) / 2f, 0.6f, total > 21 ? LOSE : natural ? GOLD : TEXT, false);
            }
        }
        footer(st, seat, x, w, t, BJ_FIRST + (events - 1) * per + len);
    }

    /** Blackjack outcome (0 natural, 1 win, 2 push, 3 loss) as a card highlight: the winning hand glows, the losing one dims. */
    private static int cardState(int outcome, int hand) {
        if (outcome == 2) return 2;
        return (hand == 0) == (outcome <= 1) ? 1 : -1;
    }
}
