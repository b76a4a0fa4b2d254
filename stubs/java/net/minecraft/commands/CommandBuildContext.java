// Stand-in for Minecraft's CommandBuildContext (second parameter of Fabric's command callback).
package net.minecraft.commands;

public interface CommandBuildContext {
}
