// Stand-in for Minecraft's AbstractTexture: a texture with its sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

import org.jspecify.annotations.Nullable;

public abstract class AbstractTexture {
    protected @Nullable GpuSampler sampler;

    public @Nullable GpuSampler getSampler() { return sampler; }
}
