// Stand-in for Blaze3d's RenderSystem: only the sampler cache.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() { return SAMPLERS; }
}
