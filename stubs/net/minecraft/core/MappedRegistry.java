// Stand-in for Minecraft 1.21.1's MappedRegistry: ids and values in two maps, with an optional default.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();
    private final ResourceLocation defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    /**
     * There is no check for a value already held under another id, and no freezing, both of which
     * the real registry has.
     */
    public T register(ResourceLocation id, T value) {
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        values.put(id, value);
        ids.put(value, id);
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) { return values.getOrDefault(id, defaultId == null ? null : values.get(defaultId)); }
    @Override public ResourceLocation getKey(T value) { return ids.getOrDefault(value, defaultId); }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(values.get(id)); }
    @Override public boolean containsKey(ResourceLocation id) { return values.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return values.keySet(); }
    @Override public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        T value = values.get(key.location());
        if (value == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return new Holder.Reference<>(key, value);
    }
}
