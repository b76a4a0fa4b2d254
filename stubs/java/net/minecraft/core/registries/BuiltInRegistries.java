// Stand-in for Minecraft's BuiltInRegistries: the item registry with the item ids the add-on names.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>();

    static {
        // Only these items are registered, each as a plain Item; Minecraft's item registry holds
        // every vanilla item.
        String ids = """
                air amethyst_shard ancient_debris arrow barrier beacon bone cake cauldron chest coal cod
                cookie copper_ingot creeper_head diamond diamond_block diamond_ore diamond_pickaxe dirt
                dragon_egg dragon_head dropper elytra emerald emerald_block emerald_ore enchanted_book
                enchanted_golden_apple ender_chest experience_bottle firework_rocket fishing_rod gold_block
                gold_ingot gold_nugget gold_ore golden_apple heart_of_the_sea iron_ingot iron_ore iron_sword
                lapis_lazuli lava_bucket leather_boots music_disc_pigstep name_tag nether_star netherite_block
                netherite_ingot netherite_sword piglin_head player_head poisonous_potato pufferfish quartz
                redstone redstone_ore rotten_flesh saddle salmon shulker_box skeleton_skull stick target tnt
                totem_of_undying trident tropical_fish wither_skeleton_skull zombie_head""";
        for (String path : ids.split("\\s+")) {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
            ITEM.register(id, new Item(id));
        }
    }

    private BuiltInRegistries() {}
}
