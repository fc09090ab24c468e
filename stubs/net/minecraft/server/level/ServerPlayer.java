// Stand-in for Minecraft 1.21.1's ServerPlayer: game mode, received messages, command source.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Keeps game mode, received messages and the open menu; openMenu numbers containers 1 to 100
 * cyclically and sends its extra data only when connected.
 */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    /** What the client would have shown: chat lines and action bar texts, in order. */
    public final List<Component> received = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) { this(server, level, profile); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        ByteBuf bytes = Unpooled.buffer();
        extraData.accept(new RegistryFriendlyByteBuf(bytes, registryAccess()));
        if (connection != null) connection.send(new ClientboundCustomPayloadPacket(
                new AdvancedOpenScreenPayload(menu.containerId, menu.getType(), provider.getDisplayName(), ByteBufUtil.getBytes(bytes))));
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    /**
     * Moves only list membership and position; no dimension-change event is posted, unlike
     * vanilla.
     */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level && serverLevel().players().remove(this)) target.players().add(this);
        level = target;
        moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Fixed null: no respawn point is ever set here, unlike vanilla.
     */
    public BlockPos getRespawnPosition() { return null; }
    public ResourceKey<Level> getRespawnDimension() { return Level.OVERWORLD; }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    public boolean setGameMode(GameType gameMode) {
        boolean changed = this.gameMode.getGameModeForPlayer() != gameMode;
        this.gameMode.changeGameModeForPlayer(gameMode);
        return changed;
    }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public void sendSystemMessage(Component message) { received.add(message); }
    /**
     * actionBar is ignored, so chat and action bar texts share one list.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) { received.add(message); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), server.getProfilePermissions(getGameProfile()), this, server);
    }
}
