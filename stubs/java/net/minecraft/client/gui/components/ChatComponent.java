// Stand-in for Minecraft's chat HUD: prints each message as "[chat] <text>" and keeps them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public void addMessage(Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println("[chat] " + text);
    }

    public List<String> messages() { return messages; }
}
