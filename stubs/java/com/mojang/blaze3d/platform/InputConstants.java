// Stand-in for Blaze3d's InputConstants: keys by type and code, UNKNOWN (-1) = unbound.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int keyCode) { return keys.computeIfAbsent(keyCode, c -> new Key(this, c)); }
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        public Type getType() { return type; }
    }
}
