// Stand-in for Minecraft's Item: an item type known by its id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;

    public Item(Identifier id) { this.id = id; }

    public Identifier id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
