// Stand-in for Minecraft's connection to a server: prints what is sent; commands go to the host's handler.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
    public @Nullable Consumer<String> commandHandler;

    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
        if (commandHandler != null) commandHandler.accept(command);
    }

    public void sendChat(String text) {
        System.out.println("[server] " + text);
    }
}
