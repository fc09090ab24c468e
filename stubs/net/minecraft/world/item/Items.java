// Stand-in for Minecraft 1.21.1's Items: only the items this mod and the vault stand-in use.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item TRIAL_KEY = new Item(new Item.Properties());
    public static final Item OMINOUS_TRIAL_KEY = new Item(new Item.Properties());
    public static final Item EMERALD = new Item(new Item.Properties());
    public static final Item DIAMOND = new Item(new Item.Properties());

    private Items() {}
}
