package de.dormefen.biddingcasino;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import de.dormefen.bidding.render.UiDraw;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Zeichnet Casino-Grafiken über vorberechnete, zwischengespeicherte Texturen.
 *
 * <p>Scheitert die Texturerzeugung einmal, bleibt sie dauerhaft aus ({@link #broken}) und es wird
 * auf die einfache Darstellung per {@code fill} bzw. {@link UiDraw} zurückgefallen.</p>
 * <ul>
 *   <li><b>Form-Texturen</b> ({@link #disc}, {@link #ellipse}, {@link #ring}, {@link #glowDisc},
 *       {@link #round}, {@link #rect}): per Shader mit 2×2-Supersampling berechnet und linear
 *       gefiltert. Weiße Formen werden beim Blit mit der Farbe eingefärbt.</li>
 *   <li><b>Canvas-Ebenen</b> ({@link #layer}, {@link #layerScaled}, {@link #layerTiled}): einmal mit
 *       {@link CasinoCanvas} gemalt und mit Nearest-Filter geblittet.</li>
 * </ul>
 * Form-Texturen sind per LRU auf {@link #CACHE_LIMIT} begrenzt (Grundformen disc/ring/glow werden
 * nie verdrängt), Canvas-Ebenen auf {@link #MAX_LAYERS} Texturen bzw. {@link #LAYER_PIXEL_BUDGET}
 * Pixel. Verdrängte Texturen werden beim TextureManager wieder freigegeben.
 */
final class CasinoGfx {

    /** Liefert die ARGB-Farbe an der normierten Position {@code (x,y)} in [-1,1]. */
    interface Shader { int argb(double x, double y); }
    /** Füllt einen {@link CasinoCanvas}. */
    interface Painter { void paint(CasinoCanvas c); }
    private static final int DISC = 128;          // Kantenlänge der Kreis-Textur
    private static final int RING = 128;
    private static final int CACHE_LIMIT = 96;    // LRU-Deckel der Form-Texturen
    private static final Map<String, Identifier> CACHE =
            new LinkedHashMap<>(32, 0.75f, true);

    private static int counter;
    /** Nach fehlgeschlagener Texturerzeugung dauerhaft aus → einfache Darstellung statt Fehlersalven. */
    private static boolean broken;

    // ---- Profiling: Anzahl neu erzeugter Texturen je Schlüsselkategorie ----
    private static int created;
    private static final Map<String, Integer> CREATED_BY = new TreeMap<>();

    private CasinoGfx() {}

    // ==========================================================================================
    // Primitive
    // ==========================================================================================

    /** Weichkantige Kreisfläche bei ({@code cx},{@code cy}) mit Radius {@code r} in Farbe {@code color}. */
    static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // A radius of zero or less draws a single pixel.
        if (r <= 0) {
            g.fill(cx, cy, cx + 1, cy + 1, color);
            return;
        }
        // Winzige Radien werden direkt gerastert, größere über die gemeinsame Kreis-Textur.
        Identifier id = r >= 2 ? shape("disc", DISC, (x, y) -> x * x + y * y <= 1 ? ~0 : 0) : null;
        if (id == null) {
            UiDraw.circle(g, cx, cy, r, color);
            return;
        }
        // r = 5 gives an 11px quad covering cx-5..cx+5 inclusive.
        int d = 2 * r + 1;
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - r, cy - r, 0, 0, d, d, DISC, DISC, DISC, DISC, color);
    }

    /** Weichkantige Ellipsenfläche (Radien {@code rx}/{@code ry}). */
    static void ellipse(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        // A zero radius becomes a straight strip, for example rx = 0 and ry = 3 fill a 1×7 line.
        if (rx <= 0 || ry <= 0) {
            g.fill(cx - rx, cy - ry, cx + rx + 1, cy + ry + 1, color);
            return;
        }
        // Shares the "disc" texture with disc and stretches it to the two radii.
        Identifier id = shape("disc", DISC, (x, y) -> x * x + y * y <= 1 ? ~0 : 0);
        if (id == null) {
            UiDraw.ellipse(g, cx, cy, rx, ry, color);
            return;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - rx, cy - ry, 0, 0, 2 * rx + 1, 2 * ry + 1,
                DISC, DISC, DISC, DISC, color);
    }

    /**
     * Weichkantiger Kreisring: Außenradius {@code r}, Ringstärke {@code thicknessPercent} % des
     * Radius (auf 4–100 begrenzt).
     */
    static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int thicknessPercent, int color) {
        // Clamps the thickness and uses it in the cache key. For example, t = 25 gives an inner
        // radius of 0.75, and every distinct t becomes its own "ring" + t texture.
        int t = Math.max(4, Math.min(100, thicknessPercent));
        double inner = 1.0 - t / 100.0;
        Identifier id = shape("ring" + t, RING, (x, y) -> {
            double distSq = x * x + y * y;
            return distSq <= 1 && distSq >= inner * inner ? ~0 : 0;
        });
        if (id == null) {
            // Fallback: volle Kreiszeilen ohne Innenloch
            for (int dy = -r; dy <= r; dy++) {
                int outer = (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy));
                g.fill(cx - outer, cy + dy, cx + outer + 1, cy + dy + 1, color);
            }
            return;
        }
        int d = 2 * r + 1;
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - r, cy - r, 0, 0, d, d, RING, RING, RING, RING, color);
    }

    /**
     * Weiche Leuchtscheibe (radialer Alphaverlauf) in Farbe {@code color}; ohne Textur wird nichts
     * gezeichnet.
     */
    static void glowDisc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        Identifier id = shape("glow", 64, (x, y) -> {
            double dist = Math.sqrt(x * x + y * y);
            if (dist >= 1) {
                return 0;
            }
            // Alpha falls off as (1 - d)^1.8. The center is 255; at d = 0.5 it is round(255 *
            // 0.287) = 73.
            int a = (int) Math.round(255 * Math.pow(1 - dist, 1.8));
            // The RGB is white so that the tint passed to blit sets the final color.
            return (a << 24) | 0xFFFFFF;
        });
        if (id == null) return;
        int d = 2 * r + 1;
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - r, cy - r, 0, 0, d, d, 64, 64, 64, 64, color);
    }

    // ==========================================================================================
    // Canvas-Ebenen
    // ==========================================================================================

    /**
     * Blittet die Ebene {@code key} (Breite {@code w}, Höhe {@code h}) an {@code (x,y)}.
     * Beim ersten Mal wird {@code painter} auf einen {@link CasinoCanvas} in genau dieser Größe
     * gemalt. Fallback ohne Textur: frisch malen und zeilenweise per {@code fill} zeichnen.
     */
    static void layer(GuiGraphicsExtractor g, String key, int x, int y, int w, int h, Painter painter) {
        if (w <= 0 || h <= 0) return;
        Identifier id = layerTexture(key, w, h, painter);
        if (id != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, w, h, w, h);
            return;
        }
        // Without a texture the painter runs again on every call, because nothing is cached.
        CasinoCanvas c = new CasinoCanvas(w, h);
        painter.paint(c);
        drawRuns(g, c, x, y, w);
    }

    /** Wie {@link #layer}, zusätzlich mit ARGB-{@code tint} eingefärbt/abgedimmt. */
    static void layer(GuiGraphicsExtractor g, String key, int x, int y, int w, int h, int tint, Painter painter) {
        // A fully transparent tint draws nothing.
        if (w <= 0 || h <= 0 || tint >>> 24 == 0) return;
        Identifier id = layerTexture(key, w, h, painter);
        if (id != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, w, h, w, h, tint);
        } else if (tint >>> 24 >= 128) { // Fallback nur für deutlich sichtbare Tönungen, ungetönt
            layer(g, key, x, y, w, h, painter);
        }
    }

    /**
     * Wie {@link #layer}, zieht die in {@code w}×{@code h} gemalte Ebene aber auf eine Fläche von
     * {@code dw}×{@code dh}. Ohne Textur wird nur bei unveränderter Größe gezeichnet.
     */
    static void layerScaled(GuiGraphicsExtractor g, String key, int x, int y, int w, int h, int dw, int dh, Painter painter) {
        if (w <= 0 || h <= 0 || dw <= 0 || dh <= 0) return;
        Identifier id = layerTexture(key, w, h, painter);
        if (id != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, dw, dh, w, h, w, h);
        } else if (dw == w && dh == h) {
            layer(g, key, x, y, w, h, painter);
        }
    }

    /**
     * Gekachelter Blit einer Ebene: {@code texW}×{@code texH} Ebene, gezogen in eine Fläche von
     * {@code w}×{@code h} mit horizontalem UV-Versatz {@code u} (Textur wiederholt sich). Ohne
     * Textur wird nichts gezeichnet.
     */
    static void layerTiled(GuiGraphicsExtractor g, String key, int x, int y, int w, int h, int texW, int texH, float u, Painter painter) {
        Identifier id = layerTexture(key, texW, texH, painter);
        if (id == null) return;
        // The UV region is w×h inside a texW×texH texture, so areas wider than the texture repeat
        // it.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, 0, w, h, w, h, texW, texH);
    }

    // ==========================================================================================
    // Spezial auf Canvas-Ebenen
    // ==========================================================================================

    /**
     * Abgerundetes Feld mit Füllung und optionalem Umriss. Ab 12px Breite wird die Texturbreite
     * auf ein Vielfaches von 4 aufgerundet, damit ähnliche Breiten dieselbe Ebene teilen.
     */
    static void chip(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int outline) {
        if (w <= 0 || h <= 0) return;
        // Pads the width so nearby widths share a texture, for example 13 becomes 16. Once broken,
        // the real width is kept, because layerScaled only draws its fallback when the painted
        // size equals the target size.
        int tw = w >= 12 && !broken ? (w + 3) & ~3 : w;
        layerScaled(g, "chip|" + tw + "|" + h + "|" + Integer.toHexString(fill) + "|" + Integer.toHexString(outline),
                x, y, tw, h, w, h, c -> {
                    c.roundRect(0, 0, tw, h, fill);
                    if (outline != 0) c.roundOutline(0, 0, tw, h, outline);
                });
    }

    /** Leuchtsaum um das Rechteck {@code (x,y,w,h)}; die Alpha wird in 8er-Stufen gerastert. */
    static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int alpha) {
        // Clamps alpha to 0–255, then drops the low three bits so nearby alphas share a layer. For
        // example, 37 becomes 32 and 255 becomes 248.
        int a = Math.max(0, Math.min(255, alpha)) & 0xF8;
        // The layer is 6px larger than the rectangle and drawn at (x-3, y-3), which leaves a 3px
        // margin for the glow.
        layer(g, "glow|" + w + "|" + h + "|" + Integer.toHexString(color & 0xFFFFFF) + "|" + a,
                x - 3, y - 3, w + 6, h + 6, c -> c.glow(3, 3, w, h, color, a));
    }

    /** Pixel-Grafik aus Textzeilen, je Zeichen ein {@code unit}×{@code unit}-Block. */
    static void pixelArt(GuiGraphicsExtractor g, String[] art, int x, int y, int unit, int color) {
        int cols = 0;
        for (String line : art) cols = Math.max(cols, line.length());
        int u = Math.max(1, unit);
        // The key uses the array's identity, not its contents. Equal arrays get separate layers,
        // and changing the array after the first draw does not repaint it.
        layer(g, "art|" + System.identityHashCode(art) + "|" + u + "|" + Integer.toHexString(color),
                x, y, cols * u, art.length * u, c -> c.pixelArt(art, 0, 0, u, color));
    }

    // ==========================================================================================
    // Profiling
    // ==========================================================================================

    /** Neue Texturen seit dem letzten {@link #profileReset()}. */
    static int profileCreated() { return created; }

    /** Setzt die Zählung zurück. */
    static void profileReset() { created = 0; CREATED_BY.clear(); }

    /** Gesamtzahl, gefolgt von den bis zu acht häufigsten Kategorien, z.B. {@code "12 (chip=8 glow=4)"}. */
    static String profileCreatedReport() {
        var sb = new StringBuilder().append(created);
        if (!CREATED_BY.isEmpty()) {
            sb.append(" (");
            // Sorted by count, highest first. Stream sorting is stable, so ties keep the TreeMap's
            // alphabetical key order.
            CREATED_BY.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
                    .forEach(e -> sb.append(e.getKey()).append('=').append(e.getValue()).append(' '));
            // Removes the trailing space after the last entry.
            sb.setLength(sb.length() - 1);
            sb.append(')');
        }
        return sb.toString();
    }

    /** Zählt eine neue Textur; Kategorie ist der Schlüssel bis zum ersten {@code '|'}. */
    private static void countCreated(String key) {
        created++;
        // The total always counts, but categories are recorded only when profiling is on. The
        // report can therefore show a total with no breakdown.
        if (CasinoRenderer.PROFILE) {
            int bar = key.indexOf('|');
            CREATED_BY.merge(bar < 0 ? key : key.substring(0, bar), 1, Integer::sum);
        }
    }

    // ==========================================================================================
    // Cache
    // ==========================================================================================

    private static @Nullable Identifier layerTexture(String key, int w, int h, Painter painter) {
        Layer cached = LAYERS.get(key); // get aktualisiert bei accessOrder die LRU-Reihenfolge
        if (cached != null) return cached.id();
        if (broken) return null;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Returns null without setting broken, so the next call tries again.
            if (mc == null || mc.getTextureManager() == null) return null;

            CasinoCanvas canvas = new CasinoCanvas(w, h);
            painter.paint(canvas);
            NativeImage img = new NativeImage(w, h, false);
            for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) img.setPixel(px, py, canvas.px[py * w + px]);

            Identifier id = Identifier.fromNamespaceAndPath("bidding_casino", "layer/" + counter++);
            mc.getTextureManager().register(id, new PixelTexture(id::toString, img));
            countCreated(key);
            LAYERS.put(key, new Layer(id, w * h));
            // Summed as a long so that many large layers cannot overflow the total.
            layerPixels += (long) w * h;
            // Eviction runs from the least recently used layer. The new layer is the most recent,
            // so reaching it means every other layer is gone. A single layer larger than the
            // budget therefore stays on its own.
            if (LAYERS.size() > MAX_LAYERS || layerPixels > LAYER_PIXEL_BUDGET) {
                var it = LAYERS.entrySet().iterator();
                while ((LAYERS.size() > MAX_LAYERS || layerPixels > LAYER_PIXEL_BUDGET) && it.hasNext()) {
                    Layer old = it.next().getValue();
                    if (old.id() == id) break; // nie die gerade erzeugte Ebene verdrängen
                    it.remove();
                    layerPixels -= old.pixels();
                    mc.getTextureManager().release(old.id());
                }
            }
            return id;
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            CasinoAddon.LOGGER.warn("[Casino] Vorberechnete Grafiken nicht verfügbar – einfache Darstellung.", e);
            return null;
        }
    }

    /** Fallback: gleichfarbige horizontale Streifen als {@code fill}s, transparente werden übersprungen. */
    private static void drawRuns(GuiGraphicsExtractor g, CasinoCanvas c, int x, int y, int w) {
        for (int py = 0; py < c.h; py++) {
            int start = 0;
            int color = c.px[py * w];
            for (int px = 1; px <= w; px++) {
                // ~color always differs from color, so the last run is flushed when px reaches w.
                int next = px < w ? c.px[py * w + px] : ~color; // Endwert erzwingt das Zeichnen des letzten Streifens
                if (next != color) {
                    // Only fully transparent runs are skipped; semi-transparent pixels are still
                    // filled.
                    if (color >>> 24 != 0) g.fill(x + start, y + py, x + px, y + py + 1, color);
                    start = px;
                    color = next;
                }
            }
        }
    }

    /**
     * Rendert {@code shader} einmal auf eine {@code size}×{@code size}-Textur und blittet sie mit
     * Radius {@code r} um {@code (cx,cy)}, um {@code angle} gedreht. Liefert {@code false}, wenn
     * keine Textur verfügbar ist.
     */
    static boolean round(GuiGraphicsExtractor g, String key, int size, Shader shader, int cx, int cy, int r, float angle) {
        Identifier id = shape(key, size, shader);
        if (id == null) return false;
        g.pose().pushMatrix();
        // Translating before rotating makes the rotation turn around (cx, cy).
        g.pose().translate(cx, cy);
        if (angle != 0) g.pose().rotate(angle);
        // Unlike disc, the quad here is 2r wide, not 2r + 1.
        g.blit(RenderPipelines.GUI_TEXTURED, id, -r, -r, 0, 0, 2 * r, 2 * r, size, size, size, size);
        g.pose().popMatrix();
        return true;
    }

    /**
     * Rendert {@code shader} einmal auf eine {@code texW}×{@code texH}-Textur und blittet sie als
     * {@code w}×{@code h}-Fläche an {@code (x,y)}. Liefert {@code false}, wenn keine Textur
     * verfügbar ist.
     */
    static boolean rect(GuiGraphicsExtractor g, String key, int texW, int texH, Shader shader, int x, int y, int w, int h) {
        Identifier id = texture(key, texW, texH, shader);
        if (id == null) return false;
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, texW, texH, texW, texH);
        return true;
    }

    /** Quadratische Shader-Textur der Seitenlänge {@code size}. */
    private static @Nullable Identifier shape(String key, int size, Shader shader) {
        return texture(key, size, size, shader);
    }

    private static @Nullable Identifier texture(String key, int w, int h, Shader shader) {
        Identifier cached = CACHE.get(key); // get aktualisiert bei accessOrder die LRU-Reihenfolge
        if (cached != null) return cached;
        if (broken) return null;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getTextureManager() == null) return null;
            NativeImage img = new NativeImage(w, h, false);
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    img.setPixel(px, py, sample(shader, px, py, w, h));
                }
            }
            // counter is shared with the layer path, so ids stay unique across both namespaces.
            Identifier id = Identifier.fromNamespaceAndPath("bidding_casino", "gfx/" + counter++);
            mc.getTextureManager().register(id, new SmoothTexture(id::toString, img));
            countCreated(key);
            CACHE.put(key, id);
            trim(mc);
            return id;
        } catch (RuntimeException | LinkageError e) { // dauerhaft auf einfache Darstellung umschalten
            broken = true;
            CasinoAddon.LOGGER.warn("[Casino] Vorberechnete Grafiken nicht verfügbar – einfache Darstellung.", e);
            return null;
        }
    }

    /**
     * Mittelt ein Texel per 2×2-Supersampling: Alpha ist der Mittelwert der Teilproben, die Farbe
     * das alphagewichtete Mittel.
     */
    private static int sample(Shader shader, int px, int py, int w, int h) {
        double alpha = 0, r = 0, gr = 0, b = 0;
        for (int sy = 0; sy < 2; sy++) {
            for (int sx = 0; sx < 2; sx++) {
                // The sub-samples sit at the quarter points inside each texel. For px = 0 and w =
                // 128, x is -0.99609375 and then -0.98828125.
                double x = ((px + 0.25 + 0.5 * sx) / w) * 2 - 1;
                double y = ((py + 0.25 + 0.5 * sy) / h) * 2 - 1;
                int c = shader.argb(x, y);
                double weight = (c >>> 24) / 255.0;
                alpha += weight;
                r += weight * ((c >> 16) & 0xFF);
                gr += weight * ((c >> 8) & 0xFF);
                b += weight * (c & 0xFF);
            }
        }
        // All four sub-samples are transparent, so the texel is transparent and no division by
        // zero occurs.
        if (alpha <= 0) return 0;
        // Two opaque sub-samples out of four give a = round(0.5 * 255) = 128. Dividing the color
        // sums by alpha keeps an edge texel at full color instead of darkening it.
        int a = (int) Math.round(alpha / 4 * 255);
        return (a << 24)
                | ((int) Math.round(r / alpha) << 16)
                | ((int) Math.round(gr / alpha) << 8)
                | (int) Math.round(b / alpha);
    }

    private static void trim(Minecraft mc) {
        if (CACHE.size() <= CACHE_LIMIT) return;
        var it = CACHE.entrySet().iterator();
        while (CACHE.size() > CACHE_LIMIT && it.hasNext()) {
            Map.Entry<String, Identifier> eldest = it.next();
            // The newest entry is the texture just created and returned to the caller.
            if (!it.hasNext()) break;
            // Any key with one of these prefixes is pinned, including keys passed to round or
            // rect. If only pinned keys remain, the cache can stay above the limit.
            if (eldest.getKey().startsWith("disc") || eldest.getKey().startsWith("ring")
                    || eldest.getKey().startsWith("glow")) continue; // Grundformen bleiben
            it.remove();
            mc.getTextureManager().release(eldest.getValue());
        }
    }

    // ==========================================================================================
    // Texturtypen
    // ==========================================================================================

    /** Textur mit linearem Filter und Kantenklemmung für die Shader-Formen. */
    private static final class SmoothTexture extends DynamicTexture {
        SmoothTexture(Supplier<String> label, NativeImage image) {
            super(label, image);
            // Clamp-to-edge stops the linear filter from pulling texels in from the opposite edge.
            this.sampler = RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.LINEAR);
        }
    }

    // ==========================================================================================
    // LRU-Pool der Canvas-Ebenen
    // ==========================================================================================

    /** Obergrenze der Gesamtpixel aller Canvas-Ebenen. */
    private static final long LAYER_PIXEL_BUDGET = 6_000_000L;
    private static final int MAX_LAYERS = 4096;
    private static final Map<String, Layer> LAYERS = new LinkedHashMap<>(256, 0.75f, true);
    private static long layerPixels;
    private record Layer(Identifier id, int pixels) {}

    /** Textur mit Nearest-Filter und Wiederholung, damit Canvas-Ebenen pixelgenau bleiben. */
    private static final class PixelTexture extends DynamicTexture {
        PixelTexture(Supplier<String> label, NativeImage image) {
            super(label, image);
            // The repeat sampler is what lets layerTiled wrap with its u offset.
            this.sampler = RenderSystem.getSamplerCache().getRepeat(
                    FilterMode.NEAREST);
        }
    }
}
