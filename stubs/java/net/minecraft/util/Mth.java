// Stand-in for Minecraft's Mth: the math helpers the add-on calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {}

    public static float sin(float a) { return (float) Math.sin(a); }

    public static float cos(float a) { return (float) Math.cos(a); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static int clamp(int v, int min, int max) { return v < min ? min : Math.min(v, max); }

    /** start + delta * (end - start). */
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
}
