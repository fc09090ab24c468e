// Stand-in for Minecraft 1.21.1's ClientPacketListener: the client end of a server player's
// connection. Each tick it handles what the server sent since, then keeps the open menu's data
// slots in step and closes a menu the server closed, as those packets would.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private int read;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        read = serverPlayer.connection.sent.size();
    }

    public ServerPlayer serverPlayer() { return serverPlayer; }

    public void tick() {
        Minecraft client = Minecraft.getInstance();
        var sent = serverPlayer.connection.sent;
        // All queued packets are handled inside the client tick here, unlike Minecraft, where they
        // arrive over the network.
        while (read < sent.size()) {
            // Packets that are not custom payloads are skipped here, unlike Minecraft, which
            // handles each packet type.
            if (!(sent.get(read++) instanceof ClientboundCustomPayloadPacket packet)) continue;
            if (packet.payload() instanceof AdvancedOpenScreenPayload open) {
                var inventory = client.player.getInventory();
                AbstractContainerMenu menu = open.menuType().create(open.windowId(), inventory,
                        new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()), serverPlayer.registryAccess()));
                client.player.containerMenu = menu;
                MenuScreens.create(menu, client, inventory, open.name());
            } else PayloadRegistrar.deliver(PayloadRegistrar.TO_CLIENT, packet.payload(), client.player);
        }
        if (!(client.screen instanceof AbstractContainerScreen<?> screen)) return;
        AbstractContainerMenu ours = screen.getMenu(), theirs = serverPlayer.containerMenu;
        if (theirs == null || theirs.containerId != ours.containerId) { client.player.containerMenu = null; client.setScreen(null); return; }
        for (int i = 0; i < ours.dataSlots.size(); i++) ours.dataSlots.get(i).set(theirs.dataSlots.get(i).get());
    }
}
