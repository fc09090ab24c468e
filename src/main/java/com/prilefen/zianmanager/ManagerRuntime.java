/*
 * Runs the server half of an in-game admin manager. At server start it loads JSON-backed stores
 * from the world's data/zianmanager folder, then sends pages and NPC dialogues to players as JSON
 * payloads through ManagerNetwork and applies the actions that come back. Each payload is paired
 * with a one-use token kept for five minutes in sessions, and action only acts when the returned
 * token matches the stored one. The server tick drains delayed chest deliveries every tick. Once a
 * second it also advances zone encounters and charges daily dungeon time to players in the
 * configured worlds. The stores exist only after ServerStartedEvent, so tick and click do nothing
 * until then.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.prilefen.zianmanager.core.CenteredZone;
import com.prilefen.zianmanager.core.ChestDeliveryDelay;
import com.prilefen.zianmanager.core.DailyDungeonTime;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.DungeonEntrances;
import com.prilefen.zianmanager.core.EncounterLedger;
import com.prilefen.zianmanager.core.NpcSkins;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.ZonePopulation;
import com.prilefen.zianmanager.permission.ManagerPermissions;
import com.prilefen.zianmanager.reward.LootService;
import com.prilefen.zianmanager.reward.RewardClaim;
import com.prilefen.zianmanager.reward.RewardDefinition;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server side of the manager: stored definitions, admin sessions, NPC dialogues, dungeon
 * entrances, loot chests, zone encounters and the daily dungeon time.
 */
public final class ManagerRuntime {
    /**
     * Set by the constructor; get() fails with a message until one instance has been built.
     */
    private static ManagerRuntime instance;
    /**
     * The page kinds an admin may open by command. "dialogue" and "my_rewards" are not listed, so
     * request never opens a dialogue session, and it drops any other word without a reply.
     */
    private static final Set<String> ADMIN_KINDS = Set.of("zone", "entrance", "npc", "chest", "loot", "vaults", "dungeon_time");

    /** One open page per player; its token works once and for five minutes. */
    private record Session(UUID token, String kind, String id, long expires) {}

    /**
     * Keyed by player UUID with one entry each. Opening a page or a dialogue replaces the previous
     * session, so the older token stops working.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Chest claims that openChest has reserved and tick hands over once their tick is due.
     */
    private final ChestDeliveryDelay deliveries = new ChestDeliveryDelay();
    /** Per player and NPC, the epoch millisecond before which the NPC's command is refused. */
    private final Map<String, Long> npcWaits = new HashMap<>();
    /**
     * For each player counted as inside a dungeon world, the instant up to which their time has
     * been charged. Having a key here also means the player was already inside at the previous
     * second, which dungeonSecond uses to detect an entry.
     */
    private final Map<UUID, Instant> pulses = new HashMap<>();
    /**
     * Drives encounters and dungeon time, and testClock can replace it. Session expiry and NPC
     * waits read System.currentTimeMillis instead, so they do not follow this clock.
     */
    private Clock clock = Clock.systemUTC();
    /**
     * Null between ServerStoppedEvent and the next start; tick returns early while it is null.
     */
    private MinecraftServer server;
    private Definitions.Store store;
    private DungeonEntrances entrances;
    private EncounterLedger encounters;
    private LootService loot;
    private DailyDungeonTime dungeonTime;
    /**
     * The settings in use. timeAction writes the file first and only then replaces this field, so
     * a failed write leaves the old settings in place.
     */
    private DailyDungeonTime.Settings timeSettings;
    private Path timeSettingsFile;

    /**
     * Registers the listeners. Every store field stays null until started runs on
     * ServerStartedEvent.
     */
    public ManagerRuntime() {
        instance = this;
        NeoForge.EVENT_BUS.addListener(this::started);
        // Clears the state that refers to connected players when the server stops, and the null
        // server makes tick do nothing afterwards.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            sessions.clear();
            pulses.clear();
            PersonalRewards.clear();
            server = null;
        });
        NeoForge.EVENT_BUS.addListener(this::commands);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::click);
        // The staged in-game self-checks run, on a disposable world, for the first player who joins.
        if ("true".equals(System.getenv("ZIAN_MANAGER_SMOKE"))) NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Starts the checks only for the first player, and only while no check stage has run
            // and none is waiting.
            if (smokeStage == 0 && smokePlayer == null && event.getEntity() instanceof ServerPlayer player) startSmoke(player);
        });
        // Dropping the pulse means that a player who rejoins inside a dungeon world counts as
        // entering again at the next second.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            sessions.remove(event.getEntity().getUUID());
            pulses.remove(event.getEntity().getUUID());
            PersonalRewards.forget(event.getEntity().getUUID());
            if (loot != null) loot.seen(event.getEntity().getUUID());
        });
    }

    /**
     * Throws NullPointerException with the given message if no ManagerRuntime has been constructed
     * yet.
     */
    public static ManagerRuntime get() { return Objects.requireNonNull(instance, "Zian Manager no está listo"); }

    public Definitions.Store store() { return store; }
    public LootService loot() { return loot; }
    /**
     * Looks up the zone's encounter run in the ledger. Before started has run, encounters is null.
     */
    public EncounterLedger.Run encounter(String zoneId) { return encounters.get(zoneId); }

    /**
     * Loads each store in order: definitions, entrances, encounters, NPC trades, loot and dungeon
     * time, all under one folder of the world.
     */
    private void started(ServerStartedEvent event) {
        server = event.getServer();
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("data/zianmanager");
        try {
            store = new Definitions.Store(root.resolve("definitions.json"));
            entrances = new DungeonEntrances(root.resolve("entrances.json"));
            encounters = new EncounterLedger(root.resolve("encounters.json"));
            new NpcTrading(root.resolve("npc_trades.json"));
            loot = new LootService(server, root);
            dungeonTime = new DailyDungeonTime(root.resolve("dungeon-time.json"));
            timeSettingsFile = root.resolve("dungeon-time-settings.json");
            // A missing settings file reads as null, so the defaults are written back. This gives
            // admins a file that the dungeon_time page can later overwrite.
            timeSettings = AtomicJson.read(timeSettingsFile, DailyDungeonTime.Settings.class, null);
            if (timeSettings == null) {
                timeSettings = DailyDungeonTime.Settings.defaults();
                AtomicJson.write(timeSettingsFile, timeSettings);
            }
        } catch (IOException | RuntimeException failure) {
            // Fail closed: a world whose files cannot be read keeps the manager off.
            throw new IllegalStateException("Datos de Zian Manager ilegibles; archivos conservados", failure);
        }
        // Runs only after every store has loaded successfully, so crates are put back only for a
        // world whose definitions could be read.
        store.data().chests().values().forEach(this::restoreCrate);
    }

    /** Puts a chest's crate back, with its facing, where the spec names one. */
    private void restoreCrate(Definitions.ChestSpec spec) {
        ServerLevel level = level(spec.dimension());
        // chestAction stores an empty block for chests on blocks other than DungeonChest crates,
        // and those are left as they are. A chest whose dimension is not loaded is also skipped.
        if (spec.block().isEmpty() || level == null) return;
        // ResourceLocation.parse throws on a malformed id; started does not catch that, because
        // this runs after its try block.
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(spec.block())).defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.byName(spec.facing()));
        BlockPos pos = new BlockPos(spec.x(), spec.y(), spec.z());
        // The block is written only when it differs, so a crate that is already correct gets no
        // block update on each start.
        if (!level.getBlockState(pos).equals(state)) level.setBlockAndUpdate(pos, state);
    }

    private ServerLevel level(String dimension) {
        // Returns null when no level is loaded for the key; callers check for that.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }

    private static void message(ServerPlayer player, String text) {
        player.sendSystemMessage(Messages.format(Component.literal(text)));
    }

    private static boolean admin(ServerPlayer player) {
        // The permission check shared by the page requests and each page action.
        return ManagerPermissions.allows(player.createCommandSourceStack(), "admin", true);
    }

    // ---- commands

    private void commands(RegisterCommandsEvent event) {
        // Suggestions come from ADMIN_KINDS, but any single word is accepted; request then ignores
        // kinds that are not in the list.
        var kind = Commands.argument("kind", StringArgumentType.word()).suggests((c, b) -> {
            ADMIN_KINDS.forEach(b::suggest);
            return b.buildFuture();
        });
        event.getDispatcher().register(Commands.literal("zianmanager")
                .then(Commands.literal("premios").executes(c -> {
                    // Open to every player: it goes through the "my_rewards" branch of request,
                    // which does no admin check.
                    request(c.getSource().getPlayerOrException(), "my_rewards", "");
                    return 1;
                }))
                .then(Commands.literal("open").requires(s -> ManagerPermissions.allows(s, "admin", true))
                        .then(kind.executes(c -> open(c, ""))
                                .then(Commands.argument("id", StringArgumentType.string()).executes(c ->
                                        open(c, StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("applyzone").requires(s -> ManagerPermissions.allows(s, "admin", true))
                        .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            if (!store.data().zones().containsKey(id)) {
                                c.getSource().sendFailure(Component.literal("Zona inexistente: " + id));
                                return 0;
                            }
                            try {
                                // cancel removes the living mobs and writes its own run. The put
                                // below then replaces that run with readyAt 0, so the zone can
                                // start again at the next second that anyone enabled stands inside
                                // it.
                                cancel(id);
                                encounters.put(EncounterLedger.Run.idle(id, 0).withPhase(EncounterLedger.Phase.CANCELLED));
                            } catch (IOException failure) {
                                c.getSource().sendFailure(Component.literal("No se pudo aplicar la zona"));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Zona " + id + " reiniciada"), true);
                            return 1;
                        }))));
        // The "dar" branch reuses this argument builder. "quitar" builds its own argument with the
        // same name, so adjustTime reads "target" the same way for both.
        var grantTarget = Commands.argument("target", StringArgumentType.word());
        event.getDispatcher().register(Commands.literal("tiempos")
                .executes(c -> times(c.getSource().getPlayerOrException()))
                .then(Commands.literal("dar").requires(s -> ManagerPermissions.allows(s, "admin", true))
                        .then(grantTarget.then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                                .executes(c -> adjustTime(c, true)))))
                .then(Commands.literal("quitar").requires(s -> ManagerPermissions.allows(s, "admin", true))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                                        .executes(c -> adjustTime(c, false))))));
    }

    private int open(CommandContext<CommandSourceStack> c, String id) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The kind comes from the argument, and id is "" when the command gives none.
        request(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "kind"), id);
        return 1;
    }

    // ---- sessions

    public void request(ServerPlayer player, String kind, String id) {
        // Personal rewards are handled outside sessions, so this branch needs neither a token nor
        // admin rights.
        if (kind.equals("my_rewards")) { PersonalRewards.open(player); return; }
        if (!ADMIN_KINDS.contains(kind)) return;
        // The admin check comes after the kind filter, so unknown kinds get no reply even for
        // players without the permission.
        if (!admin(player)) { message(player, "Necesitas zianmanager.admin"); return; }
        try {
            // A null id becomes "", which each page reads as "new".
            show(player, kind, id == null ? "" : id, "");
        } catch (Exception failure) {
            // Exceptions from show, such as UUID.fromString on a malformed id, reach the player as
            // a chat message.
            message(player, failure.getMessage() == null ? "No se pudo abrir la página" : failure.getMessage());
        }
    }

    /**
     * Builds the fields and actions for one page kind, stores a new session and sends the payload.
     * The id is "" for a new entry, and the notice is shown at the top of the page.
     */
    private void show(ServerPlayer player, String kind, String id, String notice) {
        JsonObject payload = new JsonObject();
        JsonArray fields = new JsonArray();
        JsonArray actions = new JsonArray();
        String title;
        switch (kind) {
            case "npc" -> {
                // The id must be a UUID text or empty. A malformed id throws
                // IllegalArgumentException, which request or action catches.
                Definitions.NpcSpec npc = id.isEmpty() ? null : store.data().npcs().get(UUID.fromString(id));
                title = npc == null ? "Nuevo NPC" : "NPC · " + npc.name();
                field(fields, "id", "UUID (vacío: nuevo aquí)", npc == null ? "" : npc.id().toString());
                field(fields, "name", "Nombre", npc == null ? "" : npc.name());
                field(fields, "dialogue", "Diálogo", npc == null ? "" : npc.dialogue());
                field(fields, "skin", "Aspecto", npc == null ? "heraldo_real" : npc.skin());
                field(fields, "button", "Botón", npc == null ? "Hablar" : npc.button());
                field(fields, "command", "Comando ({player} o @entrada <id>)", npc == null ? "" : npc.command());
                field(fields, "cooldownSeconds", "Espera (s)", npc == null ? "0" : String.valueOf(npc.cooldownSeconds()));
                // Each action pair becomes a button on the page, and its id returns as
                // action.operation when pressed.
                actions(actions, "save", "Guardar", "trades", "Comercios", "remove", "Eliminar");
            }
            case "entrance" -> {
                DungeonEntrances.Dungeon dungeon = entrances.all().get(id);
                title = dungeon == null ? "Nueva entrada" : "Entrada · " + dungeon.name();
                field(fields, "id", "ID", id);
                field(fields, "name", "Nombre", dungeon == null ? "" : dungeon.name());
                field(fields, "point", "ID del punto", "");
                field(fields, "pointName", "Nombre del punto", "");
                // The points go out as a plain comma-joined list beside the fields, so the page
                // does not send them back for editing.
                payload.addProperty("points", dungeon == null ? "" : String.join(", ", dungeon.points().stream().map(DungeonEntrances.Arrival::id).toList()));
                actions(actions, "save", "Guardar", "capture", "Capturar aquí", "remove_point", "Quitar punto", "remove", "Eliminar");
            }
            case "vaults" -> {
                VaultCooldownRuntime vaults = VaultCooldownRuntime.INSTANCE;
                VaultCooldownRuntime.Settings settings = vaults.settingsSnapshot();
                title = "Bóvedas · " + vaults.statusText();
                field(fields, "enabled", "Activado", String.valueOf(settings.enabled()));
                field(fields, "normalMinutes", "Minutos normal", String.valueOf(settings.normalMinutes()));
                field(fields, "ominousMinutes", "Minutos ominosa", String.valueOf(settings.ominousMinutes()));
                // Always starts at 0, because this value is only an input for the "adjust" action
                // and is not stored.
                field(fields, "minutes", "Espera del jugador (min)", "0");
                actions(actions, "save", "Guardar", "adjust", "Ajustar bóveda mirada", "reload", "Recargar");
            }
            case "chest" -> {
                Definitions.ChestSpec chest = id.isEmpty() ? null : store.data().chests().get(UUID.fromString(id));
                title = chest == null ? "Nuevo cofre (mira el bloque)" : "Cofre · " + chest.reward();
                field(fields, "id", "UUID (vacío: bloque mirado)", chest == null ? "" : chest.id().toString());
                field(fields, "reward", "ID de botín", chest == null ? "" : chest.reward());
                // A new chest defaults to a 60-minute wait, the same fallback chestAction uses.
                field(fields, "cooldownMinutes", "Espera (min)", chest == null ? "60" : String.valueOf(chest.cooldownMinutes()));
                actions(actions, "save", "Guardar", "remove", "Eliminar");
            }
            case "loot" -> {
                RewardDefinition definition = loot.definitions().get(id);
                title = definition == null ? "Nuevo botín" : "Botín · " + id;
                field(fields, "id", "ID", id);
                field(fields, "rolls", "Tiradas", definition == null ? "1" : String.valueOf(definition.rolls()));
                field(fields, "independent", "Independiente", definition == null ? "false" : String.valueOf(definition.independent()));
                JsonArray entries = new JsonArray();
                if (definition != null) for (RewardDefinition.Entry entry : definition.entries()) {
                    JsonObject row = AtomicJson.GSON.toJsonTree(entry).getAsJsonObject();
                    String label;
                    // Table entries are labelled from their data. Item entries are resolved to
                    // their hover name for this player, and an entry that cannot be read gets a
                    // fixed label instead of failing the whole page.
                    try { label = entry.kind().equals("table") ? "Tabla " + entry.data() : LootService.item(player, entry.data()).getHoverName().getString(); }
                    catch (IllegalArgumentException unreadable) { label = "Objeto inválido"; }
                    row.addProperty("label", label);
                    entries.add(row);
                }
                payload.add("entries", entries);
                JsonArray review = new JsonArray();
                // Each pending review claim is listed as one line of text: id, player and trainer.
                for (RewardClaim claim : loot.reviews()) review.add(claim.id() + " · " + claim.player() + " · " + claim.trainer());
                payload.add("review", review);
                actions(actions, "save", "Guardar", "add_hand", "Añadir objeto en mano", "add_table", "Añadir tabla",
                        "entry", "Cambiar entrada", "remove_entry", "Quitar entrada", "resolve", "Resolver revisión", "remove", "Eliminar");
            }
            case "zone" -> {
                Definitions.ZoneSpec zone = store.data().zones().get(id);
                title = zone == null ? "Nueva zona" : "Zona · " + zone.name();
                field(fields, "id", "ID", id);
                field(fields, "name", "Nombre", zone == null ? "" : zone.name());
                field(fields, "team", "Equipo (ids separados por comas)", zone == null ? "" : String.join(",", zone.team()));
                field(fields, "waves", "Oleadas", zone == null ? "1" : String.valueOf(zone.waves()));
                field(fields, "pauseSeconds", "Pausa entre oleadas (s)", zone == null ? "10" : String.valueOf(zone.pauseSeconds()));
                field(fields, "respawnSeconds", "Reaparición (s)", zone == null ? "300" : String.valueOf(zone.respawnSeconds()));
                field(fields, "enabled", "Activada", zone == null ? "false" : String.valueOf(zone.enabled()));
                field(fields, "completionLoot", "Botín final", zone == null ? "" : zone.completionLoot());
                // The cast binds before the division. For example, first x 92 and second x 108
                // give (int) 16.0 / 2 = 8, so the page shows the half-width of the stored box.
                int radiusX = zone == null ? 8 : (int) (zone.second().x() - zone.first().x()) / 2;
                int radiusZ = zone == null ? 8 : (int) (zone.second().z() - zone.first().z()) / 2;
                // Example: center y 64, first y 64 and second y 71 give below 0 and above 71 - 64
                // + 1 = 8, matching the defaults shown for a new zone.
                int below = zone == null ? 0 : (int) (zone.center().y() - zone.first().y());
                int above = zone == null ? 8 : (int) (zone.second().y() - zone.center().y()) + 1;
                field(fields, "radiusX", "Radio X", String.valueOf(radiusX));
                field(fields, "radiusZ", "Radio Z", String.valueOf(radiusZ));
                field(fields, "above", "Altura", String.valueOf(above));
                field(fields, "below", "Profundidad", String.valueOf(below));
                if (zone != null) {
                    JsonObject bounds = new JsonObject();
                    bounds.addProperty("dimension", zone.dimension());
                    bounds.add("first", AtomicJson.GSON.toJsonTree(zone.first()));
                    bounds.add("second", AtomicJson.GSON.toJsonTree(zone.second()));
                    payload.add("zone", bounds);
                }
                actions(actions, "center", "Centrar aquí", "resize", "Redimensionar", "save", "Guardar", "cancel", "Cancelar encuentro", "remove", "Eliminar");
            }
            case "dungeon_time" -> {
                title = "Tiempo de dungeons";
                // The settings are turned into a Gson tree, and each of the sixteen scalar keys is
                // sent as a string. timeAction parses them back with number and flag.
                JsonObject current = AtomicJson.GSON.toJsonTree(timeSettings).getAsJsonObject();
                for (String key : List.of("enabled", "timezone", "defaultWeekday", "defaultWeekend", "vipWeekday", "vipWeekend",
                        "vipPermission", "bypassPermission", "exitCommand", "resetMessage", "exhaustedMessage", "warningMessage",
                        "hudX", "hudY", "hudEnabled", "hudTitle")) field(fields, key, key, current.get(key).getAsString());
                field(fields, "worlds", "worlds", String.join(",", timeSettings.worlds()));
                // Tiers and world titles travel as JSON text in one field each, and timeAction
                // parses them back with Gson.
                field(fields, "tiers", "tiers", AtomicJson.GSON.toJson(timeSettings.tiers()));
                field(fields, "worldTitles", "worldTitles", AtomicJson.GSON.toJson(timeSettings.worldTitles()));
                actions(actions, "save", "Guardar");
            }
            default -> throw new IllegalArgumentException("Página desconocida");
        }
        // A fresh token for every page. It is stored before the payload is sent, so the first
        // action from this page can be matched.
        UUID token = UUID.randomUUID();
        sessions.put(player.getUUID(), new Session(token, kind, id, System.currentTimeMillis() + 300_000L));
        payload.addProperty("type", kind);
        payload.addProperty("token", token.toString());
        payload.addProperty("title", title);
        payload.addProperty("notice", notice);
        payload.add("fields", fields);
        payload.add("actions", actions);
        ManagerNetwork.send(player, payload.toString());
    }

    private static void field(JsonArray fields, String id, String label, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("id", id);
        field.addProperty("label", label);
        field.addProperty("value", value);
        fields.add(field);
    }

    /**
     * The arguments alternate id and label. An odd count would read past the end of the array on
     * the last pair.
     */
    private static void actions(JsonArray actions, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            JsonObject action = new JsonObject();
            action.addProperty("id", pairs[i]);
            action.addProperty("label", pairs[i + 1]);
            actions.add(action);
        }
    }

    /**
     * Applies one page action: it checks the token, runs the handler for the session's kind, then
     * sends the page again with a notice, or closes it when the handler returns null.
     */
    public void action(ServerPlayer player, ManagerNetwork.Action action) {
        // The session is consumed first, so a token acts once; a wrong or late token is ignored.
        Session session = sessions.remove(player.getUUID());
        // The session is removed before the token is compared, so a mismatched or expired action
        // also drops the player's current session.
        if (session == null || !session.token().equals(action.token()) || session.expires() < System.currentTimeMillis()) return;
        // Dialogue sessions need no admin rights and accept only the npc_command operation. Any
        // other operation just uses up the token.
        if (session.kind().equals("dialogue")) {
            if (action.operation().equals("npc_command")) dialogueCommand(player, UUID.fromString(session.id()), action.json());
            return;
        }
        String id = session.id();
        String notice;
        try {
            // Rights are checked again here, because the page may have been opened before the
            // player lost the permission.
            if (!admin(player)) throw new IllegalArgumentException("Necesitas zianmanager.admin");
            JsonObject fields = JsonParser.parseString(action.json()).getAsJsonObject();
            // Each handler returns the id that the page shows next: "" after a removal shows an
            // empty page, and null means the page has closed.
            id = switch (session.kind()) {
                case "npc" -> npcAction(player, action.operation(), fields);
                case "entrance" -> entranceAction(player, action.operation(), fields);
                case "vaults" -> vaultAction(player, action.operation(), fields);
                case "chest" -> chestAction(player, action.operation(), fields);
                case "loot" -> loot.edit(player, action.operation(), fields);
                case "zone" -> zoneAction(player, action.operation(), fields);
                case "dungeon_time" -> timeAction(fields);
                default -> throw new IllegalArgumentException("Página desconocida");
            };
            if (id == null) return;
            notice = "Guardado";
        } catch (Exception failure) {
            notice = failure.getMessage() == null ? "No se pudo guardar" : failure.getMessage();
            message(player, notice);
            // A non-admin gets only the chat message. An admin sees the page again, with the error
            // as its notice.
            if (!admin(player)) return;
        }
        // The page is shown again with a new token; if rebuilding it fails, the player is left
        // without a page.
        try { show(player, session.kind(), id, notice); } catch (Exception ignored) { }
    }

    private static String text(JsonObject fields, String key, String fallback) {
        JsonElement value = fields.get(key);
        // A missing key or JSON null gives the fallback as it is; any other value is trimmed.
        return value == null || value.isJsonNull() ? fallback : value.getAsString().trim();
    }

    private static int number(JsonObject fields, String key, int fallback) {
        // A missing field falls back to the default, but an empty or non-numeric value such as ""
        // or "5m" is rejected with the field's name.
        String value = text(fields, key, String.valueOf(fallback));
        try { return Integer.parseInt(value); }
        catch (NumberFormatException invalid) { throw new IllegalArgumentException("Número inválido en " + key); }
    }

    private static boolean flag(JsonObject fields, String key, boolean fallback) {
        String value = text(fields, key, String.valueOf(fallback));
        // Only the exact lowercase words are accepted, so "True" or "1" is rejected instead of
        // being read as false.
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Usa true o false en " + key);
        return Boolean.parseBoolean(value);
    }

    private static Definitions.Point point(ServerPlayer player) {
        // The yaw is kept so that NPCs and arrival points face the way the admin was looking.
        return new Definitions.Point(player.getX(), player.getY(), player.getZ(), player.getYRot());
    }

    private static String dimension(Level level) { return level.dimension().location().toString(); }

    /** Returns the id the page shows next, or null when it closes. */
    private String npcAction(ServerPlayer player, String operation, JsonObject fields) throws IOException {
        String raw = text(fields, "id", "");
        // An empty id field creates a new NPC with a random UUID, which also becomes the entity's
        // UUID below.
        UUID id = raw.isEmpty() ? UUID.randomUUID() : UUID.fromString(raw);
        Definitions.NpcSpec old = store.data().npcs().get(id);
        // The entity is looked up in the NPC's stored dimension, or in the admin's level when that
        // dimension is not loaded. It is null if the entity is not loaded.
        Entity entity = old == null ? null : Objects.requireNonNullElse(level(old.dimension()), player.serverLevel()).getEntity(id);
        switch (operation) {
            case "trades" -> {
                if (old == null) throw new IllegalArgumentException("Guarda el NPC primero");
                NpcTrading.get().edit(player, id);
                // Returning null closes this page, because NpcTrading.edit takes over the player's
                // screen.
                return null;
            }
            case "remove" -> {
                if (entity != null) entity.discard();
                // The stored definition is removed even when its entity could not be found to
                // discard.
                store.remove("npc", id.toString());
                return "";
            }
            case "save" -> {
                // An existing NPC keeps its dimension, position and extra buttons, while a new one
                // takes the admin's current place. The skin text is resolved through NpcSkins, and
                // the resolved id is what gets stored.
                Definitions.NpcSpec next = new Definitions.NpcSpec(id,
                        old == null ? dimension(player.level()) : old.dimension(), old == null ? point(player) : old.position(),
                        text(fields, "name", ""), text(fields, "dialogue", ""), NpcSkins.get(text(fields, "skin", "heraldo_real")).id(),
                        text(fields, "button", "Hablar"), text(fields, "command", ""), number(fields, "cooldownSeconds", 0),
                        old == null ? List.of() : old.buttons());
                // The command is passed through DungeonEntrances.target before anything is stored,
                // so if that throws, the save is abandoned.
                if (!next.command().isEmpty()) DungeonEntrances.target(next.command());
                store.put(next);
                // A loaded entity is refreshed in place. If a stored NPC's entity is not loaded,
                // only the definition changes.
                if (entity instanceof ManagerNpcs.DialogueNpc npc) npc.refresh(next);
                else if (old == null) {
                    // Only a brand-new NPC gets an entity, spawned at the admin with the pitch set
                    // to 0.
                    ManagerNpcs.DialogueNpc npc = ManagerNpcs.NPC.get().create(player.serverLevel());
                    npc.setUUID(id);
                    npc.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
                    npc.refresh(next);
                    player.serverLevel().addFreshEntity(npc);
                }
                return id.toString();
            }
            default -> throw new IllegalArgumentException("Acción inválida");
        }
    }

    private String entranceAction(ServerPlayer player, String operation, JsonObject fields) throws IOException {
        String id = Definitions.id(text(fields, "id", ""));
        switch (operation) {
            case "save" -> entrances.save(id, text(fields, "name", ""));
            // Capturing keeps the entrance's current name and records the admin's dimension and
            // position as the arrival point.
            case "capture" -> entrances.capture(id, entrances.get(id).name(), new DungeonEntrances.Arrival(text(fields, "point", ""),
                    text(fields, "pointName", ""), dimension(player.level()), point(player)), false);
            case "remove_point" -> entrances.removePoint(id, text(fields, "point", ""));
            case "remove" -> { entrances.remove(id); return ""; }
            default -> throw new IllegalArgumentException("Acción inválida");
        }
        return id;
    }

    private String vaultAction(ServerPlayer player, String operation, JsonObject fields) throws Exception {
        VaultCooldownRuntime vaults = VaultCooldownRuntime.INSTANCE;
        switch (operation) {
            case "save" -> vaults.saveFromUi(player, new VaultCooldownRuntime.Settings(flag(fields, "enabled", true),
                    number(fields, "normalMinutes", 30), number(fields, "ominousMinutes", 60)));
            case "adjust" -> vaults.adjustFromUi(player, number(fields, "minutes", 0));
            case "reload" -> vaults.reloadFromUi();
            default -> throw new IllegalArgumentException("Acción inválida");
        }
        // Vault pages have no id, so after every action the page is shown again with an empty id.
        return "";
    }

    private String chestAction(ServerPlayer player, String operation, JsonObject fields) throws IOException {
        String raw = text(fields, "id", "");
        // Removal uses the raw text of the id field, so it needs no looked-at block.
        if (operation.equals("remove")) { store.remove("chest", raw); return ""; }
        if (!operation.equals("save")) throw new IllegalArgumentException("Acción inválida");
        Definitions.ChestSpec old = raw.isEmpty() ? null : store.data().chests().get(UUID.fromString(raw));
        // Saving an existing chest changes only its reward and wait; its position, block and
        // facing stay as stored.
        if (old != null) {
            store.put(new Definitions.ChestSpec(old.id(), old.dimension(), old.x(), old.y(), old.z(), text(fields, "reward", ""),
                    number(fields, "cooldownMinutes", 60), old.block(), old.facing()));
            return old.id().toString();
        }
        // The ray reaches 6 blocks and ignores fluids, so the player must look at a block within
        // that range.
        HitResult hit = player.pick(6.0D, 0.0F, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK)
            throw new IllegalArgumentException("Mira un cofre a un máximo de 6 bloques");
        BlockPos pos = block.getBlockPos();
        BlockState state = player.serverLevel().getBlockState(pos);
        // Only DungeonChest crates record their block and facing, which restoreCrate needs to put
        // them back after a restart.
        boolean crate = state.getBlock() instanceof ManagerBlocks.DungeonChest;
        // A block holds one chest: saving again on it edits that chest.
        Definitions.ChestSpec existing = chestAt(player, pos);
        UUID id = existing == null ? UUID.randomUUID() : existing.id();
        store.put(new Definitions.ChestSpec(id, dimension(player.level()), pos.getX(), pos.getY(), pos.getZ(),
                text(fields, "reward", ""), number(fields, "cooldownMinutes", 60),
                crate ? BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString() : "",
                crate ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getName() : "north"));
        return id.toString();
    }

    // ---- NPC dialogues and dungeon entrances

    public void openDialogue(ServerPlayer player, ManagerNpcs.DialogueNpc npc) {
        // Before the store is loaded, or for an NPC entity with no definition, nothing opens.
        Definitions.NpcSpec spec = store == null ? null : store.data().npcs().get(npc.getUUID());
        if (spec == null) return;
        JsonArray buttons = new JsonArray();
        // The main button always comes first, then the extra buttons in stored order, then trading
        // when it applies.
        actions(buttons, "main", spec.button());
        for (Definitions.Button button : spec.buttons()) actions(buttons, button.id(), button.label());
        // Trading is offered only when the NPC has trades and the player is allowed to trade.
        if (NpcTrading.get().has(spec.id()) && NpcTrading.allowed(player)) actions(buttons, "trade", "Comerciar");
        UUID token = UUID.randomUUID();
        // The session stores the NPC's id, so the button press can only act on this NPC.
        sessions.put(player.getUUID(), new Session(token, "dialogue", spec.id().toString(), System.currentTimeMillis() + 300_000L));
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "dialogue");
        payload.addProperty("token", token.toString());
        payload.addProperty("title", spec.name());
        payload.addProperty("text", spec.dialogue());
        payload.addProperty("skin", spec.skin());
        payload.add("buttons", buttons);
        ManagerNetwork.send(player, payload.toString());
    }

    private void dialogueCommand(ServerPlayer player, UUID npcId, String json) {
        try {
            Definitions.NpcSpec spec = store.data().npcs().get(npcId);
            Entity npc = player.serverLevel().getEntity(npcId);
            // 36 is 6 squared, so the player must be within 6 blocks of a living NPC in their own
            // level.
            if (spec == null || npc == null || !npc.isAlive() || npc.distanceToSqr(player) > 36.0D)
                throw new IllegalArgumentException("Acércate al NPC");
            String button = JsonParser.parseString(json).getAsJsonObject().get("button").getAsString();
            // Trading returns before the cooldown check, so it neither waits for nor starts the
            // NPC's wait.
            if (button.equals("trade")) { NpcTrading.get().open(player, npcId); return; }
            String command = button.equals("main") ? spec.command() : spec.buttons().stream().filter(b -> b.id().equals(button))
                    .map(Definitions.Button::command).findFirst().orElseThrow(() -> new IllegalArgumentException("Botón inválido"));
            // One wait per player and NPC, shared by every button of that NPC.
            String key = player.getUUID() + ":" + npcId;
            long now = System.currentTimeMillis();
            // The remaining time rounds up to whole seconds: 1,500 ms left gives (1500 + 999) /
            // 1000 = 2 s.
            if (now < npcWaits.getOrDefault(key, 0L))
                throw new IllegalArgumentException("Espera " + ((npcWaits.get(key) - now + 999) / 1000) + " s");
            // The wait starts before the command runs, so a command that then fails still costs
            // the wait.
            if (spec.cooldownSeconds() > 0) npcWaits.put(key, now + spec.cooldownSeconds() * 1000L);
            // Commands with the entrance prefix teleport the player. Other commands run from the
            // server's command source with {player} replaced by the player's name, and a blank
            // command does nothing.
            if (command.startsWith(DungeonEntrances.PREFIX)) enter(player, DungeonEntrances.target(command));
            else if (!command.isBlank())
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                        command.replace("{player}", player.getGameProfile().getName()));
        } catch (Exception failure) {
            message(player, failure.getMessage() == null ? "No se pudo completar" : failure.getMessage());
        }
    }

    /** Sends the player to a random safe arrival of the dungeon. */
    private void enter(ServerPlayer player, String dungeonId) {
        // Arrival points are checked at the moment of use, so a point that has become blocked
        // drops out until it is clear again.
        List<DungeonEntrances.Arrival> safe = entrances.get(dungeonId).points().stream()
                .filter(arrival -> safeArrival(player, arrival)).toList();
        if (safe.isEmpty()) throw new IllegalArgumentException("La entrada no tiene puntos seguros ahora");
        // Picks one arrival at random among the points that pass the check.
        DungeonEntrances.Arrival arrival = safe.get(player.getRandom().nextInt(safe.size()));
        Definitions.Point at = arrival.position();
        // The yaw comes from the arrival, while the player's current pitch is kept.
        player.teleportTo(level(arrival.dimension()), at.x(), at.y(), at.z(), at.yaw(), player.getXRot());
    }

    /** The world is loaded, feet and head are free, and the floor is solid and harmless. */
    private boolean safeArrival(ServerPlayer player, DungeonEntrances.Arrival arrival) {
        ServerLevel level = level(arrival.dimension());
        if (level == null) return false;
        Definitions.Point at = arrival.position();
        BlockPos feet = BlockPos.containing(at.x(), at.y(), at.z());
        if (!level.isInWorldBounds(feet)) return false;
        // Loading the chunk first makes the state checks below read the real blocks.
        level.getChunkAt(feet);
        BlockState floor = level.getBlockState(feet.below());
        // Both the feet and head blocks must be free, and the floor must have a sturdy top face
        // that is not one of the listed damaging blocks.
        return free(level.getBlockState(feet)) && free(level.getBlockState(feet.above()))
                && floor.isFaceSturdy(level, feet.below(), Direction.UP)
                && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CAMPFIRE) && !floor.is(Blocks.SOUL_CAMPFIRE) && !floor.is(Blocks.CACTUS);
    }

    private static boolean free(BlockState state) {
        // Passable means no collision and no fluid, and not one of the listed blocks that burn,
        // slow or trap the player.
        return !state.blocksMotion() && state.getFluidState().isEmpty() && !state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)
                && !state.is(Blocks.POWDER_SNOW) && !state.is(Blocks.SWEET_BERRY_BUSH) && !state.is(Blocks.COBWEB);
    }

    // ---- loot chests

    private Definitions.ChestSpec chestAt(ServerPlayer player, BlockPos pos) {
        String world = dimension(player.level());
        // Matches on dimension and exact block coordinates and returns the first match.
        // chestAction reuses this match, so there is normally at most one chest per block.
        return store.data().chests().values().stream().filter(chest -> chest.dimension().equals(world)
                && chest.x() == pos.getX() && chest.y() == pos.getY() && chest.z() == pos.getZ()).findFirst().orElse(null);
    }

    private void click(PlayerInteractEvent.RightClickBlock event) {
        // Handles only the main hand, so the per-hand firing of RightClickBlock reserves once.
        // DungeonChest blocks and blocks without a chest are left to their normal handling.
        if (store == null || !(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || player.serverLevel().getBlockState(event.getPos()).getBlock() instanceof ManagerBlocks.DungeonChest
                || chestAt(player, event.getPos()) == null) return;
        // Cancelling stops the normal use of the block, so a container block does not also open
        // its own inventory.
        event.setCanceled(true);
        openChest(player, event.getPos());
    }

    public void openChest(ServerPlayer player, BlockPos pos) {
        Definitions.ChestSpec spec = chestAt(player, pos);
        if (spec == null) return;
        try {
            // The claim is keyed "chest." plus the chest id, and reserve applies the cooldown. A
            // refusal is thrown and shown as a chat message.
            RewardClaim claim = loot.reserve(player, "chest." + spec.id(), spec.reward(), spec.cooldownMinutes(), pos);
            // Repeated clicks while the chest opens keep the first due tick.
            deliveries.schedule(player.getUUID(), claim.id(), server.getTickCount());
            // Sends block event 1 with value 1, which chest-like blocks use to show their lid
            // opening while the delivery waits.
            player.serverLevel().blockEvent(pos, player.serverLevel().getBlockState(pos).getBlock(), 1, 1);
        } catch (Exception failure) {
            message(player, failure.getMessage() == null ? "No se pudo abrir el cofre" : failure.getMessage());
        }
    }

    // ---- zones and encounters

    private String zoneAction(ServerPlayer player, String operation, JsonObject fields) throws IOException {
        String id = Definitions.id(text(fields, "id", ""));
        Definitions.ZoneSpec old = store.data().zones().get(id);
        switch (operation) {
            case "center", "resize" -> {
                // Resize needs an existing zone, while center can create one.
                if (operation.equals("resize") && old == null) throw new IllegalArgumentException("Centra la zona primero");
                // A zone keeps the center it has; only a new zone takes the block under the admin.
                Definitions.Point center = old != null ? old.center() : floor(player);
                // The radii come from the page, with 8, 8, 8 and 0 as fallbacks when a field is
                // missing.
                CenteredZone.Bounds bounds = CenteredZone.bounds(center, number(fields, "radiusX", 8), number(fields, "radiusZ", 8),
                        number(fields, "above", 8), number(fields, "below", 0));
                // An existing zone keeps every setting except its bounds. A new one reads its
                // settings from the page through zone() with no old spec.
                store.put(old != null
                        ? new Definitions.ZoneSpec(id, old.name(), old.dimension(), center, bounds.first(), bounds.second(), old.team(),
                        old.waves(), old.pauseSeconds(), old.respawnSeconds(), old.enabled(), old.completionLoot())
                        : zone(fields, id, dimension(player.level()), center, bounds, null));
            }
            case "save" -> {
                if (old == null) throw new IllegalArgumentException("Centra la zona primero");
                // Saving keeps the stored dimension, center and bounds, so only center and resize
                // change where the zone is.
                Definitions.ZoneSpec next = zone(fields, id, old.dimension(), old.center(), new CenteredZone.Bounds(old.first(), old.second()), old);
                store.put(next);
                // A wait under way moves by the change of the respawn time.
                EncounterLedger.Run run = encounters.get(id);
                // Example: respawn changed from 300 s to 120 s gives a shift of -180,000 ms. A
                // wait that would end in 200 s then ends in 20 s, and the result never goes below
                // 0.
                long shift = (next.respawnSeconds() - old.respawnSeconds()) * 1000L;
                if (shift != 0 && run.phase() != EncounterLedger.Phase.WAVE && run.phase() != EncounterLedger.Phase.PAUSE
                        && run.readyAt() > clock.millis())
                    encounters.put(run.withReadyAt(Math.max(0, run.readyAt() + shift)));
            }
            case "cancel" -> cancel(id);
            // The run is cancelled before the zone is removed, because cancel needs the zone's
            // dimension to find and discard its mobs.
            case "remove" -> { cancel(id); store.remove("zone", id); return ""; }
            default -> throw new IllegalArgumentException("Acción inválida");
        }
        return id;
    }

    private static Definitions.Point floor(ServerPlayer player) {
        // The center is the block under the player, with its yaw set to 0.
        BlockPos below = player.blockPosition().below();
        return new Definitions.Point(below.getX(), below.getY(), below.getZ(), 0);
    }

    private static Definitions.ZoneSpec zone(JsonObject fields, String id, String dimension, Definitions.Point center,
                                             CenteredZone.Bounds bounds, Definitions.ZoneSpec old) {
        // The team is a comma list; each id is trimmed, and an empty text gives an empty team.
        String team = text(fields, "team", old == null ? "" : String.join(",", old.team()));
        String name = text(fields, "name", "");
        // An empty name falls back to the old name, or to the id for a new zone. Missing numbers
        // and flags fall back to the old values, or to 1 wave, 10 s pause, 300 s respawn and
        // disabled.
        return new Definitions.ZoneSpec(id, !name.isEmpty() ? name : old == null ? id : old.name(), dimension, center,
                bounds.first(), bounds.second(), team.isEmpty() ? List.of() : Arrays.stream(team.split(",")).map(String::trim).toList(),
                number(fields, "waves", old == null ? 1 : old.waves()), number(fields, "pauseSeconds", old == null ? 10 : old.pauseSeconds()),
                number(fields, "respawnSeconds", old == null ? 300 : old.respawnSeconds()),
                flag(fields, "enabled", old != null && old.enabled()), text(fields, "completionLoot", old == null ? "" : old.completionLoot()));
    }

    /** Ends the zone's run and removes its living mobs; the zone and its wait stay. */
    public void cancel(String zoneId) throws IOException {
        EncounterLedger.Run run = encounters.get(zoneId);
        Definitions.ZoneSpec zone = store.data().zones().get(zoneId);
        ServerLevel level = zone == null ? null : level(zone.dimension());
        // Mobs are discarded only when the zone and its level are both present. Ids whose entity
        // is not loaded are skipped.
        if (level != null) for (UUID mob : run.mobs()) {
            Entity entity = level.getEntity(mob);
            if (entity != null) entity.discard();
        }
        // A run under way waits its respawn time again, so players inside don't restart it at once.
        boolean running = run.phase() == EncounterLedger.Phase.WAVE || run.phase() == EncounterLedger.Phase.PAUSE;
        // Example: cancelling mid-wave with a 300 s respawn sets readyAt to now + 300,000 ms. A
        // zone that was already idle keeps its current readyAt.
        long readyAt = running && zone != null ? clock.millis() + zone.respawnSeconds() * 1000L : run.readyAt();
        encounters.put(EncounterLedger.Run.idle(zoneId, readyAt).withPhase(EncounterLedger.Phase.CANCELLED));
    }

    private void encounters(long now) {
        // Each zone runs in its own try, so one failing zone does not stop the others.
        for (Definitions.ZoneSpec zone : store.data().zones().values()) {
            try { encounter(zone, now); }
            catch (IOException | RuntimeException failure) { ZianManager.LOGGER.error("Zone {} failed; its run is kept as last written", zone.id(), failure); }
        }
    }

    private void encounter(Definitions.ZoneSpec zone, long now) throws IOException {
        ServerLevel level = level(zone.dimension());
        // Mobs of an unloaded zone are not dead, only out of reach.
        if (level == null || !level.isLoaded(BlockPos.containing(zone.center().x(), zone.center().y(), zone.center().z()))) return;
        EncounterLedger.Run run = encounters.get(zone.id());
        // Only living players who are not spectators, and who are inside the box in the zone's
        // dimension, count as inside.
        List<ServerPlayer> inside = level.players().stream().filter(p -> !p.isSpectator() && p.isAlive()
                && zone.contains(zone.dimension(), p.getX(), p.getY(), p.getZ())).toList();
        // Participants keep everyone from earlier seconds of the run in first-seen order, so a
        // player who steps out still receives the completion loot.
        LinkedHashSet<UUID> participants = new LinkedHashSet<>(run.participants());
        inside.forEach(p -> participants.add(p.getUUID()));
        switch (run.phase()) {
            case IDLE, CANCELLED -> {
                // A run starts when the zone is enabled, someone is inside and readyAt has passed.
                // It gets a new battle UUID, and spawnWave raises the wave from 0 to 1.
                if (zone.enabled() && !inside.isEmpty() && now >= run.readyAt())
                    spawnWave(level, zone, new EncounterLedger.Run(zone.id(), EncounterLedger.Phase.WAVE, 0, 0, UUID.randomUUID(),
                            List.copyOf(participants), List.of()), inside.size());
            }
            case WAVE -> {
                // A mob counts as living only while its entity is loaded and alive.
                List<UUID> living = run.mobs().stream().filter(id -> level.getEntity(id) instanceof Entity e && e.isAlive()).toList();
                if (!living.isEmpty()) {
                    // The run is written only when the living list or the participants changed, so
                    // a steady wave does not rewrite the ledger every second.
                    if (!living.equals(run.mobs()) || !participants.equals(new LinkedHashSet<>(run.participants())))
                        encounters.put(new EncounterLedger.Run(zone.id(), run.phase(), run.wave(), run.readyAt(), run.battle(),
                                List.copyOf(participants), living));
                } else if (run.wave() >= zone.waves()) complete(zone, run, participants, now);
                else encounters.put(new EncounterLedger.Run(zone.id(), EncounterLedger.Phase.PAUSE, run.wave(),
                            now + zone.pauseSeconds() * 1000L, run.battle(), List.copyOf(participants), List.of()));
            }
            case PAUSE -> {
                // A zone that was disabled or lost its team during a pause goes idle and keeps
                // readyAt. Otherwise the next wave waits until the pause is over and someone is
                // inside, so a pause with nobody inside holds indefinitely.
                if (!zone.enabled() || zone.team().isEmpty()) encounters.put(EncounterLedger.Run.idle(zone.id(), run.readyAt()));
                else if (now >= run.readyAt() && !inside.isEmpty())
                    spawnWave(level, zone, new EncounterLedger.Run(zone.id(), run.phase(), run.wave(), run.readyAt(), run.battle(),
                            List.copyOf(participants), List.of()), inside.size());
            }
        }
    }

    /** Spawns the zone's team, repeated up to the population for the players inside. */
    private void spawnWave(ServerLevel level, Definitions.ZoneSpec zone, EncounterLedger.Run run, int players) throws IOException {
        // ZonePopulation sets the mob count from the team size and the number of players inside.
        int count = ZonePopulation.target(zone.team().size(), players);
        ArrayList<UUID> mobs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The team is used in turn by index modulo its size: team [a, b] with count 5 spawns
            // a, b, a, b, a. Unknown entity ids are skipped.
            Entity mob = EntityType.byString(zone.team().get(i % zone.team().size())).map(type -> type.create(level)).orElse(null);
            if (mob == null) continue;
            Definitions.Point center = zone.center();
            // Spawns are spread over the smaller half-extent minus one block. Example: center x
            // 100 and second x 108 give spread 7, so x falls between 93.5 and 107.5.
            double spread = Math.max(0, Math.min(zone.second().x() - center.x(), zone.second().z() - center.z()) - 1);
            mob.moveTo(center.x() + 0.5 + (level.random.nextDouble() * 2 - 1) * spread, center.y() + 1,
                    center.z() + 0.5 + (level.random.nextDouble() * 2 - 1) * spread, level.random.nextFloat() * 360f, 0f);
            // Persistence keeps the wave's mobs from despawning while the run still tracks them.
            if (mob instanceof net.minecraft.world.entity.Mob kept) kept.setPersistenceRequired();
            // Only mobs the level accepted are tracked, so a wave whose spawns were all refused
            // ends at the next second.
            if (level.addFreshEntity(mob)) mobs.add(mob.getUUID());
        }
        // The run's phase is set to WAVE, which also moves a paused run back into a wave.
        encounters.put(new EncounterLedger.Run(zone.id(), EncounterLedger.Phase.WAVE, run.wave() + 1, run.readyAt(), run.battle(),
                run.participants(), mobs));
    }

    /** The completion loot becomes a pending claim of each participant. */
    private void complete(Definitions.ZoneSpec zone, EncounterLedger.Run run, Set<UUID> participants, long now) throws IOException {
        // One claim per participant under the "zone." key, tied to this run's battle id. A
        // participant whose claim fails is logged, and the others still get theirs.
        if (!zone.completionLoot().isEmpty()) for (UUID player : participants) {
            try { loot.reserveFor(player, "zone." + zone.id(), zone.completionLoot(), now, run.battle()); }
            catch (IllegalArgumentException missing) { ZianManager.LOGGER.error("Zone {} completion loot not given", zone.id(), missing); }
        }
        // After completion the zone waits its respawn time before it can start again.
        encounters.put(EncounterLedger.Run.idle(zone.id(), now + zone.respawnSeconds() * 1000L));
    }

    // ---- daily dungeon time

    private String timeAction(JsonObject fields) throws IOException {
        DailyDungeonTime.Settings current = timeSettings;
        // Worlds are a comma list, each name trimmed. An empty text clears the list.
        String worlds = text(fields, "worlds", String.join(",", current.worlds()));
        // Scalar fields fall back to the current settings, while missing tiers or worldTitles
        // fields fall back to an empty list or map.
        DailyDungeonTime.Settings next = new DailyDungeonTime.Settings(flag(fields, "enabled", current.enabled()),
                worlds.isEmpty() ? List.of() : Arrays.stream(worlds.split(",")).map(String::trim).toList(),
                text(fields, "timezone", current.timezone()),
                number(fields, "defaultWeekday", current.defaultWeekday()), number(fields, "defaultWeekend", current.defaultWeekend()),
                number(fields, "vipWeekday", current.vipWeekday()), number(fields, "vipWeekend", current.vipWeekend()),
                text(fields, "vipPermission", current.vipPermission()), text(fields, "bypassPermission", current.bypassPermission()),
                text(fields, "exitCommand", current.exitCommand()),
                List.of(AtomicJson.GSON.fromJson(text(fields, "tiers", "[]"), DailyDungeonTime.Tier[].class)),
                text(fields, "resetMessage", current.resetMessage()), text(fields, "exhaustedMessage", current.exhaustedMessage()),
                number(fields, "hudX", current.hudX()), number(fields, "hudY", current.hudY()), flag(fields, "hudEnabled", current.hudEnabled()),
                text(fields, "warningMessage", current.warningMessage()), text(fields, "hudTitle", current.hudTitle()),
                timeTitles(text(fields, "worldTitles", "{}")));
        // The file is written before the field is swapped, so an IOException keeps both the file
        // and the settings in use unchanged.
        AtomicJson.write(timeSettingsFile, next);
        timeSettings = next;
        return "";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> timeTitles(String json) {
        // Gson builds a raw Map from the JSON object text, and the cast to String values is not
        // checked.
        return AtomicJson.GSON.fromJson(json, Map.class);
    }

    /** A permission of the settings: the hybrid server's Bukkit permission, or operator rights without Bukkit. */
    private static boolean holds(ServerPlayer player, String permission) {
        try {
            // On a hybrid server the Bukkit player is looked up by reflection and asked for the
            // permission.
            Object bukkit = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class).invoke(null, player.getUUID());
            if (bukkit != null) return (Boolean) bukkit.getClass().getMethod("hasPermission", String.class).invoke(bukkit, permission);
        } catch (ClassNotFoundException plainNeoForge) {
            // Without the Bukkit class, every permission in the settings comes down to the admin
            // command level.
            return player.createCommandSourceStack().hasPermission(ManagerPermissions.ADMIN_LEVEL);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            ZianManager.LOGGER.warn("Permission {} unreadable; treated as not held", permission, failure);
        }
        // Reached when Bukkit is present but knows no such player, or after a failure has been
        // logged.
        return false;
    }

    /** Today's limit in seconds: vip, else the first tier the player holds, else the default. */
    private long limit(ServerPlayer player, Instant now) {
        // The first match wins: vip, then tiers in list order, then the default for the day.
        if (holds(player, timeSettings.vipPermission())) return timeSettings.limit(now, true);
        for (DailyDungeonTime.Tier tier : timeSettings.tiers())
            if (holds(player, tier.permission())) return tier.limit(timeSettings.day(now));
        return timeSettings.limit(now, false);
    }

    private long remaining(ServerPlayer player, Instant now) {
        LocalDate day = timeSettings.day(now);
        // Today's limit plus granted bonus minus used time, floored at 0, so a player who went
        // over still reads 0.
        return Math.max(0, limit(player, now) + dungeonTime.bonus(player.getUUID(), day) - dungeonTime.used(player.getUUID(), day));
    }

    private static String clock(long seconds) {
        // Example: 3,725 s gives "1h 02m" and 125 s gives "2m 05s".
        return seconds >= 3600 ? String.format("%dh %02dm", seconds / 3600, seconds / 60 % 60)
                : String.format("%dm %02ds", seconds / 60, seconds % 60);
    }

    /**
     * One second of dungeon time. It sends the daily reset announcement once, charges each player
     * counted inside, then updates their timer, warnings and exhaustion.
     */
    private void dungeonSecond() throws IOException {
        Instant now = clock.instant();
        DailyDungeonTime.Settings settings = timeSettings;
        LocalDate day = settings.day(now);
        // The announcement day is marked before the messages go out, so it is sent once per day.
        if (dungeonTime.announceDue(now, settings)) {
            dungeonTime.markAnnouncement(day);
            server.getPlayerList().getPlayers().forEach(p -> message(p, settings.resetMessage()));
        }
        // Charges are collected first and written in one charge call; the time left before
        // charging is kept to compare with the time left after.
        HashMap<UUID, Long> charges = new HashMap<>();
        HashMap<UUID, Instant> moved = new HashMap<>();
        HashMap<ServerPlayer, Long> before = new HashMap<>();
        Set<UUID> entering = new java.util.HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A world matches by its full dimension id or by its path alone, and nobody counts as
            // inside while the settings are disabled.
            boolean inside = settings.enabled() && (settings.worlds().contains(dimension(player.level()))
                    || settings.worlds().contains(player.level().dimension().location().getPath()));
            if (!inside || holds(player, settings.bypassPermission())) {
                // The timer is hidden once, when the player leaves the dungeon worlds.
                if (pulses.remove(player.getUUID()) != null) ManagerNetwork.timer(player, "", 0, settings, false);
                continue;
            }
            // A player with no pulse entry has just entered; exhaustion at entry depends on this
            // mark.
            if (!pulses.containsKey(player.getUUID())) entering.add(player.getUUID());
            // The pulse measures the time since the player's last counted instant, and is given
            // the day and the settings' time zone.
            DailyDungeonTime.Pulse pulse = DailyDungeonTime.pulse(pulses.get(player.getUUID()), now, day, java.time.ZoneId.of(settings.timezone()));
            moved.put(player.getUUID(), pulse.at());
            long left = remaining(player, now);
            before.put(player, left);
            // The charge never exceeds the time left, so used time stops at the limit.
            charges.put(player.getUUID(), Math.min(pulse.seconds(), left));
        }
        dungeonTime.charge(charges, day);
        // New pulse instants are stored only after the charge call, so if charging throws, the
        // same interval is measured again at the next second.
        pulses.putAll(moved);
        for (Map.Entry<ServerPlayer, Long> entry : before.entrySet()) {
            ServerPlayer player = entry.getKey();
            long left = remaining(player, now);
            ManagerNetwork.timer(player, settings.title(player.level().dimension().location().getPath(), dimension(player.level())),
                    left, settings, true);
            // A warning fires when this second crosses its mark. Example: 601 s before and 600 s
            // after sends the 600 s warning, and a jump from 700 s to 250 s sends both the 600 and
            // 300 warnings.
            for (long warning : List.of(600L, 300L, 60L))
                if (entry.getValue() > warning && left <= warning && left > 0)
                    message(player, settings.warningMessage().replace("{time}", clock(left)));
            // Once when time runs out, and again when a player without time comes back in.
            if (left == 0 && (entry.getValue() > 0 || entering.contains(player.getUUID()))) exhaust(player, settings);
        }
    }

    /** Time is up: the message, then the exit the settings name. */
    private void exhaust(ServerPlayer player, DailyDungeonTime.Settings settings) {
        message(player, settings.exhaustedMessage());
        ServerLevel overworld = server.overworld();
        // "worldspawn" and "bed" are built-in exits, and any other text runs as a server command
        // with {player} replaced.
        switch (settings.exitCommand()) {
            case "worldspawn" -> {
                BlockPos spawn = overworld.getSharedSpawnPos();
                player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
            }
            case "bed" -> {
                ServerLevel level = server.getLevel(player.getRespawnDimension());
                BlockPos bed = player.getRespawnPosition();
                // With no respawn point, or its level not loaded, the player goes to the overworld
                // spawn instead.
                if (level == null || bed == null) { level = overworld; bed = overworld.getSharedSpawnPos(); }
                player.teleportTo(level, bed.getX() + 0.5, bed.getY() + 0.6, bed.getZ() + 0.5, player.getYRot(), player.getXRot());
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                    settings.exitCommand().replace("{player}", player.getGameProfile().getName()));
        }
    }

    private int times(ServerPlayer player) {
        // With the limit disabled, players are told there is no limit and not given a number.
        if (!timeSettings.enabled()) message(player, "El tiempo de dungeons no tiene límite ahora.");
        else message(player, "Te quedan " + clock(remaining(player, clock.instant())) + " de tiempo de dungeon hoy.");
        return 1;
    }

    private int adjustTime(CommandContext<CommandSourceStack> c, boolean grant) {
        String target = StringArgumentType.getString(c, "target");
        // The minutes argument is limited to 1 to 1,440, so a change is at most 86,400 seconds.
        long seconds = IntegerArgumentType.getInteger(c, "minutes") * 60L;
        Instant now = clock.instant();
        LocalDate day = timeSettings.day(now);
        try {
            if (grant && target.equals("todos")) dungeonTime.grant(null, day, seconds);
            else {
                ServerPlayer player = server.getPlayerList().getPlayerByName(target);
                if (player == null) throw new IllegalArgumentException("Jugador no conectado: " + target);
                if (grant) dungeonTime.grant(player.getUUID(), day, seconds);
                else {
                    // The time left is read before deducting, so it can be compared with the value
                    // deduct returns.
                    long left = remaining(player, now);
                    // Time taken to zero: inside a dungeon world, exhausted at the next second, as on entering without time.
                    if (dungeonTime.deduct(player.getUUID(), day, seconds, left) == left && left > 0) pulses.remove(player.getUUID());
                }
            }
        } catch (IOException | RuntimeException failure) {
            c.getSource().sendFailure(Component.literal(failure.getMessage() == null ? "No se pudo cambiar el tiempo" : failure.getMessage()));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal((grant ? "Tiempo añadido a " : "Tiempo descontado a ") + target), true);
        return 1;
    }

    // ---- tick

    private void tick(ServerTickEvent.Post event) {
        // Nothing runs before the first start or after a stop.
        if (server == null || store == null) return;
        int tick = server.getTickCount();
        // Delivery runs every tick, so a claim is handed over on the tick it falls due.
        for (ChestDeliveryDelay.Entry entry : deliveries.ready(tick)) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.player());
            // A player who left finds the claim pending on the rewards page.
            if (player == null) continue;
            try { loot.deliver(player, entry.claim()); }
            catch (Exception failure) { message(player, failure.getMessage() == null ? "No se pudo entregar el premio" : failure.getMessage()); }
        }
        // The self-check stages run on their own due tick, separate from the once-a-second work.
        if (smokePlayer != null && tick >= smokeAt) smoke(tick);
        // Everything below runs once every 20 ticks, that is once a second at the normal tick
        // rate.
        if (tick % 20 != 0) return;
        // Encounter failures are caught and logged per zone inside encounters, so this call is
        // outside the try below.
        encounters(clock.millis());
        try {
            dungeonSecond();
            // Every 1,200 ticks, about once a minute, each online player is marked as seen for
            // loot.
            if (tick % 1200 == 0) server.getPlayerList().getPlayers().forEach(p -> loot.seen(p.getUUID()));
        } catch (IOException | RuntimeException failure) {
            ZianManager.LOGGER.error("Zian Manager tick failed; state kept as last written", failure);
        }
    }

    /**
     * Changes only what reads this.clock: encounters, dungeon time and zone waits.
     */
    void testClock(Clock clock) { this.clock = clock; }

    // ---- staged self-checks

    private ServerPlayer smokePlayer;
    /**
     * smokeStage counts the stages run so far, and smokeAt is the tick at which the next stage
     * runs.
     */
    private int smokeStage, smokeAt;

    void startSmoke(ServerPlayer player) {
        smokePlayer = player;
        // The first stage waits 40 ticks after the player joins.
        smokeAt = server.getTickCount() + 40;
    }

    /** Each equipment stage waits for the chest deliveries of the stage before it. */
    private void smoke(int tick) {
        ServerPlayer player = smokePlayer;
        // Each stage sets the next one to run 10 ticks after the chest delivery delay, so
        // deliveries from this stage have finished by then.
        smokeAt = tick + ChestDeliveryDelay.TICKS + 10;
        try {
            switch (smokeStage++) {
                case 0 -> {
                    CenteredZoneSmoke.verify(this, player);
                    // The test zone is placed 100 blocks east of the player, away from where they
                    // stand.
                    BlockPos room = player.blockPosition().offset(100, 0, 0);
                    Definitions.Point center = new Definitions.Point(room.getX(), room.getY(), room.getZ(), 0);
                    CenteredZone.Bounds bounds = CenteredZone.bounds(center, 3, 3, 4, 0);
                    store.put(new Definitions.ZoneSpec("smoke_room", "Cripta", dimension(player.level()), center, bounds.first(),
                            bounds.second(), List.of("minecraft:zombie"), 1, 5, 10, true, ""));
                    // The zone's readyAt is ten minutes ahead, so it does not start a wave during
                    // the checks.
                    encounters.put(EncounterLedger.Run.idle("smoke_room", clock.millis() + 600_000L));
                    ZoneRefreshSmoke.verify(this, player);
                    DungeonEntrancesSmoke.verify(this, player);
                    // The chest checks expect a table of exactly two items.
                    ItemStack hand = player.getMainHandItem();
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
                    JsonObject table = new JsonObject();
                    table.addProperty("id", "smoke_mob");
                    // The "smoke_mob" table is made from two diamonds in the hand only if it does
                    // not exist yet, and the player's own item is put back afterwards.
                    if (!loot.definitions().containsKey("smoke_mob")) loot.edit(player, "add_hand", table);
                    player.setItemInHand(InteractionHand.MAIN_HAND, hand);
                    EquipmentSmoke.directOverflow(this, player, false);
                    EquipmentSmoke.directOverflow(this, player, true);
                    EquipmentSmoke.setup(this, player);
                }
                case 1 -> {
                    // verify checks the crates as a restart puts them back.
                    store.data().chests().values().forEach(this::restoreCrate);
                    EquipmentSmoke.verify(this, player);
                }
                default -> {
                    EquipmentSmoke.verifyDelayedEnd(this, player);
                    // After the last stage the checks stop, because tick only runs them while
                    // smokePlayer is set.
                    smokePlayer = null;
                }
            }
        } catch (Exception failure) {
            ZianManager.LOGGER.error("Zian Manager staged smoke failed", failure);
            // Any failure stops the remaining stages, and the stage that failed is logged.
            smokePlayer = null;
        }
    }
}
