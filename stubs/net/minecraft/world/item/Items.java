// Stand-in for Minecraft 1.21.1's Items: only the items this mod and the vault stand-in use.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item TRIAL_KEY = new Item(new Item.Properties());
    public static final Item OMINOUS_TRIAL_KEY = new Item(new Item.Properties());
    public static final Item EMERALD = new Item(new Item.Properties());
    public static final Item DIAMOND = new Item(new Item.Properties());
    public static final Item NETHERITE_INGOT = new Item(new Item.Properties());
    /**
     * A plain item; vanilla's fire charge has its own use behaviour.
     */
    public static final Item FIRE_CHARGE = new Item(new Item.Properties());
    // Vanilla's stats for the counterparts of the imported gear.
    public static final Item DIAMOND_SWORD = new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F)));
    public static final Item DIAMOND_SHOVEL = new ShovelItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F)));
    public static final Item DIAMOND_PICKAXE = new PickaxeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F)));
    public static final Item DIAMOND_AXE = new AxeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F)));
    public static final Item DIAMOND_HOE = new HoeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, -3.0F, 0.0F)));
    /**
     * No fire resistance, unlike vanilla's netherite helmet.
     */
    public static final Item NETHERITE_HELMET = new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().durability(407));
    public static final Item RAW_IRON = new Item(new Item.Properties());
    public static final Item GOLD_INGOT = new Item(new Item.Properties());
    /**
     * Cobblestone and barrier are plain items, unlike vanilla's block items, so no BY_BLOCK
     * entries.
     */
    public static final Item COBBLESTONE = new Item(new Item.Properties());
    public static final Item BARRIER = new Item(new Item.Properties());

    private Items() {}
}
