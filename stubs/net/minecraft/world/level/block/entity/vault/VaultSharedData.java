// Stand-in for Minecraft 1.21.1's VaultSharedData: the shown item and the players a vault counts.
package net.minecraft.world.level.block.entity.vault;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class VaultSharedData {
    private final Set<UUID> connectedPlayers = new HashSet<>();
    private ItemStack displayItem = ItemStack.EMPTY;

    public ItemStack getDisplayItem() { return displayItem; }
    public void setDisplayItem(ItemStack item) { displayItem = item; }
    public boolean hasConnectedPlayers() { return !connectedPlayers.isEmpty(); }

    /** Detected players count only while the vault has not rewarded them. */
    public void updateConnectedPlayersWithinRange(ServerLevel level, BlockPos pos, VaultServerData serverData,
                                                  VaultConfig config, double range) {
        connectedPlayers.clear();
        config.playerDetector().detect(level, config.entitySelector(), pos, range, false).stream()
                .filter(uuid -> !serverData.getRewardedPlayers().contains(uuid)).forEach(connectedPlayers::add);
    }
}
