// Stand-in for the bidding core's ChatSafety: local notices into the chat, public chat to the server.
package de.dormefen.bidding.util;

import de.dormefen.bidding.config.ModConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public final class ChatSafety {
    private ChatSafety() {}

    /** Client-only chat line with the core's prefix. */
    public static void info(Component text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui == null) {
            return;
        }
        mc.gui.getChat().addMessage(Component.empty()
                .append(Component.literal("[Bidding] ").withStyle(ChatFormatting.GOLD))
                .append(text));
    }

    public static void info(String translationKey, Object... args) {
        info(Component.translatable(translationKey, args));
    }

    /** Drops §-codes and control characters, folds whitespace runs to one space, trims. */
    public static String sanitizeOutgoing(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '§') {
                i++;
            } else if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                if (!out.isEmpty() && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
                out.append(ch);
            }
        }
        return out.toString().trim();
    }

    /** Sends one public chat line; false when there is no connection, ghost mode is on or nothing is left. */
    public static boolean sendPublicChat(String text) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        String clean = sanitizeOutgoing(text);
        if (connection == null || ModConfig.get().ghostMode || clean.isEmpty()) {
            return false;
        }
        connection.sendChat(clean);
        return true;
    }
}
