/*
 * Software rasterizer over a row-major ARGB int array, where every draw is composited onto the
 * existing pixels with source-over alpha blending. Rectangles, gradients and pixel art all go
 * through fill. Rounded shapes combine straight fill bands with anti-aliased quarter circles from
 * corner. Anything outside the raster is clipped.
 */
package de.dormefen.biddingcasino;

/**
 * Software-Canvas: ARGB-Raster mit Alpha-Blending für Formen, Verläufe,
 * abgerundete Rechtecke, Glows und Pixel-Art.
 */
final class CasinoCanvas {

    /**
     * Both sizes are clamped to at least 1, so the pixel array is never empty.
     */
    final int w, h;
    /**
     * Pixel (x, y) lives at index y * w + x as 0xAARRGGBB.
     */
    final int[] px;

    static final int RADIUS = 3;

    CasinoCanvas(int width, int height) {
        this.w = Math.max(1, width);
        this.h = Math.max(1, height);
        this.px = new int[w * h];
    }

    // ======================================================================
    // Grundformen
    // ======================================================================

    void fill(int x0, int y0, int x1, int y1, int color) {
        // The end coordinates are exclusive, and swapping lets callers pass the corners in either
        // order.
        if (x1 < x0) {
            int t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y1 < y0) {
            int t = y0;
            y0 = y1;
            y1 = t;
        }
        int a0 = Math.max(0, x0);
        int a1 = Math.min(w, x1);
        int b0 = Math.max(0, y0);
        int b1 = Math.min(h, y1);
        // A fully transparent color, or a rectangle clipped to nothing, leaves the raster
        // untouched.
        if (a0 >= a1 || b0 >= b1 || color >>> 24 == 0) return;
        for (int y = b0; y < b1; y++) {
            int row = y * w;
            for (int x = a0; x < a1; x++) {
                px[row + x] = blend(px[row + x], color);
            }
        }
    }

    void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        int span = Math.max(1, y1 - y0);
        for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
            // The value of t runs from 0 at row y0 to 1 at row y1 - 1. For example, with y0 = 10
            // and y1 = 15, row 12 gets 2 / 4 = 0.5. It is measured from the unclipped y0, so the
            // gradient keeps its place when partly off-screen.
            float t = span <= 1 ? 0f : (float) (y - y0) / (span - 1);
            fill(x0, y, x1, y + 1, lerp(top, bottom, t));
        }
    }

    void hGradient(int x, int y, int width, int height, int left, int right) {
        for (int i = 0; i < width; i++) {
            // Same ramp as the vertical gradient, but per column, so column width - 1 gets the
            // right color exactly.
            float t = width <= 1 ? 0f : (float) i / (width - 1);
            fill(x + i, y, x + i + 1, y + height, lerp(left, right, t));
        }
    }

    void roundRect(int x, int y, int width, int height, int color) {
        roundRect(x, y, width, height, color, RADIUS);
    }

    void roundRect(int x, int y, int width, int height, int color, int r) {
        // Shapes under 4 pixels in either side are drawn as plain rectangles with no rounding.
        if (width < 4 || height < 4) {
            fill(x, y, x + width, y + height, color);
            return;
        }
        // The radius is capped at half the smaller side. For example, width 10, height 6 and r 5
        // give r = 3.
        r = Math.max(1, Math.min(r,
                Math.min(width, height) / 2));
        // The three bands do not overlap each other or the corner squares, so no pixel is blended
        // twice.
        fill(x + r, y, x + width - r, y + r, color);
        fill(x, y + r, x + width, y + height - r, color);
        fill(x + r, y + height - r, x + width - r, y + height, color);

        corner(x, y, r, color, false, 0, 0);
        corner(x + width - r, y, r, color, false, 1, 0);
        corner(x, y + height - r, r, color, false, 0, 1);
        corner(x + width - r, y + height - r, r, color, false, 1, 1);
    }

    void roundOutline(int x, int y, int width, int height, int color) {
        roundOutline(x, y, width, height, color, RADIUS);
    }

    void roundOutline(int x, int y, int width, int height, int color, int r) {
        // Outlines smaller than 4 pixels draw nothing at all.
        if (width < 4 || height < 4) return;
        r = Math.max(1, Math.min(r,
                Math.min(width, height) / 2));
        // The four one-pixel edges stop r short of each end, where the corner rings take over.
        fill(x + r, y, x + width - r, y + 1, color);
        fill(x + r, y + height - 1, x + width - r, y + height, color);
        fill(x, y + r, x + 1, y + height - r, color);
        fill(x + width - 1, y + r, x + width, y + height - r, color);

        corner(x, y, r, color, true, 0, 0);
        corner(x + width - r, y, r, color, true, 1, 0);
        corner(x, y + height - r, r, color, true, 0, 1);
        corner(x + width - r, y + height - r, r, color, true, 1, 1);
    }

    /** Vierfach unterabgetastete Eckmaske mit echter Alpha. */
    private void corner(int ox, int oy, int r, int color,
                        boolean ring, int right, int bottom) {
        // Corner pixels get 4x4 samples each, with the circle centered at local (r, r), which is
        // the inner corner of the r by r square.
        int baseAlpha = color >>> 24;
        if (baseAlpha == 0) return;
        final int sub = 4;
        for (int j = 0; j < r; j++) {
            for (int i = 0; i < r; i++) {
                int hits = 0;
                for (int sj = 0; sj < sub; sj++) {
                    for (int si = 0; si < sub; si++) {
                        // The right and bottom flags mirror the sample positions, so one circle
                        // test serves all four corners.
                        double lx = (right == 1 ? r - 1 - i : i)
                                + (si + .5) / sub;
                        double ly = (bottom == 1 ? r - 1 - j : j)
                                + (sj + .5) / sub;
                        double d = Math.hypot(r - lx, r - ly);
                        // In ring mode only samples within one pixel inside the arc count, which
                        // gives a one-pixel anti-aliased border.
                        if (d <= r && (!ring || d > r - 1)) hits++;
                    }
                }
                if (hits == 0) continue;
                // Coverage scales the alpha. For example, base alpha 200 with 8 of 16 hits gives
                // 100.
                int a = Math.round(baseAlpha * hits / (float) (sub * sub));
                int x = ox + i;
                int y = oy + j;
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                px[y * w + x] = blend(px[y * w + x], (a << 24) | (color & 0xFFFFFF));
            }
        }
    }

    // ======================================================================
    // Effekte
    // ======================================================================

    void glow(int x, int y, int width, int height, int color, int alpha) {
        // The three rings grow outward by one pixel each, and their alpha halves each time. For
        // example, 160 gives 160, 80 and 40. The radius grows with them so the rings stay
        // concentric.
        for (int i = 1; i <= 3; i++) {
            roundOutline(x - i, y - i, width + 2 * i, height + 2 * i,
                    withAlpha(color, alpha >> (i - 1)), RADIUS + i);
        }
    }

    void pixelArt(String[] art, int x, int y, int unit, int color) {
        for (int row = 0; row < art.length; row++) {
            String line = art[row];
            for (int col = 0; col < line.length(); col++) {
                // Only '#' cells draw, each as a unit by unit block.
                if (line.charAt(col) != '#') continue;
                fill(x + col * unit, y + row * unit,
                        x + (col + 1) * unit, y + (row + 1) * unit, color);
            }
        }
    }

    static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255, and the RGB channels are kept.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF);
    }

    static int lerp(int a, int b, float t) {
        // All four channels, alpha included, are interpolated separately after t is clamped to
        // 0..1.
        t = Math.max(0f, Math.min(1f, t));
        int aa = a >>> 24, ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = b >>> 24, br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    private static int blend(int dst, int src) {
        int sa = src >>> 24;
        // An opaque source, or a fully empty destination, simply takes the source pixel.
        if (sa == 255) return src;
        int da = dst >>> 24;
        if (da == 0) return src;
        float s = sa / 255f;
        // Here d is the destination's weight under the source. The color sums are divided by the
        // combined alpha to return non-premultiplied channels.
        float d = (da / 255f) * (1f - s);
        float out = s + d;
        if (out <= 0f) return 0;
        int r = Math.round(((( src >> 16) & 255) * s + ((dst >> 16) & 255) * d) / out);
        int g = Math.round((((src >> 8) & 255) * s + ((dst >> 8) & 255) * d) / out);
        int b = Math.round(((src & 255) * s + (dst & 255) * d) / out);
        return (Math.round(out * 255f) << 24) | (r << 16) | (g << 8) | b;
    }
}
