// Stand-in for Minecraft's font: a fixed 6 px per code point, 9 px line height.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return 6 * text.codePointCount(0, text.length()); }

    public int width(Component text) { return width(text.getString()); }
}
