// Stand-in for Minecraft's KeyMapping: key binding with default/bound key and presses the host gives it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.add(this);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public InputConstants.Key getKey() { return key; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Host: one press, consumed by the next consumeClick. */
    public void click() { clicks++; }

    /** Host: a press of a physical key, given to the mappings bound to it (as of the last resetMapping). */
    public static void click(InputConstants.Key key) {
        if (key.equals(InputConstants.UNKNOWN)) return;
        for (KeyMapping m : BY_KEY.getOrDefault(key, List.of())) m.click();
    }

    /** Rebuilds the key-to-mapping lookup after setKey. */
    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping m : ALL) BY_KEY.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            CATEGORIES.add(category);
            return category;
        }

        public static List<Category> categories() { return List.copyOf(CATEGORIES); }
    }
}
