// Stand-in for Minecraft's Options: the key mapping list and save().
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];

    public void save() {
    }
}
