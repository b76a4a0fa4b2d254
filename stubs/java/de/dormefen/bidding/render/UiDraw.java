// Stand-in for the bidding core's UiDraw: colour, timing, hit-test and text helpers compute for real;
// texts go through GuiGraphicsExtractor.text, shapes are plain fills or nothing.
package de.dormefen.bidding.render;

import de.dormefen.bidding.config.ModConfig;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class UiDraw {
    /** The stand-in window: 640x360 GUI pixels at GUI scale 2. */
    private static final float GUI_SCALE = 2f;
    private static float surfaceOpacity = 1f;

    private UiDraw() {}

    // --- colours ---

    public static int withAlpha(int argb, int alpha) {
        return Math.clamp(alpha, 0, 255) << 24 | argb & 0xFFFFFF;
    }

    public static int lerpColor(int a, int b, float t) {
        float k = Anim.clamp01(t);
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** Scales the colour's alpha by the surface opacity. */
    public static int surface(int argb) {
        return withAlpha(argb, Math.round((argb >>> 24) * surfaceOpacity));
    }

    public static float surfaceOpacity() {
        return surfaceOpacity;
    }

    public static void setSurfaceOpacity(float opacity) {
        surfaceOpacity = Anim.clamp01(opacity);
    }

    // --- timing and scale ---

    /** 0..1..0 over periodMs on the wall clock. */
    public static float pulse(long periodMs) {
        long period = Math.max(1, periodMs);
        double phase = (System.currentTimeMillis() % period) / (double) period;
        return (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI));
    }

    /** With crisp text, snaps to whole GUI-pixel steps (1 / guiScale), at least one step. */
    public static float crispScale(float scale) {
        if (!ModConfig.get().crispText) {
            return scale;
        }
        float gs = guiScale();
        return Math.max(1f, Math.round(scale * gs)) / gs;
    }

    public static float guiScale() {
        return GUI_SCALE;
    }

    public static float easeOutBack(float t) {
        return Anim.easeOutBack(t);
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // --- text ---

    /** Cuts the text with "…" so it fits maxWidth (the cut text keeps no style). */
    public static Component ellipsize(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String s = text.getString();
        int end = s.length();
        while (end > 0 && font.width(s.substring(0, end) + "…") > maxWidth) {
            end = s.offsetByCodePoints(end, -1);
        }
        return Component.literal(s.substring(0, end) + "…");
    }

    public static int chipWidth(Font font, Component text) {
        return font.width(text) + 10;
    }

    public static void centered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public static void scaled(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale, int color) {
        scaled(g, font, text, x, y, scale, color, true);
    }

    public static void scaled(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale, int color,
            boolean shadow) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    public static void scaledCentered(GuiGraphicsExtractor g, Font font, Component text, float cx, float y, float scale,
            int color) {
        scaled(g, font, text, cx - font.width(text) * scale / 2f, y, scale, color, true);
    }

    /** Centred; text wider than maxW scrolls back and forth inside it. */
    public static void scaledMarqueeCentered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int maxW,
            float scale, int color, boolean shadow) {
        float w = font.width(text) * scale;
        if (w <= maxW) {
            scaled(g, font, text, cx - w / 2f, y, scale, color, shadow);
            return;
        }
        float shift = (w - maxW) * pulse(Math.max(2000L, Math.round((w - maxW) * 40)));
        g.enableScissor(cx - maxW / 2, y - 1, cx + maxW / 2, y + Math.round(font.lineHeight * scale) + 1);
        scaled(g, font, text, cx - maxW / 2f - shift, y, scale, color, shadow);
        g.disableScissor();
    }

    // --- shapes (plain fills in the stand-in) ---

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, surface(ModConfig.get().panel()));
    }

    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        g.fill(x, y, x + w, y + h, surface(ModConfig.get().card()));
        g.fill(x, y, x + w, y + 1, accent);
    }

    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    public static void roundOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    public static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int alpha) {
    }

    public static void hGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int left, int right) {
        g.fill(x, y, x + w, y + h, lerpColor(left, right, 0.5f));
    }

    public static void sweep(GuiGraphicsExtractor g, int x, int y, int w, int h, int periodMs, int alpha) {
    }

    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        g.fill(cx - r, cy - r, cx + r, cy + r, color);
    }

    public static void ellipse(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        g.fill(cx - rx, cy - ry, cx + rx, cy + ry, color);
    }

    public static void crown(GuiGraphicsExtractor g, int cx, int y, int size, int color) {
    }

    /** Rank disc with its number (1 gold, 2 silver, 3 bronze). */
    public static void medal(GuiGraphicsExtractor g, Font font, int x, int y, int rank, int radius) {
        int color = rank == 1 ? 0xFFF5B83D : rank == 2 ? 0xFFC0C7D0 : rank == 3 ? 0xFFCD7F32 : 0xFF6B7280;
        circle(g, x, y, radius, color);
        String label = String.valueOf(rank);
        g.text(font, label, x - font.width(label) / 2, y - font.lineHeight / 2, 0xFF1A1020, false);
    }

    public static void rays(GuiGraphicsExtractor g, int cx, float cy, int r, int color, int alphaA, int alphaB, long ageMs) {
    }
}
