// Stand-in for Minecraft's Items: the item constants the add-on names (taken from BuiltInRegistries.ITEM).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air"), ARROW = get("arrow"), BARRIER = get("barrier"),
            CAULDRON = get("cauldron"), CHEST = get("chest"), DIAMOND_ORE = get("diamond_ore"),
            DROPPER = get("dropper"), EMERALD = get("emerald"), FIREWORK_ROCKET = get("firework_rocket"),
            GOLD_BLOCK = get("gold_block"), LAVA_BUCKET = get("lava_bucket"),
            NETHERITE_SWORD = get("netherite_sword"), SADDLE = get("saddle"),
            SKELETON_SKULL = get("skeleton_skull"), TNT = get("tnt"), ZOMBIE_HEAD = get("zombie_head");

    private Items() {}

    private static Item get(String path) {
        // Only looks the item up and throws if it is absent, unlike Minecraft, where Items itself
        // creates and registers each item.
        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("minecraft", path)).orElseThrow();
    }
}
