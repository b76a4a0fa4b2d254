// Stand-in for the bidding core's ModConfig: theme colours and the settings the add-on reads (defaults, in memory).
package de.dormefen.bidding.config;

public final class ModConfig {
    private static final ModConfig INSTANCE = new ModConfig();

    public float hudScale = 1.0F;
    public float hudX = 0.5F;
    public float hudY = 0.0F;
    public float hudOpacity = 1.0F;
    public boolean crispText = true;
    public boolean ghostMode = false;
    public boolean sounds = true;
    public boolean animations = true;

    private ModConfig() {}

    public static ModConfig get() {
        return INSTANCE;
    }

    public int accent() {
        return 0xFF8B5CF6;
    }

    public int accentSecondary() {
        return 0xFF22D3EE;
    }

    public int card() {
        return 0xE61B1626;
    }

    public int danger() {
        return 0xFFEF4444;
    }

    public int gold() {
        return 0xFFF5B83D;
    }

    public int muted() {
        return 0xFF9CA3AF;
    }

    public int panel() {
        return 0xF0110E18;
    }

    public int success() {
        return 0xFF22C55E;
    }

    public int text() {
        return 0xFFF3F4F6;
    }
}
