// Stand-in for Minecraft 1.21.1's ItemStack: an item, a count and its data components.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final DataComponentMap components;
    private int count;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this(item, count, new DataComponentMap()); }
    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item; this.count = count; this.components = components;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    /**
     * Uses only the item's default; vanilla reads the stack's own max-stack-size component.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public DataComponentMap getComponents() { return components; }
    public void setCount(int count) { this.count = count; }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        // A null value drops only the stack's own entry, so get falls back to the item's default;
        // vanilla hides the default too.
        return (T) (value == null ? components.entries().remove(type) : components.entries().put(type, value));
    }
    /** The stack's own value, else the item's default. */
    public <T> T get(DataComponentType<? extends T> type) { return components.entries().containsKey(type) ? components.get(type) : item.components().get(type); }
    public boolean has(DataComponentType<?> type) { return components.entries().containsKey(type) || item.components().entries().containsKey(type); }
    public int getMaxDamage() { return has(DataComponents.MAX_DAMAGE) ? get(DataComponents.MAX_DAMAGE) : 0; }
    public int getDamageValue() { return has(DataComponents.DAMAGE) ? get(DataComponents.DAMAGE) : 0; }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    /**
     * Ignores the unbreakable component, which vanilla also checks.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    /** Vanilla's supported then primary item tags of the enchantments named; unbreaking and mending: any damageable item. */
    private static final Map<String, List<String>> ENCHANTABLE = Map.of("sharpness", List.of("sharp_weapon", "sword"), "efficiency", List.of("mining"),
            "fortune", List.of("mining_loot"), "silk_touch", List.of("mining_loot"), "loyalty", List.of("trident"), "riptide", List.of("trident"),
            "protection", List.of("armor"), "respiration", List.of("head_armor"), "aqua_affinity", List.of("head_armor"));
    public boolean supportsEnchantment(Holder<Enchantment> enchantment) { return inTags(enchantment, 1); }
    /** Vanilla: supported, and in the primary tag if the enchantment has one. */
    public boolean isPrimaryItemFor(Holder<Enchantment> enchantment) { return inTags(enchantment, 2); }
    private boolean inTags(Holder<Enchantment> enchantment, int count) {
        List<String> tags = ENCHANTABLE.get(((Holder.Reference<Enchantment>) enchantment).key().location().getPath());
        String id = BuiltInRegistries.ITEM.getKey(getItem()).toString();
        // Enchantments missing from the table fall back to isDamageableItem; in vanilla each
        // enchantment names its own item tags.
        return tags == null ? isDamageableItem() : tags.stream().limit(count).allMatch(tag -> ItemTags.holds("minecraft:enchantable/" + tag, id));
    }
    /** Unbreaking is not modelled; a creative player's items take no wear; a worn-out stack breaks. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Works on either side; vanilla wears items only in a server level and tells the entity
        // when one breaks.
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }
    public ItemEnchantments getEnchantments() { return has(DataComponents.ENCHANTMENTS) ? get(DataComponents.ENCHANTMENTS) : ItemEnchantments.EMPTY; }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    /**
     * Drops the result; vanilla awards the item-used statistic when mineBlock returns true.
     */
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) { getItem().mineBlock(this, level, state, pos, player); }
    public void postHurtEnemy(LivingEntity target, Player attacker) { getItem().postHurtEnemy(this, target, attacker); }
    /** The name, the item's own lines and the lore, then NeoForge's tooltip event. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Omits vanilla's other lines, such as enchantments and attribute modifiers.
        List<Component> lines = new ArrayList<>(List.of(getHoverName().copy()));
        getItem().appendHoverText(this, context, lines, flag);
        if (has(DataComponents.LORE)) lines.addAll(get(DataComponents.LORE).lines());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.entries().remove(type); }
    /**
     * Skips the item-name component and Item.getName, which vanilla tries after the custom name.
     */
    public Component getHoverName() { return has(DataComponents.CUSTOM_NAME) ? get(DataComponents.CUSTOM_NAME) : item.getDescription(); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments current = has(DataComponents.ENCHANTMENTS) ? get(DataComponents.ENCHANTMENTS) : ItemEnchantments.EMPTY;
        set(DataComponents.ENCHANTMENTS, current.with((Holder.Reference<Enchantment>) enchantment, level));
    }
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(RegistryAccess registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        components.entries().forEach((type, value) -> { if (!type.isTransient()) saved.put(type.toString(), ((DataComponentType) type).encode(value)); });
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public static Optional<ItemStack> parse(RegistryAccess registries, Tag tag) {
        try {
            CompoundTag compound = (CompoundTag) tag;
            ResourceLocation id = ResourceLocation.parse(compound.getString("id"));
            if (!BuiltInRegistries.ITEM.containsKey(id) || compound.getString("id").equals("minecraft:air")) return Optional.empty();
            // No count range check; vanilla's codec rejects counts outside 1 to 99.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
            CompoundTag saved = compound.getCompound("components");
            for (String name : saved.getAllKeys()) {
                DataComponentType<?> type = DataComponents.BY_NAME.get(name);
                if (type == null || type.isTransient()) return Optional.empty();
                stack.components.entries().put(type, type.decode(saved.get(name)));
            }
            return Optional.of(stack);
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }
    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @Override public String toString() { return count + " " + item; }

    /** Vanilla's item tags holding the stand-in's items, merged with the data/<namespace>/tags/item/**.json files on the class path. */
    private static final class ItemTags {
        private static final String VANILLA = """
                {"swords": ["diamond_sword"], "axes": ["diamond_axe"], "pickaxes": ["diamond_pickaxe"], "shovels": ["diamond_shovel"], "hoes": ["diamond_hoe"],
                 "head_armor": ["netherite_helmet"], "enchantable/sword": ["#swords"], "enchantable/sharp_weapon": ["#swords", "#axes"],
                 "enchantable/mining_loot": ["#axes", "#pickaxes", "#shovels", "#hoes"], "enchantable/mining": ["#enchantable/mining_loot"],
                 "enchantable/head_armor": ["#head_armor"], "enchantable/armor": ["#enchantable/head_armor"]}""";
        private static final Map<String, List<String>> VALUES = new HashMap<>();

        static {
            JsonParser.parseString(VANILLA).getAsJsonObject().asMap().forEach((tag, values) -> add("minecraft:" + tag, values));
            try {
                for (URL url : Collections.list(ItemStack.class.getClassLoader().getResources("data"))) {
                    // Only class path directories are read; tag files inside jars are skipped.
                    if (!url.getProtocol().equals("file")) continue;
                    Path data = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String name = data.relativize(file).toString();
                            if (name.matches("[^/]+/tags/item/.+\\.json"))
                                add(name.replaceFirst("/tags/item/(.+)\\.json", ":$1"), JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("values"));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the item tags", e);
            }
        }

        private static void add(String tag, JsonElement values) {
            // Values must be plain strings and the replace flag is ignored; vanilla tag files also
            // accept objects with an id and a required flag.
            values.getAsJsonArray().forEach(value -> VALUES.computeIfAbsent(tag, t -> new ArrayList<>()).add(value.getAsString()));
        }

        /** Values are item ids and "#tag" references. */
        static boolean holds(String tag, String id) {
            return VALUES.getOrDefault(tag, List.of()).stream().anyMatch(value -> value.startsWith("#")
                    ? holds(ResourceLocation.parse(value.substring(1)).toString(), id) : ResourceLocation.parse(value).toString().equals(id));
        }
    }
}
