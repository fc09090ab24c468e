// Stand-in for Minecraft 1.21.1's MinecraftServer: a world folder, the overworld, commands and ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.players.PlayerList;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns three dimensions, the player list, the ops map and loot tables; tickServer posts the pre
 * event, counts the tick, ticks overworld, nether and end in that order, then posts the post
 * event.
 */
public class MinecraftServer implements CommandSource {
    private final Path worldFolder;
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>(Map.of(Level.OVERWORLD, overworld));
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;
    /** The ops list: operator permission level by player. */
    public final Map<UUID, Integer> operators = new HashMap<>();
    /**
     * Each table here holds a fixed item list, while vanilla's trial chamber reward tables roll
     * random pools.
     */
    private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>(Map.of(
            BuiltInLootTables.TRIAL_CHAMBERS_REWARD,
            new LootTable(List.of(new ItemStack(Items.EMERALD, 3), new ItemStack(Items.DIAMOND))),
            BuiltInLootTables.TRIAL_CHAMBERS_REWARD_OMINOUS,
            new LootTable(List.of(new ItemStack(Items.DIAMOND, 2), new ItemStack(Items.EMERALD, 5)))));
    private boolean running = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public RegistryAccess registryAccess() { return overworld.registryAccess(); }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return new ReloadableServerRegistries.Holder(this); }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
    public ServerLevel overworld() { return overworld; }
    public Commands getCommands() { return commands; }
    /** The stand-in opens no network port; it reports the loopback address it would serve. */
    public String getLocalIp() { return "127.0.0.1"; }
    public boolean isRunning() { return running; }
    /**
     * Only clears the running flag; the argument is ignored and nothing shuts down, unlike
     * vanilla.
     */
    public void halt(boolean waitForShutdown) { running = false; }
    public int getProfilePermissions(GameProfile profile) { return operators.getOrDefault(profile.getId(), 0); }
    /** Unknown tables roll nothing, as vanilla's empty table does. */
    public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }

    /** The console: operator level 4 in the overworld, answering on standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, null, this);
    }

    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
