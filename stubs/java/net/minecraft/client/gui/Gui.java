// Stand-in for Minecraft's in-game GUI: the open screen and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private @Nullable Screen screen;

    public @Nullable Screen screen() { return screen; }

    /** Closes the old screen (removed()) and inits the new one at the fixed window size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(Minecraft.WINDOW_WIDTH, Minecraft.WINDOW_HEIGHT);
    }

    public ChatComponent getChat() { return chat; }
}
