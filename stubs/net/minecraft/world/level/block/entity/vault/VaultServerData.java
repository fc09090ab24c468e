// Stand-in for Minecraft 1.21.1's VaultServerData: rewarded players and the loot still to eject.
package net.minecraft.world.level.block.entity.vault;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class VaultServerData {
    private final Set<UUID> rewardedPlayers = new LinkedHashSet<>();
    private final List<ItemStack> itemsToEject = new ArrayList<>();
    private long stateUpdatingResumesAt;

    public Set<UUID> getRewardedPlayers() { return rewardedPlayers; }
    public boolean hasRewardedPlayer(Player player) { return rewardedPlayers.contains(player.getUUID()); }
    /**
     * Grows without limit. Vanilla drops the oldest entry once more than 128 players are recorded.
     */
    public void addToRewardedPlayers(Player player) { rewardedPlayers.add(player.getUUID()); }

    public List<ItemStack> getItemsToEject() { return itemsToEject; }
    public void setItemsToEject(List<ItemStack> items) { itemsToEject.clear(); itemsToEject.addAll(items); }
    public ItemStack getNextItemToEject() { return itemsToEject.isEmpty() ? ItemStack.EMPTY : itemsToEject.getLast(); }
    public ItemStack popNextItemToEject() { return itemsToEject.isEmpty() ? ItemStack.EMPTY : itemsToEject.removeLast(); }

    public long stateUpdatingResumesAt() { return stateUpdatingResumesAt; }
    public void pauseStateUpdatingUntil(long gameTime) { stateUpdatingResumesAt = gameTime; }
}
