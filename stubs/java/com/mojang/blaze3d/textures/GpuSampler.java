// Stand-in for Blaze3d's GpuSampler: wrap mode and filter of a texture.
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean repeat, FilterMode filter) {
}
