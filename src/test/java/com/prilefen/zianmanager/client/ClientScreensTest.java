/*
 * Drives the mod's screens on a client that joined as an opped player, checking both the widgets
 * and the server data they change. A page opens by sending a ManagerNetwork.Request and ticking
 * the client once. Widgets are found among the screen's children by type and a piece of their
 * label, and are pressed only while active. Each test starts a new server in a temporary folder;
 * at teardown the client ticks once more before that server stops.
 */
package com.prilefen.zianmanager.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.prilefen.zianmanager.ManagerNetwork;
import com.prilefen.zianmanager.ManagerNpcs;
import com.prilefen.zianmanager.ManagerRuntime;
import com.prilefen.zianmanager.NpcTrading;
import com.prilefen.zianmanager.VaultCooldownRuntime;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ExampleClient;
import net.neoforged.fml.ExampleHost;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens on the stand-in client, which plays as an admin of the stand-in server. */
class ClientScreensTest {
    @TempDir Path dir;
    MinecraftServer server;
    ServerPlayer admin;
    Minecraft mc;

    @BeforeEach
    void join() throws Exception {
        server = ExampleHost.startServer(dir.resolve("world"));
        var profile = new GameProfile(UUID.randomUUID(), "Admin");
        admin = new ServerPlayer(server, server.overworld(), profile);
        // The profile is opped before the player is placed, so the joining client is an admin.
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), admin, CommonListenerCookie.createInitial(profile, false));
        mc = ExampleClient.join(admin);
    }

    @AfterEach
    void stop() { mc.tick(); ExampleHost.stopServer(server); }

    /**
     * One client tick handles the server's replies; the result is whatever screen is then open,
     * which may be null.
     */
    Screen tick() { mc.tick(); return mc.screen; }

    <T extends AbstractWidget> T widget(Class<T> type, String label) {
        // Takes the first child whose label contains the text. If none does, it throws an
        // AssertionError naming the label, which is what the last step of the loot test expects.
        return mc.screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().contains(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    void press(String label) {
        Button button = widget(Button.class, label);
        // Pressing an inactive button would do nothing, so that case fails the test instead.
        assertTrue(button.active, label);
        button.onPress();
    }

    void type(String label, String text) { widget(EditBox.class, label).setValue(text); }

    Screen open(String kind, String id) {
        PacketDistributor.sendToServer(new ManagerNetwork.Request(kind, id));
        return tick();
    }

    /** An NPC saved from the npc page: the page sends the values typed in its fields. */
    ManagerNpcs.DialogueNpc npc(String command) {
        // An empty id opens a blank NPC page.
        assertInstanceOf(ManagerScreen.class, open("npc", ""));
        type("Nombre", "Heraldo");
        type("Diálogo", "Bienvenido");
        type("Comando", command);
        press("Guardar");
        // The button goes inactive as soon as it is pressed, so it cannot be sent twice.
        assertFalse(widget(Button.class, "Guardar").active, "a token acts once");
        var spec = ManagerRuntime.get().store().data().npcs().values().iterator().next();
        assertEquals("Heraldo|Bienvenido|" + command, spec.name() + "|" + spec.dialogue() + "|" + spec.command());
        // The server's reply reopens the page with the saved NPC's UUID in its field.
        assertInstanceOf(ManagerScreen.class, tick());
        assertEquals(spec.id().toString(), widget(EditBox.class, "UUID").getValue());
        // The cast assumes the entity stored under that id is a dialogue NPC.
        return (ManagerNpcs.DialogueNpc) server.overworld().getEntity(spec.id());
    }

    @Test
    void managerPageAndDialogueButton() {
        // The dialogue button runs the saved command, which sets the normal vault time to 7.
        var npc = npc("zianmanager vaults times 7 9");
        ManagerRuntime.get().openDialogue(admin, npc);
        assertInstanceOf(NpcDialogueScreen.class, tick());
        press("Hablar");
        assertNull(mc.screen);
        assertEquals(7, VaultCooldownRuntime.INSTANCE.settingsSnapshot().normalMinutes());
    }

    @Test
    void tradeEditorAndTradeScreen() {
        var npc = npc("");
        press("Comercios");
        // Two offers are built. Each has the offered item in slot 0 and three gold ingots in slot
        // 5; the client ticks before saving so the server's preparation has arrived.
        for (var item : new ItemStack[] {new ItemStack(Items.DIAMOND), new ItemStack(Items.EMERALD)}) {
            assertInstanceOf(NpcTradesEditor.class, tick());
            admin.getInventory().setItem(0, item);
            admin.getInventory().setItem(5, new ItemStack(Items.GOLD_INGOT, 3));
            press("Preparar");
            tick();
            press("Guardar oferta");
        }
        assertEquals(2, NpcTrading.get().rows(admin, npc.getUUID()).size());
        admin.getInventory().clearContent();
        admin.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        ManagerRuntime.get().openDialogue(admin, npc);
        tick();
        press("Comerciar");
        assertInstanceOf(NpcTradeScreen.class, tick());
        // Picks the second offer, the emerald one; trading stays off until the server confirms the
        // choice.
        press("2.");
        assertFalse(widget(Button.class, "Intercambiar").active, "waits for the server's selection");
        tick();
        press("Intercambiar");
        // The emerald from slot 0 is paid and the three gold ingots are received.
        assertEquals(3, admin.getInventory().countItem(Items.GOLD_INGOT));
        assertEquals(0, admin.getInventory().countItem(Items.EMERALD));
        // Removing an offer asks for confirmation first.
        open("npc", npc.getUUID().toString());
        press("Comercios");
        tick();
        press("1.");
        // The first press only asks for confirmation, so both offers remain.
        press("Quitar");
        assertEquals(2, NpcTrading.get().rows(admin, npc.getUUID()).size());
        press("Confirmar quitar oferta 1");
        assertEquals(1, NpcTrading.get().rows(admin, npc.getUUID()).size());
    }

    @Test
    void lootValuesThenRewardClaimedOnce() throws Exception {
        // The new table is saved before an item can be added to it.
        assertInstanceOf(LootEditorScreen.class, open("loot", "gemas"));
        press("Guardar");
        tick();
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
        press("Añadir objeto");
        var editor = assertInstanceOf(LootEditorScreen.class, tick());
        press("1.");
        press("Cambiar entrada");
        // Cancelar throws away the typed weight, so the same editor stays with weight 1.
        type("Probabilidad", "5");
        press("Cancelar");
        assertSame(editor, mc.screen);
        assertEquals("1", editor.selectedWeight());
        press("Cambiar entrada");
        type("Probabilidad", "7");
        type("Máximo", "3");
        // Applying sends weight 7 and maximum 3, and both are stored on the server.
        press("Aplicar");
        assertEquals("7", editor.selectedWeight());
        var entry = ManagerRuntime.get().loot().definitions().get("gemas").entries().getFirst();
        assertEquals(7D, entry.weight());
        assertEquals(3, entry.max());
        // An empty external table id sends nothing: the table keeps its own items.
        var table = assertInstanceOf(LootEditorScreen.class, tick());
        press("Añadir tabla");
        press("Aplicar");
        assertSame(table, mc.screen);
        assertTrue(widget(Button.class, "Añadir tabla").active, "nothing sent");
        // A pending claim of that table is claimed once from the rewards page.
        ManagerRuntime.get().loot().reserveFor(admin.getUUID(), "prueba", "gemas", System.currentTimeMillis(), null);
        admin.getInventory().clearContent();
        assertInstanceOf(PersonalRewardsScreen.class, open("my_rewards", ""));
        press("Reclamar");
        int diamonds = admin.getInventory().countItem(Items.DIAMOND);
        // The entry came from a stack of 2 and its maximum was set to 3, so 2 or 3 diamonds
        // arrive.
        assertTrue(diamonds >= 2 && diamonds <= 3, "delivered " + diamonds);
        Button claimed = widget(Button.class, "Reclamar");
        // Once claimed, the button is inactive and pressing it delivers nothing more; the
        // refreshed page has no claim button at all.
        assertFalse(claimed.active);
        claimed.onPress();
        assertEquals(diamonds, admin.getInventory().countItem(Items.DIAMOND));
        tick();
        assertThrows(AssertionError.class, () -> widget(Button.class, "Reclamar"));
    }

    @Test
    void responsiveLayoutScalesTheCanvas() {
        var small = ResponsiveLayout.fit(400, 300, 520, 360);
        // Fitting a 520x360 canvas into 400x300 gives a scale of 400/520, about 0.769.
        assertEquals(400 / 520D, small.scale(), 1e-9);
        assertEquals(520, small.width());
        // At that scale the 300-pixel height holds 300 * 520 / 400 = 390 canvas units.
        assertEquals(390, small.height());
        assertEquals(1D, ResponsiveLayout.fit(1000, 800, 520, 360).scale(), "never enlarged");
        // An 800x600 window at GUI scale 2 is a 400x300 GUI, the same case as small.
        mc.getWindow().setWindowed(800, 600);
        mc.options.guiScale().set(2);
        mc.resizeDisplay();
        open("my_rewards", "");
        // A click where the shrunken button is drawn reaches it.
        var close = widget(Button.class, "Cerrar");
        // Canvas coordinates map to the screen as offset plus coordinate times scale; the click is
        // 2 units inside the button's corner.
        mc.screen.mouseClicked(small.x() + (close.getX() + 2) * small.scale(), small.y() + (close.getY() + 2) * small.scale(), 0);
        assertNull(mc.screen);
    }
}
