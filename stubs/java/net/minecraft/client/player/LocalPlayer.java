// Stand-in for Minecraft's local player: just the name the host gives it.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final String name;

    public LocalPlayer(String name) { this.name = name; }

    public Component getName() { return Component.literal(name); }

    public String getScoreboardName() { return name; }
}
