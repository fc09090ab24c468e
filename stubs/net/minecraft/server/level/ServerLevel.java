// Stand-in for Minecraft 1.21.1's ServerLevel: a dimension of the stand-in server, always loaded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData levelData = new ServerLevelData();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevelData getLevelData() { return levelData; }
    @Override public long getGameTime() { return levelData.getGameTime(); }
    public List<ServerPlayer> players() { return players; }
    public final List<String> blockEvents = new ArrayList<>();

    public void blockEvent(BlockPos pos, Block block, int type, int data) { blockEvents.add(pos + " " + type + " " + data); }

    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        entities.stream().filter(e -> !e.isRemoved()).forEach(all::add);
        return all;
    }

    public Entity getEntity(UUID id) {
        return getAllEntities().stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** Every position of the stand-in world is loaded, so this only stands for vanilla's chunk load. */
    public void getChunkAt(BlockPos pos) {}

    /** One game tick: time moves on and block entities tick. */
    public void tick() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        for (BlockEntity entity : List.copyOf(blockEntities.values())) entity.serverTick(this);
    }
}
