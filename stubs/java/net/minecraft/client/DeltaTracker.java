// Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD elements (the host passes ONE).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
