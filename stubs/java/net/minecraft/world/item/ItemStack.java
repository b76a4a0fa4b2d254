// Stand-in for Minecraft's ItemStack: one item, named from its id ("minecraft:gold_block" -> "Gold Block").
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public Component getHoverName() {
        StringBuilder name = new StringBuilder();
        for (String word : item.id().getPath().split("[_/]")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }
}
