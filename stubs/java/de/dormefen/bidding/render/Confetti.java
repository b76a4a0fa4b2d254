// Stand-in for the bidding core's Confetti: bursts and sparkles (drawn as nothing here).
package de.dormefen.bidding.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Confetti {
    private Confetti() {}

    public static void draw(GuiGraphicsExtractor g, int width, int floorY, float originX, float originY, long elapsedMs,
            int count, float alpha) {
    }

    public static void sparkles(GuiGraphicsExtractor g, int cx, float cy, int rx, int ry, int count, int color,
            long elapsedMs, float alpha) {
    }
}
