// Stand-in host, client side: fires NeoForge's client registration once (then a resource reload),
// and joins the stand-in client to a server player, as single player does.
package net.neoforged.fml;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class ExampleClient {
    private static boolean registered;

    private ExampleClient() {}

    public static synchronized Minecraft join(ServerPlayer player) {
        if (!registered) {
            registered = true;
            IEventBus bus = ExampleHost.loadMods();
            bus.post(new RegisterMenuScreensEvent());
            bus.post(new RegisterClientExtensionsEvent());
            bus.post(new EntityRenderersEvent.RegisterRenderers());
            RegisterClientReloadListenersEvent reload = bus.post(new RegisterClientReloadListenersEvent());
            // The stub casts each listener to ResourceManagerReloadListener, so any other kind
            // throws ClassCastException, while NeoForge reloads any PreparableReloadListener.
            reload.listeners.forEach(l -> ((ResourceManagerReloadListener) l).onResourceManagerReload(Minecraft.getInstance().getResourceManager()));
        }
        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        client.level = new ClientLevel(player.level().dimension());
        client.player = new LocalPlayer(client.level, new ClientPacketListener(player));
        client.gameMode = new MultiPlayerGameMode(client, client.player.connection);
        return client;
    }
}
