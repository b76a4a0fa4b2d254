// Stand-in for the sampler cache behind RenderSystem.getSamplerCache(): describes the sampler asked for.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(false, filter); }

    public GpuSampler getRepeat(FilterMode filter) { return new GpuSampler(true, filter); }
}
