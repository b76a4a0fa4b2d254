package de.dormefen.biddingcasino;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Hilfsfunktionen für Item-IDs: Prüfung, Normalisierung, Anzeige-Stacks und Namen.
 */
final class CasinoItems {

    /** Zulässige IDs: {@code namespace:pfad} in Kleinschrift. */
    static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,64}");

    /** Cache der Anzeige-Stacks je ID, auf 512 Einträge begrenzt. */
    private static final Map<String, ItemStack> STACKS = new ConcurrentHashMap<>();

    private CasinoItems() {}

    /** Gibt es zu der ID ein Item? ({@code null}/ungültige ID und {@code minecraft:air} → {@code false}.) */
    static boolean exists(@Nullable String id) {
        return lookup(id).isPresent();
    }

    /**
     * Anzeige-Stack zur ID; {@code null} oder unbekannte IDs ergeben eine Barriere.
     */
    static ItemStack stack(@Nullable String id) {
        // Null is answered before the cache, because ConcurrentHashMap rejects null keys.
        if (id == null) return Barrier.get();
        ItemStack cached = STACKS.get(id);
        if (cached != null) return cached;
        ItemStack stack = lookup(id).map(ItemStack::new).orElseGet(Barrier::get);
        // Unknown IDs are cached too, as the barrier. Once 512 entries exist, new IDs are looked
        // up on every call and not stored. Repeated calls return the same instance.
        if (STACKS.size() < 512) STACKS.put(id, stack);
        return stack;
    }

    /** Anzeigename des Items; bei Fehlern die ID selbst (oder {@code "?"}). */
    static Component name(@Nullable String id) {
        try {
            return stack(id).getHoverName();
        } catch (RuntimeException e) {
            // Falls back to the raw ID if the stack or its name cannot be built.
            return Component.literal(id == null ? "?" : id);
        }
    }

    /**
     * Bringt eine Eingabe in die Normalform (getrimmt, Kleinschrift, ohne Namespace
     * {@code minecraft:}), sonst {@code null} bei ungültiger ID.
     */
    static @Nullable String normalize(@Nullable String input) {
        if (input == null) return null;
        // Locale.ROOT keeps the lowercasing independent of the user's language settings.
        String id = input.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return null;
        // Input without ':' gets the minecraft: namespace, for example " Diamond " becomes
        // "minecraft:diamond".
        if (!id.contains(":")) id = "minecraft:" + id;
        return ID.matcher(id).matches() ? id : null;
    }

    private static Optional<Item> lookup(@Nullable String id) {
        // Namespace is 1–32 characters and path 1–64; '/' is allowed only in the path.
        if (id == null || !ID.matcher(id).matches()) return Optional.empty(); // Formatprüfung vor dem Registry-Zugriff
        try {
            Identifier key = Identifier.tryParse(id);
            if (key == null) return Optional.empty();
            // air zählt nicht als Item
            return BuiltInRegistries.ITEM.getOptional(key).filter(item -> item != Items.AIR);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Gemeinsamer Barriere-Stack, erst bei Bedarf erzeugt. */
    private static final class Barrier {
        private static ItemStack value;

        static ItemStack get() {
            // Created on the first call and shared by every later caller.
            if (value == null) value = new ItemStack(Items.BARRIER);
            return value;
        }
    }

}
