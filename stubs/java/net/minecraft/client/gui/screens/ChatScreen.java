// Stand-in for Minecraft's chat box: an EditBox holding the initial text; ENTER sends it
// (a leading '/' as a command) and closes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial, boolean draft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    public String initial() { return initial; }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 12, width - 8, 12, Component.empty()));
        input.setMaxLength(256);
        input.setValue(initial);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 257 && event.key() != 335) return super.keyPressed(event);
        // The text is only trimmed here; Minecraft's chat screen also collapses inner whitespace
        // and adds the message to the recent chat history before sending.
        String text = input.getValue().trim();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        if (connection != null && !text.isEmpty()) {
            if (text.startsWith("/")) connection.sendCommand(text.substring(1));
            else connection.sendChat(text);
        }
        onClose();
        return true;
    }
}
