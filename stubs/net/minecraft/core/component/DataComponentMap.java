// Stand-in for Minecraft 1.21.1's DataComponentMap: an item stack's data, compared by value.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new HashMap<>();

    public DataComponentMap copy() {
        DataComponentMap copy = new DataComponentMap();
        copy.values.putAll(values);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public Map<DataComponentType<?>, Object> entries() { return values; }

    @Override public boolean equals(Object other) { return other instanceof DataComponentMap map && values.equals(map.values); }
    @Override public int hashCode() { return values.hashCode(); }
}
