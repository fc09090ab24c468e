/*
 * Covers NPCs built through the admin pages and what players do with them. createNpc saves a
 * DialogueNpc and finds it by the id on the returned page, offer fills the admin's hotbar and
 * captures it through trade_prepare and trade_add, and open talks to the NPC and presses its trade
 * button to get the NpcTradeMenu. Refused trades are checked with snapshot and same, which compare
 * every inventory slot before and after. Other tests write the trades or entrances file while the
 * server is stopped and check what start makes of it.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.DungeonEntrances;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import org.junit.jupiter.api.Test;

/** Issue 4: NPCs made through the admin pages, their trade editor, trading, the v1 file, dungeon entrances. */
class NpcTradeTest extends ManagerFixture {
    ServerPlayer admin;
    /**
     * Set by createNpc; each test that uses it calls that first.
     */
    ManagerNpcs.DialogueNpc npc;

    static ItemStack stack(Item item, int count) { return new ItemStack(item, count); }

    /**
     * Changes the given stack in place and returns it; the lore is a single line.
     */
    static ItemStack named(ItemStack stack, String name, String lore) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(lore))));
        return stack;
    }

    void createNpc(String command) {
        admin = join("Admin", true);
        admin.moveTo(0.5, 64, 0.5, 0, 0);
        command(admin, "zianmanager open npc");
        // An empty id makes a new NPC. The dungeon test passes "@entrada cripta" as the command,
        // which its "main" button then runs.
        act(admin, "save", "id", "", "name", "Herrero", "dialogue", "Hola", "skin", "alaric_zafiro", "button", "Hablar",
                "command", command, "cooldownSeconds", 0);
        npc = (ManagerNpcs.DialogueNpc) level.getEntity(UUID.fromString(field(page(admin), "id")));
    }

    /** Payments in hotbar slots 1-4, results in 6-9, captured by the editor; returns the add's token. */
    UUID offer(List<ItemStack> payments, List<ItemStack> results) {
        // The editor is opened only when the current page is another one, so a second offer reuses
        // the same editor.
        if (!page(admin).get("type").getAsString().equals("npc_trades")) act(admin, "trades", "id", npc.getUUID());
        admin.getInventory().clearContent();
        // Index 4, the fifth hotbar slot, lies between payment indices 0-3 and result indices 5-8
        // and holds twelve barriers.
        admin.getInventory().setItem(4, stack(Items.BARRIER, 12));
        for (int i = 0; i < payments.size(); i++) admin.getInventory().setItem(i, payments.get(i).copy());
        for (int i = 0; i < results.size(); i++) admin.getInventory().setItem(i + 5, results.get(i).copy());
        act(admin, "trade_prepare");
        // The token of the page sent after trade_prepare, which trade_add uses up; it is returned
        // so a test can replay it.
        UUID token = UUID.fromString(page(admin).get("token").getAsString());
        act(admin, "trade_add");
        return token;
    }

    NpcTradeMenu open(ServerPlayer player) {
        // Close to the NPC. The reach test moves the player to x 20.5 to be refused.
        player.moveTo(1.5, 64, 0.5, 0, 0);
        npc.interact(player, InteractionHand.MAIN_HAND);
        act(player, "npc_command", "button", "trade");
        return (NpcTradeMenu) player.containerMenu;
    }

    static void hold(ServerPlayer player, ItemStack... stacks) {
        player.getInventory().clearContent();
        for (int i = 0; i < stacks.length; i++) player.getInventory().setItem(i, stacks[i].copy());
    }

    /**
     * Each stack is copied, so later inventory changes leave the snapshot as it was.
     */
    static List<ItemStack> snapshot(ServerPlayer player) {
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) copy.add(player.getInventory().getItem(i).copy());
        return copy;
    }

    /**
     * ItemStack.matches compares item, count and components, so a changed name, lore or count
     * fails.
     */
    static boolean same(ServerPlayer player, List<ItemStack> before) {
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (!ItemStack.matches(before.get(i), player.getInventory().getItem(i))) return false;
        return true;
    }

    @Test
    void anAdminMakesAnOfferInTheEditorAndAPlayerTradesItFromTheDialogue() {
        createNpc("");
        ItemStack trophy = named(stack(Items.DIAMOND, 1), "Trofeo", "Del herrero");
        UUID addToken = offer(List.of(stack(Items.RAW_IRON, 4), stack(Items.DIAMOND, 2), stack(Items.EMERALD, 3)),
                List.of(stack(Items.GOLD_INGOT, 2), trophy));
        // The admin still holds all four raw iron after the capture.
        assertEquals(4, admin.getInventory().getItem(0).getCount(), "capture copies, it takes nothing");
        // Replaying the token that trade_add already used must not add a second row.
        send(admin, new ManagerNetwork.Action(addToken, "trade_add", "{}"));
        List<NpcTrading.Stacks> rows = NpcTrading.get().rows(admin, npc.getUUID());
        assertEquals(1, rows.size(), "a used token adds nothing");
        assertEquals(3, rows.getFirst().payments().size());
        assertTrue(ItemStack.matches(trophy, rows.getFirst().results().get(1)));

        ServerPlayer bob = join("Bob", false);
        bob.moveTo(1.5, 64, 0.5, 0, 0);
        npc.interact(bob, InteractionHand.MAIN_HAND);
        JsonObject dialogue = page(bob);
        assertEquals("Herrero", dialogue.get("title").getAsString());
        assertEquals("alaric_zafiro", dialogue.get("skin").getAsString());
        assertTrue(dialogue.getAsJsonArray("buttons").toString().contains("\"trade\""));
        NpcTradeMenu menu = open(bob);
        // The last payload opens the screen; a client-side menu built from its extra data must
        // carry the same labels as the server's menu.
        AdvancedOpenScreenPayload screen = (AdvancedOpenScreenPayload) payloads(bob).getLast();
        NpcTradeMenu client = NpcTradeMenu.TYPE.get().create(screen.windowId(), bob.getInventory(),
                new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(screen.additionalData()), level.registryAccess()));
        assertEquals(menu.labels(), client.labels());

        // Raw iron is split, 3 in slot 0 and 1 in slot 9. The accepted click takes all 4 across
        // both slots along with the emeralds and gives two gold ingots and the named trophy.
        hold(bob, stack(Items.RAW_IRON, 3), stack(Items.DIAMOND, 2), stack(Items.EMERALD, 3));
        bob.getInventory().setItem(9, stack(Items.RAW_IRON, 1));
        assertTrue(menu.clickMenuButton(bob, 64));
        assertEquals(1, menu.status());
        assertEquals(0, bob.getInventory().countItem(Items.RAW_IRON) + bob.getInventory().countItem(Items.EMERALD));
        assertEquals(2, bob.getInventory().countItem(Items.GOLD_INGOT));
        assertTrue(snapshot(bob).stream().anyMatch(s -> ItemStack.matches(s, trophy)), "the result keeps its name and lore");
    }

    @Test
    void tradesThatCannotBePaidFitOrReachTakeNothing() {
        createNpc("");
        ItemStack key = named(stack(Items.COBBLESTONE, 1), "Llave", "Marca de misión");
        offer(List.of(stack(Items.RAW_IRON, 4), stack(Items.DIAMOND, 2), stack(Items.EMERALD, 3)), List.of(stack(Items.GOLD_INGOT, 2)));
        offer(List.of(key), List.of(stack(Items.GOLD_INGOT, 1)));
        ServerPlayer bob = join("Bob", false);
        NpcTradeMenu menu = open(bob);

        // One emerald short of the three asked, so the click is refused and no slot changes.
        hold(bob, stack(Items.RAW_IRON, 4), stack(Items.DIAMOND, 2), stack(Items.EMERALD, 2));
        List<ItemStack> before = snapshot(bob);
        assertFalse(menu.clickMenuButton(bob, 64));
        assertEquals(2, menu.status());
        assertTrue(same(bob, before));

        // Every slot is full, and paying 4, 2 and 3 out of stacks of 64 empties none, so the two
        // gold ingots have nowhere to go and the trade is refused.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) bob.getInventory().setItem(i, stack(Items.COBBLESTONE, 64));
        bob.getInventory().setItem(0, stack(Items.RAW_IRON, 64));
        bob.getInventory().setItem(1, stack(Items.DIAMOND, 64));
        bob.getInventory().setItem(2, stack(Items.EMERALD, 64));
        before = snapshot(bob);
        assertFalse(menu.clickMenuButton(bob, 64));
        assertEquals(3, menu.status());
        assertTrue(same(bob, before));

        // The clicks after this one are checked against the key offer, whose payment is the named
        // cobblestone.
        assertTrue(menu.clickMenuButton(bob, 1));
        hold(bob, stack(Items.COBBLESTONE, 1), named(stack(Items.COBBLESTONE, 1), "Llave", "Otra marca"));
        assertFalse(menu.clickMenuButton(bob, 64), "the payment needs its name and its lore");
        hold(bob, key);
        before = snapshot(bob);
        // Eve's click on Bob's menu, and Bob's own click from twenty blocks away, are both refused
        // while he holds the right key; the snapshot shows nothing moved.
        assertFalse(menu.clickMenuButton(join("Eve", false), 64), "another player's click");
        assertEquals(4, menu.status());
        bob.moveTo(20.5, 64, 0.5, 0, 0);
        assertFalse(menu.clickMenuButton(bob, 64), "too far from the NPC");
        bob.moveTo(1.5, 64, 0.5, 0, 0);
        assertTrue(same(bob, before));

        // Removing the first offer leaves one row and closes Bob's menu; a click through the stale
        // menu object still changes nothing.
        act(admin, "trade_remove", "index", 0);
        assertEquals(1, NpcTrading.get().rows(admin, npc.getUUID()).size());
        assertNull(bob.containerMenu, "an edit closes the open menus of the NPC");
        assertFalse(menu.clickMenuButton(bob, 64));
        assertTrue(same(bob, before));
    }

    @Test
    void aVersionOneFileIsMigratedAfterItsBackup() throws IOException {
        // The random id names no spawned NPC; the file is keyed by it, and rows reads the migrated
        // offers back.
        UUID id = UUID.randomUUID();
        JsonObject row = new JsonObject();
        // Each schema-1 row holds payment, extra and result as saved item data in text form.
        row.addProperty("payment", stack(Items.RAW_IRON, 4).save(level.registryAccess()).toString());
        row.addProperty("extra", stack(Items.DIAMOND, 2).save(level.registryAccess()).toString());
        row.addProperty("result", stack(Items.GOLD_INGOT, 2).save(level.registryAccess()).toString());
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject npcs = new JsonObject();
        npcs.add(id.toString(), rows);
        JsonObject legacy = new JsonObject();
        legacy.addProperty("schema", 1);
        legacy.add("npcs", npcs);
        // Stopped before the write and started after it, so the file is read as the server starts.
        stop();
        AtomicJson.write(data("npc_trades.json"), legacy);
        start();
        // After start the file is at schema 2, and a backup named npc_trades-v1-backup-… holds the
        // old content unchanged; try-with-resources closes the Files.list stream.
        assertEquals(2, AtomicJson.read(data("npc_trades.json"), JsonObject.class, null).get("schema").getAsInt());
        try (var files = Files.list(data(""))) {
            var backup = files.filter(f -> f.getFileName().toString().startsWith("npc_trades-v1-backup-")).findFirst().orElseThrow();
            assertEquals(legacy, AtomicJson.read(backup, JsonObject.class, null));
        }
        NpcTrading.Stacks offer = NpcTrading.get().rows(join("Bob", false), id).getFirst();
        // Migration puts extra after payment in the payments list, and result becomes the only
        // result.
        assertTrue(ItemStack.matches(stack(Items.DIAMOND, 2), offer.payments().get(1)));
        assertEquals(1, offer.results().size());
    }

    /**
     * Each arrival stands at x + 0.5, y 64, z 0.5 with yaw 90.
     */
    static DungeonEntrances.Arrival arrival(String id, String dimension, int x) {
        return new DungeonEntrances.Arrival(id, "Punto " + id, dimension, new Definitions.Point(x + 0.5, 64, 0.5, 90));
    }

    @Test
    void theDialogueSendsThePlayerOnlyToSafeArrivalsOfItsDungeon() throws IOException {
        stop();
        // Three arrivals are written: bloqueado at x 116, magma at x 124 and perdido in the
        // dimension zianmanager:missing.
        AtomicJson.write(data("entrances.json"), new DungeonEntrances.Data(1, Map.of("cripta", new DungeonEntrances.Dungeon("cripta", "Cripta",
                List.of(arrival("bloqueado", "minecraft:overworld", 116), arrival("magma", "minecraft:overworld", 124),
                        arrival("perdido", "zianmanager:missing", 100))))));
        start();
        // Stone floors go in at y 63; then stone fills the body block at x 116, and magma replaces
        // the floor at x 124.
        for (int x : List.of(100, 108, 116, 124)) level.setBlockAndUpdate(new BlockPos(x, 63, 0), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(116, 64, 0), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(124, 63, 0), Blocks.MAGMA_BLOCK.defaultBlockState());
        createNpc("@entrada cripta");
        command(admin, "zianmanager open entrance cripta");
        // The admin captures two more points on the entrance page by standing at x 100 and x 108.
        for (int x : List.of(100, 108)) {
            admin.moveTo(x + 0.5, 64, 0.5, 90, 0);
            act(admin, "capture", "id", "cripta", "point", "p" + x, "pointName", "Punto " + x);
        }
        assertTrue(page(admin).get("points").getAsString().contains("p108"));

        ServerPlayer bob = join("Bob", false);
        Set<Integer> reached = new HashSet<>();
        // Twenty trips through the dialogue's main button must land on both captured points and on
        // none of the three written ones.
        for (int i = 0; i < 20; i++) {
            bob.moveTo(0.5, 64, 1.5, 0, 0);
            npc.interact(bob, InteractionHand.MAIN_HAND);
            act(bob, "npc_command", "button", "main");
            reached.add(bob.blockPosition().getX());
        }
        assertEquals(Set.of(100, 108), reached);

        // Stone at head height over x 100 and water in the body block at x 108 leave no arrival
        // that passes, so Bob stays at x 0 and is told no safe point exists.
        level.setBlockAndUpdate(new BlockPos(100, 65, 0), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(108, 64, 0), Blocks.WATER.defaultBlockState());
        bob.moveTo(0.5, 64, 1.5, 0, 0);
        npc.interact(bob, InteractionHand.MAIN_HAND);
        act(bob, "npc_command", "button", "main");
        assertEquals(0, bob.blockPosition().getX());
        assertTrue(told(bob).getLast().contains("no tiene puntos seguros"));
    }

    @Test
    void adminPagesOpenOnlyForAdminsAndTheVaultPageSaves() throws IOException {
        ServerPlayer bob = join("Bob", false);
        // Bob is not op, so neither the entrance request nor the vaults command sends him a page.
        send(bob, new ManagerNetwork.Request("entrance", ""));
        command(bob, "zianmanager open vaults");
        assertNull(page(bob));
        assertTrue(told(bob).getFirst().contains("Necesitas zianmanager.admin"));

        ServerPlayer admin = join("Admin", true);
        command(admin, "zianmanager open vaults");
        UUID used = UUID.fromString(page(admin).get("token").getAsString());
        // Values travel as strings; the save writes vault-cooldowns-settings.json, and the page
        // sent back shows 10.
        act(admin, "save", "enabled", true, "normalMinutes", 10, "ominousMinutes", 20);
        assertEquals(new VaultCooldownRuntime.Settings(true, 10, 20), AtomicJson.read(data("vault-cooldowns-settings.json"),
                VaultCooldownRuntime.Settings.class, null));
        assertEquals("10", field(page(admin), "normalMinutes"));
        // The stale token's save with enabled false is ignored.
        send(admin, new ManagerNetwork.Action(used, "save", "{\"enabled\":\"false\"}"));
        assertTrue(VaultCooldownRuntime.INSTANCE.settingsSnapshot().enabled(), "a used token does nothing");
        command(admin, "zianmanager open vaults");
        // "sí" is not taken as a flag, so the reply asks for true or false and the settings stay
        // at true, 10, 20.
        act(admin, "save", "enabled", "sí", "normalMinutes", 10, "ominousMinutes", 20);
        assertTrue(told(admin).getLast().contains("true o false"));
        assertEquals(new VaultCooldownRuntime.Settings(true, 10, 20), VaultCooldownRuntime.INSTANCE.settingsSnapshot(), "a bad flag is refused");
    }
}
