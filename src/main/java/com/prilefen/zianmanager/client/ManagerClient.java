/*
 * Wires the client side: it registers the trade menu screen, the hat item extension, the entity
 * and block entity renderers, a reload listener and the world/HUD overlay listeners. It also turns
 * JSON payloads into screens. accept only stores the latest payload string. A client tick listener
 * later parses it, hands it to ZonePreview and opens a screen chosen by the payload's "type"
 * field. Registration events go on the given mod bus, and per-frame and per-tick events go on the
 * NeoForge game bus.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonParser;
import com.prilefen.zianmanager.ImportedGear;
import com.prilefen.zianmanager.ManagerBlocks;
import com.prilefen.zianmanager.ManagerEquipment;
import com.prilefen.zianmanager.ManagerNpcs;
import com.prilefen.zianmanager.NpcTradeMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only rendering and screen wiring. */
public final class ManagerClient {
    /**
     * Holds at most one payload; a second accept before the next tick overwrites the first instead
     * of queueing it.
     */
    private static String pending;

    public static void accept(String json) {
        // Only stores the string; parsing and opening the screen wait for the next client tick.
        pending = json;
    }

    public static void init(IEventBus bus) {
        // Adds its own tick listener only when its environment switch is set.
        NpcTradeClientSmoke.register();
        bus.addListener((RegisterMenuScreensEvent event) -> event.register(
                NpcTradeMenu.TYPE.get(), (menu, inv, title) -> new NpcTradeScreen(menu, inv, title)));
        bus.addListener((RegisterClientExtensionsEvent event) -> event.registerItem(
                ImportedHelmetModel.extension(),
                ImportedGear.HATS.stream().map(ManagerEquipment::item).toArray(Item[]::new)));
        NeoForge.EVENT_BUS.addListener(ZonePreview::render);
        NeoForge.EVENT_BUS.addListener(ZonePreview::hud);
        NeoForge.EVENT_BUS.addListener(DungeonTimerHud::render);
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(ManagerNpcs.NPC.get(), DialogueNpcRenderer::new);
            event.registerEntityRenderer(
                    ManagerEquipment.BOLT.get(),
                    ctx -> new ThrownItemRenderer<>(ctx, 0.75F, true));
            event.registerEntityRenderer(
                    ManagerEquipment.TIDE_PROJECTILE.get(), TideProjectileRenderer::new);
            event.registerBlockEntityRenderer(
                    ManagerBlocks.CHEST_ENTITY.get(), CrateRenderer::new);
        });
        bus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener)
                        (manager) -> CrateRenderer.clear()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var game = Minecraft.getInstance();
            // Runs on every tick with no level loaded, so preview and timer state do not carry
            // over into the next world.
            if (game.level == null) {
                ZonePreview.clear();
                DungeonTimerHud.clear();
            }
            // A payload that arrives before a player exists stays pending until one does.
            if (pending == null || game.player == null) return;
            var data = pending;
            // Cleared before parsing, so a payload that fails to parse is dropped instead of being
            // retried every tick.
            pending = null;
            var json = JsonParser.parseString(data).getAsJsonObject();
            // ZonePreview receives every payload, whatever its type.
            ZonePreview.accept(json);
            ManagerThemedScreen screen;
            // Dispatches on "type"; any value not matched below opens the general ManagerScreen.
            if (json.get("type").getAsString().equals("npc_trades")) {
                screen = new NpcTradesEditor(json);
            } else if (json.get("type").getAsString().equals("personal_rewards")) {
                // When one rewards screen replaces another, the new one inherits the old one's
                // parent: A → rewards1 → rewards2 leaves rewards2 returning to A, not to rewards1.
                screen = new PersonalRewardsScreen(
                        json,
                        game.screen instanceof PersonalRewardsScreen previous
                                ? previous.parent()
                                : game.screen);
            } else if (json.get("type").getAsString().equals("dialogue")) {
                screen = new NpcDialogueScreen(json);
            } else if (json.get("type").getAsString().equals("loot")) {
                screen = new LootEditorScreen(json);
            } else {
                screen = new ManagerScreen(json);
            }
            game.setScreen(screen);
        });
    }
}
