// Stand-in for Minecraft 1.21.1's PlayerDetector: which players a vault sees.
package net.minecraft.world.level.block.entity.trialspawner;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface PlayerDetector {
    /** Survival and adventure players whose position is within range of the block's centre. */
    PlayerDetector NO_CREATIVE_PLAYERS = (level, selector, pos, range, lineOfSight) ->
            selector.getPlayers(level, player -> !player.isCreative() && !player.isSpectator()
                    && Math.sqrt(Math.pow(player.getX() - pos.getX() - 0.5, 2) + Math.pow(player.getY() - pos.getY() - 0.5, 2)
                    + Math.pow(player.getZ() - pos.getZ() - 0.5, 2)) <= range).stream().map(Entity::getUUID).toList();

    /**
     * The stub's NO_CREATIVE_PLAYERS ignores requireLineOfSight. Vanilla drops players the block
     * cannot see when that flag is true.
     */
    List<UUID> detect(ServerLevel level, EntitySelector selector, BlockPos pos, double range, boolean requireLineOfSight);

    @FunctionalInterface
    interface EntitySelector {
        EntitySelector SELECT_FROM_LEVEL = (level, predicate) -> level.players().stream().filter(predicate).toList();

        List<? extends Player> getPlayers(ServerLevel level, Predicate<? super Player> predicate);
    }
}
