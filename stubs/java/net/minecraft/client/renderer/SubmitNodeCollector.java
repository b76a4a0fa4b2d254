// Stand-in for Minecraft's SubmitNodeCollector (world render submissions; only passed through).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
