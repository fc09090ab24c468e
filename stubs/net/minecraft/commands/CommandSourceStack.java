// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, where, and with which rights.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Entity entity;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, Entity entity, MinecraftServer server) {
        this.source = source; this.level = level; this.permissionLevel = permissionLevel;
        this.entity = entity; this.server = server;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, level, permissionLevel, entity, server);
    }
    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, level, permissionLevel, entity, server);
    }
    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, level, permissionLevel, entity, server);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Ignores allowLogging and always sends, while the real method first checks that the source
     * accepts success messages and may relay them to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { source.sendSystemMessage(message.get()); }

    /**
     * Sent without the real check that the source accepts failures.
     */
    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }
}
