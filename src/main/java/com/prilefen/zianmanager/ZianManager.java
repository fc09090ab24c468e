package com.prilefen.zianmanager;

import com.prilefen.zianmanager.client.ManagerClient;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's start: NeoForge constructs this once and hands it the mod event bus. */
@Mod(ZianManager.MODID)
public final class ZianManager {
    public static final String MODID = "zianmanager";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public ZianManager(IEventBus modBus) {
        // The runtime registers its own game-bus listeners: server start and stop, commands and the
        // vault right-click gate. The mixin reaches it through VaultCooldownRuntime.INSTANCE.
        new VaultCooldownRuntime();
        HybridPublicAccess.register();
        ManagerEquipment.register(modBus);
        ManagerBlocks.register(modBus);
        ItemPresentation.register();
        new ManagerRuntime();
        ManagerNetwork.register(modBus);
        ManagerNpcs.register(modBus);
        NpcTradeMenu.register(modBus);
        new NpcTradeSmoke();
        // Screens, HUD and renderers exist only on the client, as NeoForge's dist check guards them.
        if (FMLEnvironment.dist.isClient()) ManagerClient.init(modBus);
    }
}
