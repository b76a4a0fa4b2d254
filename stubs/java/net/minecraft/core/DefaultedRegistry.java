// Stand-in for Minecraft's DefaultedRegistry: values by id, in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();

    public T register(Identifier id, T value) {
        // A duplicate id overwrites the old value; Minecraft's registry rejects it.
        values.put(id, value);
        return value;
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(values.get(id)); }

    public Set<Identifier> keySet() { return Collections.unmodifiableSet(values.keySet()); }
}
