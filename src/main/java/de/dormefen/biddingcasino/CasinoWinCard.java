package de.dormefen.biddingcasino;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.Confetti;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;
import de.dormefen.bidding.util.Money;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The big-win card shown after a jackpot/big win: skin head, gradient rim,
 * sparkles, rays, confetti and the counting amount. Shown for 6.5 s and
 * faded out during the last 0.7 s.
 */
final class CasinoWinCard {

    /** Logical size of the card (GUI pixels, before screen scaling). */
    static final int W = 220;
    static final int H = 118;

    private static final long POP_MS = 450L;
    private static final long FADE_MS = 700L;
    private static final int YELLOW = 0xFFFFE14D;

    private CasinoWinCard() {}

    /**
     * @param top   the content top margin the card may not climb above
     * @param avoid the machine window to avoid, or null on the exit screen.
     *              If the card would overlap it horizontally, it is moved
     *              beside it when there is room on either side.
     */
    static void draw(GuiGraphicsExtractor g, Font f, CasinoManager.BigWin win, int top, int[] avoid, long now) {
        long elapsed = now - win.startMs();
        // Nothing is drawn before the win starts (a start time ahead of now) or after its 6.5 s
        // run.
        if (elapsed < 0 || elapsed > 6500L) return;
        ModConfig c = ModConfig.get();
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Linear fade over the last FADE_MS: 1 until 5800 ms, then e.g. elapsed 6150 gives 350 /
        // 700 = 0.5, reaching 0 at 6500.
        float fade = elapsed > 6500L - FADE_MS
                ? (float) (6500L - elapsed) / FADE_MS : 1f;
        // Fit the card into the screen: max 95 % scale, bounded by the
        // width and half the height — scaled, not cropped, on small
        // resolutions.
        float avail = sh * 0.5f;
        // Example 320x240 GUI: (320 - 16) / 220 = 1.38 and 120 / 118 = 1.02, so the 0.95 cap wins.
        // The 16 leaves 8 px on each side.
        float scale = UiDraw.crispScale(Math.min(0.95f, Math.min((sw - 16) / (float) W, avail / H)));
        float cw = W * scale, ch = H * scale;
        float x = (sw - cw) / 2f;
        // 10 % down the screen, but never above the caller's top margin.
        float y = Math.max(top, Math.round(sh * 0.10f));
        // Only the horizontal overlap is tested (avoid[0] = x, avoid[2] = width). The right side
        // is tried first with an 8 px gap and a 4 px screen margin; if neither side fits, the card
        // stays centered.
        if (avoid != null && x < avoid[0] + avoid[2] && avoid[0] < x + cw) {
            float right = avoid[0] + avoid[2] + 8, left = avoid[0] - 8 - cw;
            if (right + cw <= sw - 4) x = right;
            else if (left >= 4) x = left;
        }
        // Bounce-in "pop" on the card scale.
        float pop = Anim.enabled() ? Anim.easeOutBack(Math.min(1f, elapsed / (float) POP_MS)) : 1f;

        // Confetti is drawn before the matrix push, so it stays in screen space and is not scaled
        // or popped with the card.
        g.nextStratum();
        Confetti.draw(g, sw, Math.round(sh * 0.65f), x + cw / 2f, y + ch * 0.45f, elapsed, 60, fade);

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Pop pivots at the card center in scaled-content space.
        g.pose().translate(W / 2f, H / 2f);
        // easeOutBack starts at 0 and overshoots past 1; the 0.01 floor keeps the first frame from
        // collapsing the transform to zero.
        g.pose().scale(Math.max(0.01f, pop), Math.max(0.01f, pop));
        g.pose().translate(-W / 2f, -H / 2f);
        // The finally keeps the pose stack balanced even if a draw call throws.
        try {
            drawCard(g, f, c, win, elapsed, fade);
        } finally {
            g.pose().popMatrix();
        }
    }

    /** The card proper, in its own 220x118 coordinate space. */
    private static void drawCard(GuiGraphicsExtractor g, Font f, ModConfig c, CasinoManager.BigWin win, long elapsed,
            float fade) {
        int gold = c.gold();
        int accent = CasinoRenderer.accent(win.game());
        int cx = W / 2;
        float pulse = UiDraw.pulse(1400);
        // Shared text/edge alpha, e.g. fade 0.5 gives 128.
        int a = Math.round(0xFF * fade);

        // Soft gold spotlight and glow behind the card.
        UiTextures.spot(g, cx, H / 2, 150, 93, UiDraw.withAlpha(gold, Math.round(0x30 * fade)));
        UiDraw.glow(g, 0, 0, W, H, gold, Math.round(80 * fade));
        // The panel is at least alpha 220 however transparent the configured panel color is, then
        // faded.
        UiDraw.roundRect(g, 0, 0, W, H,
                UiDraw.withAlpha(c.panel(), Math.round(Math.max(220, c.panel() >>> 24) * fade)));
        // Top highlight, clipped to the card.
        g.enableScissor(1, 1, W - 1, H - 1);
        UiTextures.spot(g, cx, 2, 120, 54, UiDraw.withAlpha(gold, Math.round(0x38 * fade)));
        g.disableScissor();
        // Rim stroke and gradient top edge.
        UiDraw.roundOutline(g, 0, 0, W, H, UiDraw.withAlpha(gold, Math.round(0xD0 * fade)));
        UiDraw.hGradient(g, 2, 0, W - 4, 3, UiDraw.withAlpha(gold, a), UiDraw.withAlpha(accent, a));
        // The sweep stops once fade drops to 0.6, i.e. after 6500 - 0.6 * 700 = 6080 ms.
        if (fade > 0.6f) UiDraw.sweep(g, 1, 1, W - 2, H - 2, 3800, 34);

        // Title banner with pulsing color.
        Component title = Component.literal("\u2605 ").append(Component
                .translatable(win.jackpot() ? "bidding.casino.banner.jackpot" : "bidding.casino.banner.big_win"))
                .append(" \u2605").withStyle(ChatFormatting.BOLD);
        // Fits the title into 196 px, capped at 1.35; a 160 px title gives 196 / 160 = 1.225.
        float ts = Math.min(1.35f, 196f / Math.max(1, f.width(title)));
        UiDraw.scaledCentered(g, f, title, cx, 8, ts,
                UiDraw.withAlpha(UiDraw.lerpColor(gold, 0xFFFFF4C2, pulse * 0.6f), a));

        // Skin head with a crown, framed in gold.
        int hs = 32, hx = cx - hs / 2, hy = 27;
        // Gold rays behind the head, scissored to the card so nothing
        // bleeds onto the screen.
        g.enableScissor(1, 1, W - 1, H - 1);
        UiDraw.rays(g, cx, hy + hs / 2f, 54, gold, Math.round(0x22 * fade), Math.round(0x10 * fade), elapsed);
        g.disableScissor();
        // Warm spotlight behind the head.
        UiTextures.spot(g, cx, hy + hs / 2, 34, UiDraw.withAlpha(gold, Math.round((80 + 40 * pulse) * fade)));
        Confetti.sparkles(g, cx, hy + hs / 2f, 42, 26, 6, 0xFFFFF4C2, elapsed, fade);
        // Its own pop-in, slightly delayed.
        float headIn = Anim.enabled() ? Anim.easeOutBack(Anim.clamp01((elapsed - 150) / 350f)) : 1f;
        // The head is skipped while nearly unscaled or once fade is 0.35 or less (after 6255 ms).
        if (headIn > 0.02f && fade > 0.35f) {
            g.pose().pushMatrix();
            // The head scales around its bottom center.
            g.pose().translate(cx, hy + hs);
            g.pose().scale(headIn, headIn);
            g.pose().translate(-cx, -(hy + hs));
            UiDraw.glow(g, hx - 2, hy - 2, hs + 4, hs + 4, gold, Math.round((80 + 64 * pulse) * fade));
            UiDraw.roundRect(g, hx - 2, hy - 2, hs + 4, hs + 4, UiDraw.withAlpha(gold, Math.round(0xC0 * fade)));
            SkinHeads.draw(g, win.player(), hx, hy, hs);
            UiDraw.crown(g, cx, hy - 3, 20, UiDraw.withAlpha(gold, a));
            g.pose().popMatrix();
        }

        // Player name — self-scrolling past the card width.
        UiDraw.scaledMarqueeCentered(g, f, Component.literal(win.player()).withStyle(ChatFormatting.BOLD), cx, hy + hs + 6,
                196, 1.1f, UiDraw.withAlpha(c.text(), a), true);

        // Counting number: 0 -> win within ~1.1 s.
        long shown = win.amount();
        // Counting starts 300 ms in and runs 1100 ms.
        float count = Anim.clamp01((elapsed - 300) / 1100f);
        if (Anim.enabled() && count < 1f) {
            // Counts in steps of 100. For amount 12345 at eased 0.5: round(123.45 * 0.5) = 62, so
            // 6200 is shown.
            long units = Math.round((win.amount() / 100.0) * Anim.easeOutCubic(count));
            // Rounding can overshoot: 12350 near the end gives round(123.5) = 124, i.e. 12400, so
            // the result is capped at the amount.
            shown = Math.min(win.amount(), units * 100L);
        }
        Component moneyFull = Component.literal("+" + Money.format(win.amount())).withStyle(ChatFormatting.BOLD);
        Component moneyNow = Component.literal("+" + Money.format(shown)).withStyle(ChatFormatting.BOLD);
        // The scale comes from the full amount so the text does not resize while counting.
        float moneyScale = Math.min(1.7f, 196f / Math.max(1, f.width(moneyFull)));
        UiDraw.scaledCentered(g, f, moneyNow, cx, hy + hs + 18, moneyScale, UiDraw.withAlpha(YELLOW, a));

        // Game icon + name + multiplier at the bottom.
        Component gname = Component.empty().append(win.game().displayName()).withStyle(ChatFormatting.BOLD);
        Component mult = Component.literal("  " + CasinoManager.formatMultiplier(win.multiplier()))
                .withStyle(ChatFormatting.BOLD);
        int icon = 14;
        float gs = 0.85f;
        // Icon, 4 px gap, then both texts at the 0.85 scale; used to center the whole line.
        int lineW = icon + 4 + Math.round((f.width(gname) + f.width(mult)) * gs);
        int baseline = H - icon - 6;
        int startX = cx - lineW / 2;
        // The icon is hidden once fade is 0.35 or less.
        if (fade > 0.35f) CasinoRenderer.drawIcon(g, win.game(), startX, baseline, icon, System.currentTimeMillis());
        UiDraw.scaled(g, f, gname, startX + icon + 4, baseline + 3, gs, UiDraw.withAlpha(0xFFFFFFFF, a));
        UiDraw.scaled(g, f, mult, startX + icon + 4 + f.width(gname) * gs, baseline + 3, gs,
                UiDraw.withAlpha(gold, a));
    }
}
