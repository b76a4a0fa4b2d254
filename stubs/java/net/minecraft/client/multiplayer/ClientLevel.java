// Stand-in for Minecraft's client world (only passed through by the add-on).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
