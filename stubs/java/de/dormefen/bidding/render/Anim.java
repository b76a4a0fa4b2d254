// Stand-in for the bidding core's Anim: animation switch and easing curves on t in 0..1.
package de.dormefen.bidding.render;

import de.dormefen.bidding.config.ModConfig;

public final class Anim {
    private Anim() {}

    public static boolean enabled() {
        return ModConfig.get().animations;
    }

    public static float clamp01(float t) {
        return t < 0f ? 0f : Math.min(t, 1f);
    }

    /** Overshoots a little past 1 before settling. */
    public static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float u = clamp01(t) - 1f;
        return 1f + (c1 + 1f) * u * u * u + c1 * u * u;
    }

    public static float easeOutCubic(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    public static float easeInOutCubic(float t) {
        float x = clamp01(t);
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }
}
