// Stand-in for the bidding core's UiTextures: soft spotlights (drawn as nothing here).
package de.dormefen.bidding.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UiTextures {
    private UiTextures() {}

    public static void spot(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int argb) {
    }

    public static void spot(GuiGraphicsExtractor g, int cx, int cy, int r, int argb) {
        spot(g, cx, cy, r, r, argb);
    }
}
