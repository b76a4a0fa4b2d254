// Stand-in for Minecraft's TextureManager: a map of registered textures.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    public void release(Identifier id) { textures.remove(id); }

    /**
     * Unknown ids give null; Minecraft loads a texture for them instead.
     */
    public @Nullable AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
