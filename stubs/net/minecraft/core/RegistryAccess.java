// Stand-in for Minecraft 1.21.1's RegistryAccess: the built-in registries plus the data-driven enchantments.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    /**
     * Each vanilla enchantment key gets a blank Enchantment here, whereas the game loads their
     * definitions from data packs.
     */
    private static final MappedRegistry<Enchantment> ENCHANTMENTS = new MappedRegistry<>(Registries.ENCHANTMENT, null);

    static { Enchantments.ALL.forEach(key -> ENCHANTMENTS.register(key.location(), new Enchantment())); }

    public <E> HolderLookup.RegistryLookup<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> registry = registryOrThrow(key);
        return registry::getHolderOrThrow;
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = key.equals(Registries.ENCHANTMENT) ? ENCHANTMENTS : BuiltInRegistries.REGISTRY.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) registry;
    }
}
