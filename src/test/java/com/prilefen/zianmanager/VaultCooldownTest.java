/*
 * Tests the vault cooldown on a real server: keys inserted through
 * VaultBlockEntity.Server.tryInsertKey, server ticks, right-clicks posted to the NeoForge bus, and
 * the zianmanager vaults commands. Each test starts a new world in a temporary folder, places an
 * active vault at POS and pins the runtime clock to NOW; at() moves that clock, and waits are read
 * back through runtime.testLedger(). Console replies are collected in a list so said() can check
 * the latest one. Results are checked through key stack counts, the vault's block state, the
 * ledger and the saved settings file.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.VaultCooldownLedger;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ExampleHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vault jobs on the stand-in server: insertion and ticks wrapped by VaultServerMixin, clicks, commands. */
class VaultCooldownTest {
    /**
     * HALF_HOUR is 1,800,000 ms, which is 30 minutes: the default normal wait, which
     * brokenLedgerBlocksOpeningsAndChanges sees as normalMinutes 30.
     */
    static final long NOW = 1_800_000_000_000L, HALF_HOUR = 1_800_000L;
    static final BlockPos POS = new BlockPos(0, 100, 0);
    /**
     * The ledger key for POS in the overworld; its coordinates must match POS.
     */
    static final VaultCooldownLedger.Vault ID = new VaultCooldownLedger.Vault("minecraft:overworld", 0, 100, 0);
    /**
     * An ACTIVE vault takes a key at once, without waiting for a tick to wake it.
     */
    static final BlockState ACTIVE = Blocks.VAULT.defaultBlockState().setValue(VaultBlock.STATE, VaultState.ACTIVE);

    @TempDir Path dir;
    MinecraftServer server;
    ServerLevel level;
    VaultCooldownRuntime runtime;
    VaultBlockEntity vault;
    final List<Component> console = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        server = ExampleHost.startServer(dir.resolve("world"));
        level = server.overworld();
        runtime = VaultCooldownRuntime.INSTANCE;
        // Every wait is measured from the pinned instant NOW until a test calls at() again.
        at(0);
        vault = place(POS, ACTIVE);
    }

    @AfterEach
    void stop() { ExampleHost.stopServer(server); }

    /**
     * The offset is in milliseconds from NOW; at(HALF_HOUR - 1) is 1 ms before a 30-minute wait
     * ends.
     */
    void at(long offset) { runtime.testClock(Clock.fixed(Instant.ofEpochMilli(NOW + offset), ZoneOffset.UTC)); }

    /**
     * Flag 3 updates neighbours and sends the change to clients. The cast assumes the state is a
     * vault block.
     */
    VaultBlockEntity place(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
        return (VaultBlockEntity) level.getBlockEntity(pos);
    }

    /**
     * Each call gets a random UUID, so two calls with the same name are two different players to
     * the ledger.
     */
    ServerPlayer player(String name) { return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name)); }

    void insert(ServerPlayer player, ItemStack keys) {
        // This is the same vanilla insertion a player's use goes through, fed the vault's live
        // config and data; a taken key shrinks the given stack by one.
        VaultBlockEntity.Server.tryInsertKey(level, POS, level.getBlockState(POS), vault.getConfig(),
                vault.getServerData(), vault.getSharedData(), player, keys);
    }

    VaultState state() { return level.getBlockState(POS).getValue(VaultBlock.STATE); }

    /** Ticks the server until the vault has ejected everything; returns the item count that landed. */
    int finish() {
        // Ticks until the vault is neither unlocking nor ejecting. The cap of 300 ends a stuck
        // vault's loop, and the assertion below then fails instead of hanging.
        for (int i = 0; i < 300 && (state() == VaultState.UNLOCKING || state() == VaultState.EJECTING); i++) server.tickServer();
        assertTrue(vault.getServerData().getItemsToEject().isEmpty());
        // Sums the stack sizes of all item entities within 6 blocks of the vault.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(6)).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    boolean click(ServerPlayer player) {
        // True means a listener cancelled the click, which these tests read as a blocked use.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, POS,
                new BlockHitResult(POS.getCenter(), Direction.NORTH, POS, false))).isCanceled();
    }

    int run(String command) throws CommandSyntaxException { return run(console(), command); }

    int run(CommandSourceStack source, String command) throws CommandSyntaxException {
        // Returns the command's result: 1 for success and 0 for a refused action in these tests. A
        // parse or permission failure throws CommandSyntaxException instead.
        return server.getCommands().getDispatcher().execute(command, source);
    }

    /**
     * A server source whose replies go into the console list.
     */
    CommandSourceStack console() { return server.createCommandSourceStack().withSource(console::add); }

    /**
     * Throws if nothing has been said yet, since getLast on an empty list fails.
     */
    String said() { return console.getLast().getString(); }

    List<String> suggest(String input) {
        var dispatcher = server.getCommands().getDispatcher();
        // join() blocks until the completion future is done.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, console())).join().getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void cooldownKeepsKeyPerPlayerAndReopensAtBoundary() throws IOException {
        ServerPlayer alice = player("Alice"), bob = player("Bob");
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 4), bobKeys = new ItemStack(Items.TRIAL_KEY, 2);
        // The first insertion takes one key (4 to 3) and starts unlocking; four items are expected
        // to land.
        insert(alice, keys);
        assertEquals(3, keys.getCount());
        assertEquals(VaultState.UNLOCKING, state());
        assertEquals(4, finish(), "the queued loot lands beside the vault");
        // Putting the ejected vault back to ACTIVE lets it take keys again.
        place(POS, ACTIVE);
        // 1 ms before the wait ends: the message rounds that 1 ms up to 1 s.
        at(HALF_HOUR - 1);
        insert(alice, keys);
        assertEquals(3, keys.getCount(), "a player in cooldown keeps the key");
        assertEquals("Puedes volver a usar esta bóveda en 0 min 1 s.", alice.received.getLast().getString());
        // Bob has no wait at this vault, so his key is taken (2 to 1).
        insert(bob, bobKeys);
        assertEquals(1, bobKeys.getCount(), "a second player is independent");
        finish();
        // At exactly NOW + HALF_HOUR nothing remains, so Alice gets in (3 to 2), and a full
        // 30-minute wait starts from that instant.
        at(HALF_HOUR);
        place(POS, ACTIVE);
        insert(alice, keys);
        assertEquals(2, keys.getCount(), "reopens exactly at the deadline");
        assertEquals(HALF_HOUR, runtime.testLedger().remaining(ID, alice.getUUID(), NOW + HALF_HOUR));

        // A second, ominous vault 4 blocks east has its own ledger key with x = 4.
        VaultBlockEntity ominous = place(POS.offset(4, 0, 0), ACTIVE.setValue(VaultBlock.OMINOUS, true));
        // The config's key item is the ominous trial key, so this vault accepts that key.
        ominous.setConfig(new VaultConfig(vault.getConfig().lootTable(), 4, 4.5, new ItemStack(Items.OMINOUS_TRIAL_KEY), Optional.empty()));
        ItemStack ominousKeys = new ItemStack(Items.OMINOUS_TRIAL_KEY, 1);
        VaultBlockEntity.Server.tryInsertKey(level, POS.offset(4, 0, 0), level.getBlockState(POS.offset(4, 0, 0)),
                ominous.getConfig(), ominous.getServerData(), ominous.getSharedData(), alice, ominousKeys);
        assertTrue(ominousKeys.isEmpty());
        assertEquals(2 * HALF_HOUR, runtime.testLedger().remaining(new VaultCooldownLedger.Vault("minecraft:overworld", 4, 100, 0),
                alice.getUUID(), NOW + HALF_HOUR), "ominous vaults wait their own 60 minutes");
    }

    @Test
    void expiredPlayersAreUnmaskedOnlyDuringTheTickAndDisabledIsVanilla() throws Exception {
        ServerPlayer alice = player("Alice");
        // Alice opens once, so she is in the ledger and in the vault's own rewarded players.
        insert(alice, new ItemStack(Items.TRIAL_KEY, 2));
        finish();
        VaultConfig base = vault.getConfig();
        // The player detector always reports Alice nearby; under vanilla rules a rewarded player
        // cannot wake an inactive vault.
        vault.setConfig(new VaultConfig(base.lootTable(), 4, 4.5, base.keyItem(), Optional.empty(),
                (l, s, p, r, los) -> List.of(alice.getUUID()), base.entitySelector()));
        // INACTIVE, so only a tick that sees an eligible player can make it ACTIVE.
        place(POS, ACTIVE.setValue(VaultBlock.STATE, VaultState.INACTIVE));
        at(HALF_HOUR - 1);
        server.tickServer();
        assertEquals(VaultState.INACTIVE, state(), "a player still waiting does not wake the vault");
        at(HALF_HOUR);
        assertEquals(1, run("zianmanager vaults enabled false"));
        server.tickServer();
        assertEquals(VaultState.INACTIVE, state(), "disabled: vanilla keeps rewarded players out");
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 2);
        place(POS, ACTIVE);
        // Disabled means only the vanilla rewarded set counts, and it still holds Alice, so her
        // keys stay at 2.
        insert(alice, keys);
        assertEquals(2, keys.getCount());
        ServerPlayer bob = player("Bob");
        // Bob is new to the vault, so the key is taken (2 to 1) but nothing goes into the ledger.
        insert(bob, keys);
        assertEquals(1, keys.getCount());
        assertFalse(runtime.testLedger().known(ID, bob.getUUID()), "disabled openings are not recorded");
        finish();
        // Re-enabled at NOW + HALF_HOUR, when Alice's wait has just run out.
        assertEquals(1, run("zianmanager vaults enabled true"));
        place(POS, ACTIVE.setValue(VaultBlock.STATE, VaultState.INACTIVE));
        server.tickServer();
        assertEquals(VaultState.ACTIVE, state(), "an expired player wakes the vault");
        assertTrue(vault.getServerData().getRewardedPlayers().contains(alice.getUUID()), "and is put back after the tick");
    }

    @Test
    void legacyRewardedPlayersAreAdoptedAndEvictionCannotBypass() throws IOException {
        ServerPlayer legacy = player("Legacy"), direct = player("Direct"), other = player("Other");
        // Both players are rewarded in the vault's own data only, with no ledger entry.
        vault.getServerData().addToRewardedPlayers(legacy);
        vault.getServerData().addToRewardedPlayers(direct);
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 2);
        // The click handler looks at the main-hand item.
        legacy.setItemInHand(InteractionHand.MAIN_HAND, keys);
        place(POS, ACTIVE.setValue(VaultBlock.STATE, VaultState.INACTIVE));
        // The click is cancelled and the ledger takes the player over with a full 30-minute wait
        // from NOW.
        assertTrue(click(legacy), "the click starts the legacy player's cooldown");
        assertEquals(HALF_HOUR, runtime.testLedger().remaining(ID, legacy.getUUID(), NOW));
        place(POS, ACTIVE);
        // Taking the UUID out of the vault's data does not clear the ledger, so the insertion is
        // refused.
        vault.getServerData().getRewardedPlayers().remove(legacy.getUUID());
        insert(legacy, keys);
        assertEquals(2, keys.getCount(), "removing the native UUID does not skip the ledger");

        ItemStack directKeys = new ItemStack(Items.TRIAL_KEY, 2);
        // Inserting directly takes over the other rewarded-only player in the same way, and the
        // key stays.
        insert(direct, directKeys);
        assertEquals(2, directKeys.getCount());
        assertEquals(HALF_HOUR, runtime.testLedger().remaining(ID, direct.getUUID(), NOW), "a legacy key use is adopted too");

        // An ominous key at a normal vault is left to vanilla, as is a player with no wait.
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OMINOUS_TRIAL_KEY));
        assertFalse(click(other), "other items pass");
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TRIAL_KEY));
        assertFalse(click(other), "a player without a wait passes");
    }

    @Test
    void emptyRewardAndWrongKeyTakeNothing() throws IOException {
        ServerPlayer player = player("Empty");
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 2), wrong = new ItemStack(Items.OMINOUS_TRIAL_KEY, 2);
        // The vault wants a trial key, so the ominous key is refused and the count stays at 2.
        insert(player, wrong);
        assertEquals(2, wrong.getCount());
        // The loot table id names no table, so there is no reward: the key stays, the vault stays
        // ACTIVE and no ledger entry remains.
        vault.setConfig(new VaultConfig(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("zianmanager:missing")),
                4, 4.5, new ItemStack(Items.TRIAL_KEY), Optional.empty()));
        insert(player, keys);
        assertEquals(2, keys.getCount());
        assertEquals(VaultState.ACTIVE, state());
        assertFalse(runtime.testLedger().known(ID, player.getUUID()), "the reservation is rolled back");
    }

    @Test
    void brokenLedgerBlocksOpeningsAndChanges() throws Exception {
        Path data = server.getWorldPath(LevelResource.ROOT).resolve("data/zianmanager");
        // A plain file sits where the ledger's folder goes. From then on insertions keep the key,
        // clicks are cancelled, and the times command returns 0 and leaves the default 30 minutes
        // and the saved file unchanged.
        Files.writeString(data.resolve("vault-cooldowns"), "not a folder");
        ServerPlayer alice = player("Alice");
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 2);
        insert(alice, keys);
        assertEquals(2, keys.getCount());
        assertEquals(VaultState.ACTIVE, state());
        alice.setItemInHand(InteractionHand.MAIN_HAND, keys);
        assertTrue(click(alice));
        assertEquals("Bóvedas bloqueadas por error", runtime.statusText());
        assertEquals(0, run("zianmanager vaults times 10 20"));
        assertEquals(30, runtime.settingsSnapshot().normalMinutes());
        assertTrue(Files.readString(data.resolve("vault-cooldowns-settings.json")).contains("30"));
    }

    @Test
    void timesEnabledAndStatusCommands() throws Exception {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/zianmanager/vault-cooldowns-settings.json");
        // Each pair is the arguments and the expected normal,ominous result. A lone number sets
        // both; a kind sets only that one, written before or after the minutes: 5,15 becomes 5,7,
        // then 5,3, then 4,3.
        String[][] steps = {{"times 10 20", "10,20"}, {"times 15", "15,15"}, {"times normal 5", "5,15"},
                {"times ominous 7", "5,7"}, {"times 3 ominous", "5,3"}, {"times 4 normal", "4,3"}, {"times both 9", "9,9"}};
        for (String[] step : steps) {
            assertEquals(1, run("zianmanager vaults " + step[0]), step[0]);
            var settings = runtime.settingsSnapshot();
            assertEquals(step[1], settings.normalMinutes() + "," + settings.ominousMinutes(), step[0]);
            // After every step the saved file equals the settings in memory, so each change is
            // written at once.
            assertEquals(settings, AtomicJson.read(file, VaultCooldownRuntime.Settings.class, null));
        }
        // Out-of-range minutes fail at parse time: 0 is below the minimum and 43201 above the
        // maximum.
        assertThrows(CommandSyntaxException.class, () -> run("zianmanager vaults times 0"));
        assertThrows(CommandSyntaxException.class, () -> run("zianmanager vaults times 43201"));
        assertEquals(1, run("zianmanager vaults status"));
        assertEquals("Bóvedas: activadas · normales 9 min · ominosas 9 min · sin excepción para OP", said());
        assertEquals(1, run("zianmanager vaults enabled false"));
        assertEquals("Comportamiento vanilla", runtime.statusText());
        run("zianmanager vaults status");
        assertTrue(said().startsWith("Bóvedas: vanilla · normales 9"));
        // The bare command answers with its usage text.
        assertEquals(1, run("zianmanager vaults"));
        assertTrue(said().startsWith("Bóvedas: times normal|ominous"));
        ServerPlayer visitor = player("Visitor");
        // A non-op source cannot use the node, so Brigadier treats it as unknown and throws.
        assertThrows(CommandSyntaxException.class, () -> run(visitor.createCommandSourceStack(), "zianmanager vaults status"));
    }

    @Test
    void reloadOfABadFileFailsClosed() throws Exception {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/zianmanager/vault-cooldowns-settings.json");
        ItemStack keys = new ItemStack(Items.TRIAL_KEY, 2);
        // The three cases are malformed JSON, a normal time of 0, and JSON null. Each makes the
        // reload return 0 and blocks openings.
        for (String bad : List.of("{not json", "{\"enabled\":true,\"normalMinutes\":0,\"ominousMinutes\":5}", "null")) {
            Files.writeString(file, bad);
            assertEquals(0, run("zianmanager vaults reload"), bad);
            assertEquals("Configuración inválida; revisa el registro.", said());
            assertEquals("Bóvedas bloqueadas por error", runtime.statusText());
            // A new player each time, so only the broken settings can explain the kept key.
            insert(player("Blocked"), keys);
            assertEquals(2, keys.getCount(), "no opening while the settings are broken");
        }
        // A valid file makes reload succeed again, and the next insertion takes a key (2 to 1).
        Files.writeString(file, "{\"enabled\":true,\"normalMinutes\":2,\"ominousMinutes\":3}");
        assertEquals(1, run("zianmanager vaults reload"));
        assertEquals(new VaultCooldownRuntime.Settings(true, 2, 3), runtime.settingsSnapshot());
        insert(player("Fine"), keys);
        assertEquals(1, keys.getCount());
    }

    @Test
    void cooldownAndResetActOnTheLookedAtVault() throws Exception {
        ServerPlayer alice = player("Alice");
        insert(alice, new ItemStack(Items.TRIAL_KEY, 2));
        finish();
        // Alice stands 3 blocks above the vault at y 100; a pitch of 90 looks straight down at it.
        alice.setPos(0.5, 103, 0.5);
        alice.setXRot(90);
        List<Component> told = new ArrayList<>();
        // The source acts as Alice with level 4 permission, so the command aims with her view.
        CommandSourceStack source = server.createCommandSourceStack().withEntity(alice).withPermission(4).withSource(told::add);
        // One minute is 60,000 ms from NOW.
        assertEquals(1, run(source, "zianmanager vaults cooldown 1"));
        assertEquals(60_000L, runtime.testLedger().remaining(ID, alice.getUUID(), NOW));
        // Reset brings the wait to 0 but keeps the ledger entry.
        assertEquals(1, run(source, "zianmanager vaults reset"));
        assertEquals(0L, runtime.testLedger().remaining(ID, alice.getUUID(), NOW));
        assertTrue(runtime.testLedger().known(ID, alice.getUUID()), "reset keeps the adoption");
        // A pitch of -90 looks straight up at no vault: the command returns 0, says so, and the
        // ledger stays unchanged.
        alice.setXRot(-90);
        assertEquals(0, run(source, "zianmanager vaults cooldown 5"));
        assertTrue(told.getLast().getString().startsWith("Mira una bóveda"));
        assertEquals(0L, runtime.testLedger().remaining(ID, alice.getUUID(), NOW));
        // The console has no entity to aim with, so the command throws.
        assertThrows(CommandSyntaxException.class, () -> run("zianmanager vaults cooldown 1"), "the console cannot aim");
    }

    @Test
    void tabSuggestsKindsMinutesAndSubcommands() {
        assertTrue(suggest("zianmanager vaults times ").containsAll(List.of("normal", "ominous", "both", "1", "60")));
        // Brigadier sorts suggestions as text, which is why 15 and 30 come before 5.
        assertEquals(List.of("1", "15", "30", "5", "60"), suggest("zianmanager vaults times ominous "));
        assertEquals(List.of("reload", "reset"), suggest("zianmanager vaults re"));
        assertTrue(suggest("zianmanager vaults cooldown ").contains("0"));
        assertEquals(List.of("false"), suggest("zianmanager vaults enabled f"));
        assertEquals(List.of("vaults"), suggest("zianmanager va"));
    }
}
