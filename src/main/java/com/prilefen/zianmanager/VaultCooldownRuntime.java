/*
 * Applies per-player reuse cooldowns to vault blocks on top of the game's own rule that rewards
 * each player only once. On server start it builds a ledger and a settings file under the world's
 * data folder, then loads the settings. Each key use that reaches the vault goes through insert:
 * it checks the cooldown, books a new one, then lets the game's logic run. Right-click and tick
 * hooks hide or block the same players, and admin commands or UI calls change the times. Any
 * storage or ledger error sets a shared flag that blocks openings instead of falling back to the
 * game's rules.
 */
package com.prilefen.zianmanager;

import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.VaultCooldownLedger;
import com.prilefen.zianmanager.permission.ManagerPermissions;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.entity.vault.VaultServerData;
import net.minecraft.world.level.block.entity.vault.VaultSharedData;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class VaultCooldownRuntime {
    /**
     * Points at the most recently built runtime, so code that holds no reference can reach it; it
     * is set in the constructor.
     */
    public static VaultCooldownRuntime INSTANCE;
    /**
     * Created on server start and cleared on server stop, so it is null whenever no server is
     * running.
     */
    private VaultCooldownLedger ledger;
    /**
     * Stays null until the first successful reload or configure and is cleared on stop; readers
     * fall back to defaults or "?" when it is null.
     */
    private Settings settings;
    /**
     * Path of the settings JSON under the world's data folder; it is null before the first server
     * start.
     */
    private Path config;

    /**
     * Cooldown policy in whole minutes: enabled turns the cooldown logic on, and the two times
     * apply to normal and ominous vaults.
     */
    public record Settings(boolean enabled, int normalMinutes, int ominousMinutes) {
        public Settings {
            // 43,200 minutes is 30 days, and the command arguments and adjustFromUi use the same
            // upper bound, so valid input never reaches this throw.
            if (normalMinutes < 1 || normalMinutes > 43_200 || ominousMinutes < 1 || ominousMinutes > 43_200) {
                throw new IllegalArgumentException("Vault minutes must be 1..43200");
            }
        }
        /**
         * Used when no settings file can be read and whenever settings is still null.
         */
        public static Settings defaults() { return new Settings(true, 30, 60); }
    }

    /**
     * Every timestamp given to the ledger comes from this clock, so testClock can move time for
     * checks.
     */
    private Clock clock = Clock.systemUTC();
    /**
     * Once set, enabled() reports true and the insert, click and tick paths block or pass through
     * instead of using the ledger. Only a successful reload or configure clears it.
     */
    private boolean failed;

    /**
     * Registers every listener on the NeoForge bus, so it must be built once during mod setup,
     * before the server starts.
     */
    public VaultCooldownRuntime() {
        INSTANCE = this;
        // Paths depend on the world folder, so the ledger and settings can only be set up once the
        // server exists.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            Path root = e.getServer().getWorldPath(LevelResource.ROOT).resolve("data/zianmanager");
            this.config = root.resolve("vault-cooldowns-settings.json");
            this.ledger = new VaultCooldownLedger(root.resolve("vault-cooldowns"));
            reload();
        });
        // Dropping the ledger and settings on stop keeps a later world from using the old world's
        // data.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { ledger = null; settings = null; });
        NeoForge.EVENT_BUS.addListener(this::commands);
        // Lowest priority makes this run after other listeners, so isCanceled() already reflects
        // their decisions.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::click);
        new VaultCooldownSmoke();
    }

    /**
     * Loads settings, creating defaults if the file is absent, and writes them straight back so
     * the file always holds the effective values. A failed read or write leaves the previous
     * settings in memory and sets failed.
     */
    private void reload() {
        try {
            Settings loaded = AtomicJson.read(config, Settings.class, Settings.defaults());
            if (loaded == null) {
                throw new IllegalArgumentException("Empty vault settings");
            }
            settings = loaded;
            AtomicJson.write(config, settings);
            failed = false;
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Logs only on the change into the failed state, so repeated errors on every click or tick do
     * not flood the log.
     */
    private void fail(Exception error) {
        if (!failed) {
            ZianManager.LOGGER.error("Vault cooldown policy failed closed; native openings blocked until reviewed", error);
        }
        failed = true;
    }

    /**
     * A vault is keyed by dimension plus block coordinates, so the same coordinates in the Nether
     * and the Overworld count as separate vaults.
     */
    private static VaultCooldownLedger.Vault id(ServerLevel level, BlockPos pos) {
        return new VaultCooldownLedger.Vault(
                level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * True also when failed or unconfigured, so errors route through the cooldown paths, which
     * then block, instead of plain vanilla behaviour.
     */
    private boolean enabled() {
        return failed || settings == null || settings.enabled();
    }

    /**
     * The min argument sets the lowest accepted value and picks the tab suggestions: the cooldown
     * command passes 0 so a player's wait can be cleared.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> minutes(String name, int min) {
        return Commands.argument(name, IntegerArgumentType.integer(min, 43_200)).suggests((c, b) ->
                SharedSuggestionProvider.suggest(min == 0
                        ? List.of("0", "1", "5", "30", "60")
                        : List.of("1", "5", "15", "30", "60"), b));
    }

    private static int number(CommandContext<CommandSourceStack> c, String name) {
        return IntegerArgumentType.getInteger(c, name);
    }

    /**
     * kind picks which time to replace, and "both" replaces both. Example: with 30/60,
     * changeTimes("normal", 10) gives 10/60 and changeTimes("both", 10) gives 10/10. A null
     * settings starts from the defaults.
     */
    private Settings changeTimes(String kind, int value) {
        Settings current = settings == null ? Settings.defaults() : settings;
        return new Settings(current.enabled(),
                kind.equals("ominous") ? current.normalMinutes() : value,
                kind.equals("normal") ? current.ominousMinutes() : value);
    }

    private int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Bóvedas: times normal|ominous <minutos>, times <normal> <ominous>, reset (quita tu espera en la bóveda que miras), cooldown <minutos> (ajusta tu espera), status, enabled true|false, reload. Usa Tab para completar. Cambiar times solo afecta a las siguientes aperturas."), false);
        return 1;
    }

    /**
     * Builds /zianmanager vaults with status, times, reset, cooldown, enabled and reload, gated by
     * the admin permission check.
     */
    private void commands(RegisterCommandsEvent event) {
        var times = Commands.literal("times").executes(c -> help(c.getSource()));
        // times <n> sets both times, times <n> <m> sets normal and ominous, and times <n>
        // normal|ominous sets just one; a fresh Settings keeps enabled true when nothing is loaded
        // yet.
        times.then(minutes("normalMinutes", 1).executes(c ->
                configure(c.getSource(), changeTimes("both", number(c, "normalMinutes"))))
                .then(minutes("ominousMinutes", 1).executes(c -> configure(c.getSource(),
                        new Settings(settings == null || settings.enabled(),
                                number(c, "normalMinutes"), number(c, "ominousMinutes")))))
                .then(Commands.literal("normal").executes(c -> configure(c.getSource(),
                        changeTimes("normal", number(c, "normalMinutes")))))
                .then(Commands.literal("ominous").executes(c -> configure(c.getSource(),
                        changeTimes("ominous", number(c, "normalMinutes"))))));
        // Adds the word-first forms times normal|ominous|both <minutes>, which reach the same
        // changeTimes logic.
        for (String kind : List.of("normal", "ominous", "both")) {
            times.then(Commands.literal(kind).then(minutes("minutes", 1).executes(c ->
                    configure(c.getSource(), changeTimes(kind, number(c, "minutes"))))));
        }
        var root = Commands.literal("zianmanager")
                .then(Commands.literal("vaults").requires(s -> ManagerPermissions.allows(s, "admin", true))
                        .executes(c -> help(c.getSource()))
                        .then(Commands.literal("help").executes(c -> help(c.getSource())))
                        .then(Commands.literal("status").executes(c -> {
                            // Any ledger fault is reported as blocked before the enabled flag is
                            // looked at, matching how the click and insert paths behave.
                            c.getSource().sendSuccess(() -> Component.literal("Bóvedas: "
                                    + (failed || ledger == null || !ledger.healthy() ? "bloqueadas por error"
                                    : settings.enabled() ? "activadas" : "vanilla")
                                    + " · normales " + (settings == null ? "?" : settings.normalMinutes())
                                    + " min · ominosas " + (settings == null ? "?" : settings.ominousMinutes())
                                    + " min · sin excepción para OP"), false);
                            return 1;
                        }))
                        .then(times)
                        .then(Commands.literal("reset").executes(c -> adjustLookedAt(c.getSource(), 0)))
                        .then(Commands.literal("cooldown").executes(c -> help(c.getSource()))
                                .then(minutes("minutes", 0).executes(c ->
                                        adjustLookedAt(c.getSource(), number(c, "minutes")))))
                        .then(Commands.literal("enabled")
                                .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(c -> configure(c.getSource(), new Settings(BoolArgumentType.getBool(c, "enabled"),
                                        settings == null ? 30 : settings.normalMinutes(),
                                        settings == null ? 60 : settings.ominousMinutes())))))
                        .then(Commands.literal("reload").executes(c -> { reload(); if (failed) {
                            c.getSource().sendFailure(Component.literal("Configuración inválida; revisa el registro."));
                            return 0;
                        } c.getSource().sendSuccess(() -> Component.literal("Configuración de bóvedas recargada. Los tiempos ya iniciados se conservan; usa cooldown mirando una bóveda para ajustar tu espera."), false); return 1; })));
        event.getDispatcher().register(root);
    }

    /**
     * Changes only the calling player's wait at the vault they look at; getPlayerOrException
     * throws when the source is not a player, such as the console.
     */
    private int adjustLookedAt(CommandSourceStack source, int minutes) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Ray-traces 6 blocks from the eyes without fluids; misses or non-vault blocks get the
        // failure message and return 0.
        var hit = player.pick(6.0, 1.0f, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK
                || !(source.getLevel().getBlockEntity(block.getBlockPos()) instanceof VaultBlockEntity)) {
            source.sendFailure(Component.literal("Mira una bóveda a un máximo de 6 bloques para ajustar tu espera."));
            return 0;
        }
        try {
            // A broken ledger is routed into the catch, so it counts as a failure and sets failed.
            if (failed || ledger == null || !ledger.healthy()) {
                throw new IllegalStateException("Vault ledger unavailable");
            }
            // The product is a long: 43,200 × 60,000 = 2,592,000,000, which would overflow an int.
            // A value of 0 ends the wait now.
            ledger.adjust(id(source.getLevel(), block.getBlockPos()),
                    player.getUUID(), clock.millis(), minutes * 60_000L);
            source.sendSuccess(() -> Component.literal(minutes == 0
                    ? "Tu espera en esta bóveda terminó. Puedes usar una llave cuando esté disponible."
                    : "Tu espera en esta bóveda queda en " + minutes + " min desde ahora. Los demás jugadores conservan su tiempo."), false);
            return 1;
        } catch (Exception error) {
            fail(error);
            source.sendFailure(Component.literal("No se pudo ajustar la espera; revisa el registro."));
            return 0;
        }
    }

    /**
     * Writes the settings file before touching memory, so a failed write leaves the old settings
     * in force. Success clears failed and reports the change to other operators.
     */
    private int configure(CommandSourceStack source, Settings next) {
        try {
            if (config == null || ledger == null || !ledger.healthy()) {
                throw new IllegalStateException("Revisa el almacenamiento antes de cambiar la configuración.");
            }
            // An unhealthy ledger or missing path is refused first, so settings can't change while
            // storage is broken.
            AtomicJson.write(config, next);
            settings = next;
            failed = false;
            source.sendSuccess(() -> Component.literal("Bóvedas " + (next.enabled() ? "activadas" : "en modo vanilla")
                    + ": " + next.normalMinutes() + " min normales, "
                    + next.ominousMinutes() + " min ominosas. Para cambiar tu espera actual, mira la bóveda y usa /zianmanager vaults cooldown 1."), true);
            return 1;
        } catch (Exception error) {
            fail(error);
            source.sendFailure(Component.literal("No se pudo guardar la configuración de bóvedas."));
            return 0;
        }
    }

    /**
     * Never returns null, so UI callers can read the fields directly.
     */
    public Settings settingsSnapshot() { return settings == null ? Settings.defaults() : settings; }

    /**
     * Same order of checks as the status command: an error wins over the enabled flag.
     */
    public String statusText() {
        if (failed || ledger == null || !ledger.healthy()) {
            return "Bóvedas bloqueadas por error";
        }
        return settingsSnapshot().enabled() ? "Reutilización activada" : "Comportamiento vanilla";
    }

    /**
     * Runs the same permission check as the command tree, then turns configure's 0 result into an
     * exception the UI can show.
     */
    public void saveFromUi(ServerPlayer p, Settings next) {
        if (!ManagerPermissions.allows(p.createCommandSourceStack(), "admin", true)) {
            throw new IllegalArgumentException("Necesitas permiso administrativo");
        }
        if (configure(p.createCommandSourceStack(), next) != 1) {
            throw new IllegalStateException("No se guardaron los ajustes de bóvedas");
        }
    }

    /**
     * Checks the same 0..43,200 range that the cooldown command's argument enforces, since UI
     * input skips Brigadier's parsing.
     */
    public void adjustFromUi(ServerPlayer p, int minutes) throws CommandSyntaxException {
        if (minutes < 0 || minutes > 43_200 || !ManagerPermissions.allows(p.createCommandSourceStack(), "admin", true)) {
            throw new IllegalArgumentException("Espera o permiso inválidos");
        }
        if (adjustLookedAt(p.createCommandSourceStack(), minutes) != 1) {
            throw new IllegalArgumentException("Mira una bóveda a un máximo de 6 bloques");
        }
    }

    /**
     * Gives the UI reload the same outcome as the reload command: an exception when failed is left
     * set.
     */
    public void reloadFromUi() {
        reload();
        if (failed) {
            throw new IllegalStateException("No se pudo recargar la configuración de bóvedas");
        }
    }

    /**
     * Cancels right-clicks on a vault while the clicking player still has cooldown time, so the
     * key never reaches the vault. Clicks already cancelled, client-side or on other blocks are
     * left alone.
     */
    private void click(PlayerInteractEvent.RightClickBlock e) {
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel level)
                || !level.getBlockState(e.getPos()).is(Blocks.VAULT) || !enabled()) {
            return;
        }
        if (!(level.getBlockEntity(e.getPos()) instanceof VaultBlockEntity vault)) {
            return;
        }
        ItemStack key = vault.getConfig().keyItem();
        ItemStack held = e.getItemStack();
        // Only a stack matching the vault's key item and components, with at least the key's
        // count, is checked; other items fall through.
        if (!ItemStack.isSameItemSameComponents(held, key) || held.getCount() < key.getCount()) {
            return;
        }
        try {
            // Errors cancel the click below, so a broken ledger blocks key use rather than letting
            // it through.
            if (failed || ledger == null) {
                throw new IllegalStateException("Vault runtime unavailable");
            }
            VaultCooldownLedger.Vault vaultId = id(level, e.getPos());
            UUID uuid = e.getEntity().getUUID();
            // Players rewarded before the ledger tracked them start a fresh cooldown now
            if (vault.getServerData().getRewardedPlayers().contains(uuid) && !ledger.known(vaultId, uuid)) {
                ledger.reserve(vaultId, uuid, clock.millis(), duration(level.getBlockState(e.getPos())));
            }
            // A positive result is the milliseconds left in that player's cooldown for this vault.
            long left = ledger.remaining(vaultId, uuid, clock.millis());
            if (left > 0) {
                e.setCanceled(true);
                message(e.getEntity(), left);
            }
        } catch (Exception error) {
            fail(error);
            e.setCanceled(true);
            e.getEntity().displayClientMessage(Component.literal("Bóveda temporalmente no disponible."), true);
        }
    }

    /**
     * Shows the wait on the action bar as minutes and seconds.
     */
    private static void message(Player player, long millis) {
        // Rounds up to whole seconds so a wait never shows 0 s while time remains: 61,001 ms gives
        // 62 s, shown as "1 min 2 s".
        long seconds = (millis + 999) / 1000L;
        player.displayClientMessage(Component.literal("Puedes volver a usar esta bóveda en "
                + (seconds / 60) + " min " + (seconds % 60) + " s."), true);
    }

    /**
     * Wraps the game's key-insertion logic passed in as vanilla. It decides whether that logic
     * runs and books or undoes the player's cooldown based on whether the vault actually opened.
     */
    public void insert(ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                       VaultServerData data, VaultSharedData shared, Player player, ItemStack stack,
                       Runnable vanilla) {
        // Vanilla mode hands control straight to the game's logic.
        if (!enabled()) {
            vanilla.run();
            return;
        }
        // Failed state returns without running vanilla, so no key is taken and nothing opens.
        if (failed || ledger == null) {
            return;
        }
        // Vaults that are not ACTIVE are ignored entirely, with no vanilla call.
        if (state.getValue(VaultBlock.STATE) != VaultState.ACTIVE) {
            return;
        }
        ItemStack key = config.keyItem();
        // Vaults with no loot table, no key, or a non-matching stack are handed to the game
        // unchanged.
        if (config.lootTable().equals(BuiltInLootTables.EMPTY) || key.isEmpty()
                || !ItemStack.isSameItemSameComponents(stack, key)
                || stack.getCount() < key.getCount()) {
            vanilla.run();
            return;
        }
        VaultCooldownLedger.Vault vault = id(level, pos);
        UUID uuid = player.getUUID();
        // Recorded before the set is changed below, so the player's earlier reward state can be
        // restored.
        boolean wasRewarded = data.getRewardedPlayers().contains(uuid);
        VaultCooldownLedger.Reservation reservation;
        try {
            long now = clock.millis();
            long left = ledger.remaining(vault, uuid, now);
            if (left > 0) {
                message(player, left);
                return;
            }
            // A player rewarded before the ledger knew them gets a full cooldown started now
            // instead of an opening.
            if (wasRewarded && !ledger.known(vault, uuid)) {
                ledger.reserve(vault, uuid, now, duration(state));
                message(player, duration(state));
                return;
            }
            // The cooldown is booked before vanilla runs, so the same player can't get a second
            // opening while this one is still in progress.
            reservation = ledger.reserve(vault, uuid, now, duration(state));
        } catch (Exception error) {
            fail(error);
            return;
        }
        // Let vanilla treat the player as not yet rewarded; restore and roll back if nothing opened
        data.getRewardedPlayers().remove(uuid);
        try {
            vanilla.run();
            // The game adds the player to the rewarded set only when it hands out loot, so their
            // absence means nothing opened and the booking is undone.
            boolean opened = data.getRewardedPlayers().contains(uuid);
            if (!opened) {
                if (wasRewarded) {
                    data.getRewardedPlayers().add(uuid);
                }
                ledger.rollback(reservation);
            }
        } catch (RuntimeException | Error error) {
            // On an unchecked throw, only the rewarded set is restored before the error goes on
            // up.
            if (wasRewarded) {
                data.getRewardedPlayers().add(uuid);
            }
            throw error;
        } catch (IOException error) {
            // Reached when rollback fails on storage, which moves the runtime into the failed
            // state.
            fail(error);
        }
    }

    /**
     * Minutes from settings times 60,000. For example, an ominous vault at 60 minutes gives
     * 3,600,000 ms.
     */
    private long duration(BlockState state) {
        return 60_000L * (state.getValue(VaultBlock.OMINOUS)
                ? settings.ominousMinutes() : settings.normalMinutes());
    }

    /**
     * Wraps the game's vault tick so players whose cooldown has run out are not seen as already
     * rewarded during it.
     */
    public void tick(ServerLevel level, BlockPos pos, VaultServerData data, Runnable vanilla) {
        if (!enabled() || failed || ledger == null) {
            vanilla.run();
            return;
        }
        Set<UUID> mask;
        try {
            // The set returned by the ledger is used as a mask of rewarded players to hide from
            // the game.
            mask = ledger.expired(id(level, pos), data.getRewardedPlayers(), clock.millis());
        } catch (Exception error) {
            fail(error);
            vanilla.run();
            return;
        }
        // Hide players with expired cooldowns from vanilla during the tick, then put them back
        data.getRewardedPlayers().removeAll(mask);
        try {
            vanilla.run();
        } finally {
            data.getRewardedPlayers().addAll(mask);
        }
    }

    /**
     * Package-private hooks let checks swap the clock and read the live settings and ledger.
     */
    void testClock(Clock clock) { this.clock = clock; }
    Settings testSettings() { return settings; }
    VaultCooldownLedger testLedger() { return ledger; }
}
