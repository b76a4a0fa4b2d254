// Stand-in for the bidding core's Branding: the maker's plaque text.
package de.dormefen.bidding.util;

import net.minecraft.network.chat.Component;

public final class Branding {
    private Branding() {}

    public static Component plaque(int color) {
        return Component.literal("Made by ExampleMaker").withColor(color & 0xFFFFFF);
    }
}
