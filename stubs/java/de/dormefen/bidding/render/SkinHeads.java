// Stand-in for the bidding core's SkinHeads: a placeholder square tinted from the player name.
package de.dormefen.bidding.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class SkinHeads {
    private SkinHeads() {}

    public static void draw(GuiGraphicsExtractor g, String playerName, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF000000 | (playerName == null ? 0x808080 : playerName.hashCode() & 0xFFFFFF));
    }
}
