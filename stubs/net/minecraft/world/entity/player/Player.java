// Stand-in for Minecraft 1.21.1's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    private final Inventory inventory = new Inventory(this);
    public AbstractContainerMenu containerMenu;

    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Leaves containerMenu null, where vanilla falls back to the player's own inventory menu.
        containerMenu = null;
    }
    @Override public float getEyeHeight() { return 1.62F; }
    /**
     * Always false here, so hasInfiniteMaterials is false as well, whereas vanilla players report
     * it from their game mode.
     */
    public boolean isCreative() { return false; }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean isSpectator() { return false; }

    /** Shows a message in chat, or above the hotbar when actionBar is true. */
    public void displayClientMessage(Component message, boolean actionBar) {}
}
