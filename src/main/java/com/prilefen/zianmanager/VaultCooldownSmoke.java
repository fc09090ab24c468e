/*
 * Runs a one-time, end-to-end check of the vault cooldown feature on a live server, only when an
 * environment variable enables it. On the first post-tick it drives real vault block entities
 * through key insertion, ticking and loot ejection with fake players. It stops at the first failed
 * expectation by throwing. A fixed clock is given to the cooldown runtime so deadlines can be
 * compared to the millisecond, and console commands set the 30 and 60 minute durations the checks
 * assume. At the end a JSON marker records one player's remaining wait; on the next start the same
 * run checks that value and the vault's saved rewarded players, proving both survive a restart.
 */
package com.prilefen.zianmanager;

import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.VaultCooldownLedger;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class VaultCooldownSmoke {
    /**
     * Carries one player's UUID and remaining wait in milliseconds from one server run to the
     * next, measured at the same fixed base instant on both runs.
     */
    public record RestartMarker(UUID player, long remaining) {}

    /**
     * Set on the first tick so the checks run once per server start, even though the listener
     * stays registered.
     */
    private boolean done;

    public VaultCooldownSmoke() {
        // The listener is registered only when the variable is exactly "true"; a missing variable
        // or any other value leaves the class inert.
        if ("true".equals(System.getenv("ZIANMANAGER_VAULT_SMOKE"))) {
            NeoForge.EVENT_BUS.addListener(this::run);
        }
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Ticks the vault until it leaves UNLOCKING and EJECTING or 300 steps pass. It then checks
     * that the ejection queue is empty and that item entities within 6 blocks grew by exactly the
     * queued count. For example, if 3 items already lie nearby and the queue holds stacks of 1 and
     * 4, the nearby total must end at 8.
     */
    private static void finish(ServerLevel level, BlockPos pos, VaultBlockEntity vault) {
        AABB box = new AABB(pos).inflate(6.0);
        // Counted first because loot from earlier rounds is still lying near the same position, so
        // only the difference is compared.
        int before = level.getEntitiesOfClass(ItemEntity.class, box).stream().mapToInt(e -> e.getItem().getCount()).sum();
        int expected = vault.getServerData().getItemsToEject().stream().mapToInt(ItemStack::getCount).sum();
        // Game time is advanced by one each step because the vault's state timing follows game
        // time, so ejection can progress without waiting for real server ticks.
        for (int i = 0; i < 300 && (level.getBlockState(pos).getValue(VaultBlock.STATE) == VaultState.UNLOCKING
                || level.getBlockState(pos).getValue(VaultBlock.STATE) == VaultState.EJECTING); i++) {
            ((ServerLevelData) level.getLevelData()).setGameTime(level.getGameTime() + 1L);
            VaultBlockEntity.Server.tick(level, pos, level.getBlockState(pos), vault.getConfig(),
                    vault.getServerData(), vault.getSharedData());
        }
        // An empty queue plus the matching count delta shows every queued stack came out, and
        // nothing more.
        check(vault.getServerData().getItemsToEject().isEmpty(), "Native loot finished ejecting");
        int after = level.getEntitiesOfClass(ItemEntity.class, box).stream().mapToInt(e -> e.getItem().getCount()).sum();
        check(after - before == expected, "Exactly the queued native loot ejected");
    }

    private void run(ServerTickEvent.Post event) {
        if (done) return;
        // Set before any check so that a thrown failure cannot cause a second attempt on a later
        // tick.
        done = true;
        MinecraftServer server = event.getServer();
        try {
            // Refuses to run unless the server reports a local IP of 127.0.0.1.
            check("127.0.0.1".equals(server.getLocalIp()), "Vault smoke requires localhost");
            ServerLevel level = server.overworld();
            VaultCooldownRuntime runtime = VaultCooldownRuntime.INSTANCE;
            // Fixed base instant in epoch milliseconds; every later offset is measured from it, so
            // 1_800_000 is 30 minutes and 3_600_000 is 60 minutes.
            long now = 1_800_000_000_000L;
            // Sets the 30 minute normal and 60 minute ominous durations that the later offsets and
            // the ominous deadline check depend on.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "zianmanager vaults times 30 60");
            runtime.testClock(Clock.fixed(Instant.ofEpochMilli(now), ZoneOffset.UTC));

            FakePlayer alice = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VaultAlice"));
            alice.setGameMode(GameType.SURVIVAL);
            FakePlayer bob = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VaultBob"));
            bob.setGameMode(GameType.SURVIVAL);
            BlockPos pos = new BlockPos(0, 100, 0);
            // Loads the chunk so that setBlock and getBlockEntity work at this position.
            level.getChunkAt(pos);
            Path markerPath = server.getWorldPath(LevelResource.ROOT).resolve("data/zianmanager/vault-smoke-restart.json");
            // Yields null when no marker exists, which marks a first run; the restart checks are
            // skipped then.
            RestartMarker marker = AtomicJson.read(markerPath, RestartMarker.class, null);
            VaultCooldownLedger.Vault identity = new VaultCooldownLedger.Vault("minecraft:overworld", 0, 100, 0);
            // On a second run the ledger must report the same remaining time at the same fixed
            // instant, and the reloaded vault must still list the player as rewarded.
            if (marker != null) {
                check(runtime.testLedger().remaining(identity, marker.player(), now) == marker.remaining(), "Real server restart retains deadline");
                check(level.getBlockEntity(pos) instanceof VaultBlockEntity saved
                        && saved.getServerData().getRewardedPlayers().contains(marker.player()),
                        "Native UUID survives world save/reload");
                ZianManager.LOGGER.info("ZIAN_VAULT_RESTART_PASS: native NBT and durable cooldown unchanged after actual server restart");
            }
            // Each round below puts the block back into this ACTIVE state, so each check starts
            // from a vault that would accept a key.
            BlockState active = Blocks.VAULT.defaultBlockState().setValue(VaultBlock.STATE, VaultState.ACTIVE);
            level.setBlock(pos, active, Block.UPDATE_ALL);
            VaultBlockEntity vault = (VaultBlockEntity) level.getBlockEntity(pos);
            // Fresh config with the normal reward table and the trial key, so keys inserted below
            // are the matching item.
            vault.setConfig(new VaultConfig(BuiltInLootTables.TRIAL_CHAMBERS_REWARD, 4.0, 4.5,
                    new ItemStack(Items.TRIAL_KEY), Optional.empty()));

            // Four keys, so each accepted insertion can be seen as a drop of exactly one.
            ItemStack keys = new ItemStack(Items.TRIAL_KEY, 4);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(), alice, keys);
            check(keys.getCount() == 3, "Native key consumption");
            check(level.getBlockState(pos).getValue(VaultBlock.STATE) == VaultState.UNLOCKING, "Native opening and animation");
            check(!vault.getSharedData().getDisplayItem().isEmpty(), "Native loot queued");
            // Uses the live block state, now UNLOCKING, so the refusal comes from the busy vault
            // rather than from a stale state.
            VaultBlockEntity.Server.tryInsertKey(level, pos, level.getBlockState(pos), vault.getConfig(), vault.getServerData(), vault.getSharedData(), alice, keys);
            check(keys.getCount() == 3, "Busy vault cannot accept another key");
            finish(level, pos, vault);

            // Resetting to ACTIVE removes the busy state, and the clock has not moved, so a kept
            // key means only alice's cooldown refused her.
            level.setBlock(pos, active, Block.UPDATE_ALL);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(), alice, keys);
            check(keys.getCount() == 3, "Early retry consumes no key");

            // A second player with no history must be able to open the same vault while alice
            // waits.
            ItemStack bobKeys = new ItemStack(Items.TRIAL_KEY, 2);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(), bob, bobKeys);
            check(bobKeys.getCount() == 1, "Independent second player");
            finish(level, pos, vault);

            // Moves the clock forward exactly the 30 minute normal cooldown, so alice's first wait
            // has just run out.
            runtime.testClock(Clock.fixed(Instant.ofEpochMilli(now + 1_800_000L), ZoneOffset.UTC));
            level.setBlock(pos, active, Block.UPDATE_ALL);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(), alice, keys);
            check(keys.getCount() == 2, "Same player can reopen after cooldown");
            finish(level, pos, vault);

            // Installs a player detector that returns only alice's UUID. With the block INACTIVE
            // and the clock at 60 minutes, 30 ticks let the vault see her and decide whether it
            // reactivates.
            VaultConfig base = vault.getConfig();
            vault.setConfig(new VaultConfig(base.lootTable(), 4.0, 4.5, base.keyItem(), Optional.empty(),
                    (l, s, p, r, los) -> List.of(alice.getUUID()), base.entitySelector()));
            level.setBlock(pos, active.setValue(VaultBlock.STATE, VaultState.INACTIVE), Block.UPDATE_ALL);
            runtime.testClock(Clock.fixed(Instant.ofEpochMilli(now + 3_600_000L), ZoneOffset.UTC));
            for (int i = 0; i < 30; i++) {
                ((ServerLevelData) level.getLevelData()).setGameTime(level.getGameTime() + 1L);
                VaultBlockEntity.Server.tick(level, pos, level.getBlockState(pos), vault.getConfig(), vault.getServerData(), vault.getSharedData());
            }
            // Reactivation while her UUID is still in the rewarded set shows an expired cooldown
            // overrides the historical record instead of removing it.
            check(level.getBlockState(pos).getValue(VaultBlock.STATE) == VaultState.ACTIVE, "Expired UUID reactivates native vault");
            check(vault.getServerData().getRewardedPlayers().contains(alice.getUUID()), "Detection preserves native historical UUIDs");

            // A different key item from a player with no history must leave the stack untouched.
            ItemStack wrong = new ItemStack(Items.OMINOUS_TRIAL_KEY, 2);
            level.setBlock(pos, active, Block.UPDATE_ALL);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(),
                    FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VaultWrong")), wrong);
            check(wrong.getCount() == 2, "Wrong key untouched");

            // The player is added directly to the native rewarded set with no ledger entry, which
            // imitates a redemption made before the cooldown feature existed.
            FakePlayer legacy = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VaultLegacy"));
            vault.getServerData().addToRewardedPlayers(legacy);
            ItemStack legacyKeys = new ItemStack(Items.TRIAL_KEY, 2);
            level.setBlock(pos, active.setValue(VaultBlock.STATE, VaultState.INACTIVE), Block.UPDATE_ALL);
            legacy.setItemInHand(InteractionHand.MAIN_HAND, legacyKeys);
            var click = new PlayerInteractEvent.RightClickBlock(legacy, InteractionHand.MAIN_HAND, pos,
                    new BlockHitResult(pos.getCenter(), Direction.NORTH, pos, false));
            // The real interact event is posted with the vault INACTIVE; the check requires some
            // listener to cancel it for this rewarded player.
            NeoForge.EVENT_BUS.post(click);
            check(click.isCanceled(), "Legacy inactive vault starts cooldown on actual interaction event");
            level.setBlock(pos, active, Block.UPDATE_ALL);
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(),
                    legacy, legacyKeys);
            // Removing the UUID from the native set must not reopen the vault; the second
            // insertion must still keep both keys.
            vault.getServerData().getRewardedPlayers().remove(legacy.getUUID());
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(),
                    legacy, legacyKeys);
            check(legacyKeys.getCount() == 2, "Legacy and UUID eviction cannot bypass cooldown");

            // Points the vault at a loot table that does not exist, so opening produces no reward.
            FakePlayer emptyPlayer = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VaultEmpty"));
            vault.setConfig(new VaultConfig(ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.parse("zianmanager:missing_smoke_table")), 4.0, 4.5,
                    new ItemStack(Items.TRIAL_KEY), Optional.empty()));
            VaultBlockEntity.Server.tryInsertKey(level, pos, active, vault.getConfig(), vault.getServerData(), vault.getSharedData(),
                    emptyPlayer, legacyKeys);
            check(legacyKeys.getCount() == 2, "Empty reward consumes no key");
            VaultCooldownLedger.Vault id = new VaultCooldownLedger.Vault("minecraft:overworld", pos.getX(), pos.getY(), pos.getZ());
            // No ledger entry for this player shows that the cooldown reserved for the empty
            // opening was undone.
            check(!runtime.testLedger().known(id, emptyPlayer.getUUID()), "Empty reward reservation rolled back");

            // Ominous vault 4 blocks east; the ledger identity built below uses the same
            // coordinates, 4, 100, 0.
            BlockPos ominousPos = pos.offset(4, 0, 0);
            BlockState ominousState = active.setValue(VaultBlock.OMINOUS, true);
            level.setBlock(ominousPos, ominousState, Block.UPDATE_ALL);
            VaultBlockEntity ominous = (VaultBlockEntity) level.getBlockEntity(ominousPos);
            ominous.setConfig(new VaultConfig(BuiltInLootTables.TRIAL_CHAMBERS_REWARD_OMINOUS, 4.0, 4.5,
                    new ItemStack(Items.OMINOUS_TRIAL_KEY), Optional.empty()));
            ItemStack ominousKeys = new ItemStack(Items.OMINOUS_TRIAL_KEY, 2);
            VaultBlockEntity.Server.tryInsertKey(level, ominousPos, ominousState, ominous.getConfig(), ominous.getServerData(), ominous.getSharedData(), alice, ominousKeys);
            check(ominousKeys.getCount() == 1, "Ominous key accepted");
            finish(level, ominousPos, ominous);
            VaultCooldownLedger.Vault ominousId = new VaultCooldownLedger.Vault("minecraft:overworld", 4, 100, 0);
            // Opened with the clock at base plus 60 minutes, so a full 3_600_000 ms remains under
            // the 60 minute ominous setting.
            check(runtime.testLedger().remaining(ominousId, alice.getUUID(), now + 3_600_000L) == 3_600_000L, "Separate 60 minute ominous cooldown");

            // Changes the durations to 1 and 2 minutes; the wait already recorded must keep its
            // original deadline.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "zianmanager vaults times 1 2");
            check(runtime.testLedger().remaining(ominousId, alice.getUUID(), now + 3_600_000L) == 3_600_000L, "Administrative change preserves existing deadlines");
            var dispatcher = server.getCommands().getDispatcher();
            CommandSourceStack console = server.createCommandSourceStack();
            // execute returns 1 here when the command succeeds, so each check compares against 1.
            check(dispatcher.execute("zianmanager vaults times normal 1", console) == 1, "Named normal command accepted");
            check(runtime.testSettings().normalMinutes() == 1 && runtime.testSettings().ominousMinutes() == 2,
                    "Named normal leaves ominous unchanged");
            check(dispatcher.execute("zianmanager vaults times ominous 1", console) == 1, "Named ominous command accepted");
            check(runtime.testSettings().ominousMinutes() == 1, "Named ominous changed");
            // Minutes before the type name must also be accepted, besides the named form used
            // above.
            check(dispatcher.execute("zianmanager vaults times 1 ominous", console) == 1,
                    "Original player syntax accepted as alias");
            check(dispatcher.execute("zianmanager vaults", console) == 1, "Bare vault command displays help");
            // Collects the suggestion texts offered right after "times " to confirm both type
            // names appear.
            List<String> kinds = dispatcher.getCompletionSuggestions(
                    dispatcher.parse("zianmanager vaults times ", console)).join().getList().stream().map(s -> s.getText()).toList();
            check(kinds.contains("normal") && kinds.contains("ominous"), "Tab suggests both named vault types");
            List<String> numbers = dispatcher.getCompletionSuggestions(
                    dispatcher.parse("zianmanager vaults times ominous ", console)).join().getList().stream().map(s -> s.getText()).toList();
            check(numbers.contains("1") && numbers.contains("60"), "Tab suggests minutes");

            // Placed 3 blocks above the vault centre with pitch 90, looking straight down, so the
            // command that aims at a block targets the vault at pos.
            alice.setPos(pos.getX() + 0.5, pos.getY() + 3.0, pos.getZ() + 0.5);
            alice.setXRot(90.0F);
            alice.setYRot(0.0F);
            // The console source is bound to alice at permission level 4, so aiming commands have
            // a player to look from.
            CommandSourceStack playerSource = console.withEntity(alice).withPermission(4);
            check(dispatcher.execute("zianmanager vaults cooldown 1", playerSource) == 1,
                    "Looked-at vault adjustment command accepted");
            // The normal vault's wait must become 60_000 ms, while the ominous vault's wait stays
            // at its full hour.
            check(runtime.testLedger().remaining(identity, alice.getUUID(), now + 3_600_000L) == 60_000L,
                    "Existing wait shortened to one minute");
            check(runtime.testLedger().remaining(ominousId, alice.getUUID(), now + 3_600_000L) == 3_600_000L,
                    "Adjustment preserves other vault waits");
            check(dispatcher.execute("zianmanager vaults reset", playerSource) == 1,
                    "Explicit administrator reset accepted");
            // After reset no time remains, yet the ledger still knows the player.
            check(runtime.testLedger().remaining(identity, alice.getUUID(), now + 3_600_000L) == 0L
                            && runtime.testLedger().known(identity, alice.getUUID()),
                    "Reset preserves native adoption history");
            // The console source has no entity, so the aimed command is expected to throw
            // CommandSyntaxException; any other outcome fails the check.
            boolean playerRequired = false;
            try {
                dispatcher.execute("zianmanager vaults cooldown 1", console);
            } catch (CommandSyntaxException expected) {
                playerRequired = true;
            }
            check(playerRequired, "Console cannot adjust an aimed vault without a player");

            // Turning the feature off must leave alice in the ominous vault's native rewarded set.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "zianmanager vaults enabled false");
            check(ominous.getServerData().getRewardedPlayers().contains(alice.getUUID()), "Disable preserves vanilla historical redemption");
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "zianmanager vaults enabled true");
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "zianmanager vaults times 30 60");
            // Restores the 30 and 60 minute settings, then stores alice's remaining wait measured
            // at the fixed base instant. The next run compares it at that same instant.
            AtomicJson.write(markerPath, new RestartMarker(alice.getUUID(), runtime.testLedger().remaining(identity, alice.getUUID(), now)));
            // Puts the runtime back on the real clock before the server stops.
            runtime.testClock(Clock.systemUTC());
            ZianManager.LOGGER.info("ZIAN_VAULT_SMOKE_PASS: exact native loot/key/animation, early/busy retry denied, independent players, timed reuse and reactivation, wrong keys, legacy adoption, UUID eviction guard, empty loot rollback, ominous 60min");
            // The server is halted on both success and failure, so one start performs exactly one
            // run.
            server.halt(false);
        } catch (Throwable error) {
            // Throwable is caught so that failed checks and errors alike are logged under the fail
            // tag before halting.
            ZianManager.LOGGER.error("ZIAN_VAULT_SMOKE_FAIL", error);
            server.halt(false);
        }
    }
}
