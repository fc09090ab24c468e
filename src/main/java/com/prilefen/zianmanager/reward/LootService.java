/*
 * Reserves, delivers and tracks personal rewards, backed by a claim journal, a per-claim key
 * ledger, readable claim references and the loot tables in loot.json. A reward source, named by a
 * trainer string such as chest.<uuid>, first reserves a claim under a per-player journal lease,
 * respecting its cooldown. deliver then charges a locked crate's key once and moves each pending
 * part through REVIEW to DELIVERED. The admin loot page changes the tables through edit, which
 * rebuilds and writes the whole Tables record before swapping it into memory.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.ManagerEquipment;
import com.prilefen.zianmanager.ManagerRuntime;
import com.prilefen.zianmanager.ZianManager;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.HumanReferences;
import com.prilefen.zianmanager.core.KeyLedger;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Personal rewards: claims reserved in the journal (claims.json), keys charged once per claim
 * (keys.json), readable references (references.json) and the loot tables (loot.json).
 */
public final class LootService {
    /**
     * Captures the tier in a locked crate's block path: locked_epic_crate yields epic, which maps
     * to the item epic_key.
     */
    private static final Pattern LOCKED = Pattern.compile("locked_(common|rare|epic|legendary)_crate");

    private record Tables(int schema, Map<String, RewardDefinition> rewards) {
        /**
         * Schema 1, at most 1,024 rewards, each stored under its own id; the checks run again on
         * every save.
         */
        Tables {
            if (schema != 1 || rewards == null || rewards.size() > 1_024) throw new IllegalArgumentException("Tablas de botín inválidas");
            rewards.forEach((key, value) -> { if (!key.equals(value.id())) throw new IllegalArgumentException("ID incorrecto"); });
            rewards = Map.copyOf(rewards);
        }
    }

    private final MinecraftServer server;
    /**
     * World root folder, where seen records player activity.
     */
    private final Path world;
    private final Path tablesFile;
    private final RewardJournal journal;
    private final KeyLedger keys;
    private final HumanReferences references;
    /**
     * Replaced whole by save; never changed in place.
     */
    private Tables tables;

    public LootService(MinecraftServer server, Path root) throws IOException {
        this.server = server;
        this.world = server.getWorldPath(LevelResource.ROOT);
        // All four files live under root; if any of them fails to open, construction fails.
        journal = RewardJournal.open(root.resolve("claims.json"));
        keys = new KeyLedger(root.resolve("keys.json"));
        references = new HumanReferences(root.resolve("references.json"), "ZIAN");
        tablesFile = root.resolve("loot.json");
        tables = AtomicJson.read(tablesFile, Tables.class, new Tables(1, Map.of()));
        // A loot.json holding JSON null stops construction, and the file stays as it is.
        if (tables == null) throw new IOException("Tablas de botín vacías; archivo conservado");
    }

    /** Reads a stack written by ItemStack.save(...).toString(). */
    public static ItemStack item(ServerPlayer player, String encoded) {
        // The text is parsed as SNBT, then decoded with the player's registries; an empty result
        // and a syntax error both become IllegalArgumentException, with different messages.
        try {
            return ItemStack.parse(player.registryAccess(), TagParser.parseTag(encoded))
                    .orElseThrow(() -> new IllegalArgumentException("Objeto inválido"));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException invalid) {
            throw new IllegalArgumentException("Objeto ilegible", invalid);
        }
    }

    public synchronized Map<String, RewardDefinition> definitions() { return tables.rewards(); }

    /**
     * An unknown reward id throws instead of returning null.
     */
    private RewardDefinition definition(String id) {
        RewardDefinition definition = tables.rewards().get(id);
        if (definition == null) throw new IllegalArgumentException("Botín inexistente: " + id);
        return definition;
    }

    /** The key a locked crate at this position asks for, or null. */
    private static Item requiredKey(ServerLevel level, BlockPos pos) {
        // Only the registry path is tested, so a block from any namespace counts if its path
        // matches; a block that does not match needs no key.
        Matcher locked = LOCKED.matcher(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath());
        return locked.matches() ? ManagerEquipment.item(locked.group(1) + "_key") : null;
    }

    /**
     * Reserves the source's reward for the player, or returns the claim still waiting for it. The
     * key of a locked crate is checked here and taken only on delivery.
     */
    public synchronized RewardClaim reserve(ServerPlayer player, String trainer, String rewardId, int cooldownMinutes, BlockPos pos)
            throws IOException {
        // The key is only counted here; taking it waits for deliver, so a reservation that fails
        // afterwards costs no key.
        Item key = requiredKey(player.serverLevel(), pos);
        if (key != null && player.getInventory().countItem(key) < 1)
            throw new IllegalArgumentException("Necesitas " + key.getDescription().getString() + " para abrir este cofre");
        UUID id = player.getUUID();
        try (RewardJournal.OwnerLease ignored = journal.usePlayer(id)) {
            // A claim from the same source that is neither complete nor in review is returned as
            // it is, so reopening a chest before delivery never makes a second claim.
            RewardClaim waiting = journal.forPlayer(id).stream()
                    .filter(claim -> claim.trainer().equals(trainer) && !claim.complete() && !claim.review()).findFirst().orElse(null);
            if (waiting != null) return waiting;
            // The source's cooldown overrides the one stored with the reward.
            RewardDefinition definition = definition(rewardId).withCooldown(cooldownMinutes);
            long now = System.currentTimeMillis();
            long left = journal.remaining(id, trainer, definition, now);
            // Milliseconds are rounded up to whole minutes: 1 ms left shows 1 min, and 60,001 ms
            // shows 2.
            if (left > 0) throw new IllegalArgumentException("Disponible de nuevo en " + ((left + 59_999) / 60_000) + " min");
            journal.reserveAt(id, trainer, definition, now, null, true);
            // The new claim is read back as the player's latest for this source, so its reference
            // can carry the player's current name.
            RewardClaim claim = journal.latest(id, trainer);
            references.reference(claim.id(), id, player.getGameProfile().getName());
            return claim;
        }
    }

    /** A reward for a player who may be offline, such as a zone's completion loot. */
    public synchronized void reserveFor(UUID player, String trainer, String rewardId, long now, UUID battle) throws IOException {
        // Works by UUID under a lease, so the player may be offline; battle must not be null, as
        // it is compared with each existing claim. A reference is made only when reserveAt reports
        // a new claim.
        try (RewardJournal.OwnerLease ignored = journal.usePlayer(player)) {
            // A retry after a failed step gives no second claim for the same battle.
            if (journal.forPlayer(player).stream().noneMatch(claim -> claim.trainer().equals(trainer) && battle.equals(claim.battle()))
                    && journal.reserveAt(player, trainer, definition(rewardId), now, battle))
                reference(player, journal.latest(player, trainer).id());
        }
    }

    /**
     * Hands over the claim's pending parts; a complete claim gives nothing. A part is marked in
     * review before its items move, so a part whose outcome was lost is never handed over twice.
     */
    public synchronized void deliver(ServerPlayer player, UUID claimId) throws Exception {
        UUID id = player.getUUID();
        try (RewardJournal.OwnerLease ignored = journal.usePlayer(id)) {
            RewardClaim claim = journal.get(id, claimId);
            if (claim == null) throw new IllegalArgumentException("Premio inexistente");
            // A complete claim gives nothing, and a claim in review is not touched here.
            if (claim.complete() || claim.review()) return;
            // Only chest sources can ask for a key, and only while the block at the chest's
            // position is still a locked crate.
            Item key = chestKey(claim.trainer());
            // KeyLedger records the charge before the lambda runs and withdraws it if the lambda
            // throws; a claim charged by an earlier attempt takes no second key, so a retry after
            // a failed part costs nothing more.
            if (key != null) keys.take(claimId, id, () -> {
                // Any slot, as the check on reservation counts them.
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                    if (player.getInventory().getItem(slot).is(key)) { player.getInventory().removeItem(slot, 1); return; }
                // With no key in any slot this throws, KeyLedger withdraws the charge, and no part
                // is touched.
                throw new IllegalArgumentException("Necesitas " + key.getDescription().getString());
            });
            for (int index = 0; index < claim.parts().size(); index++) {
                RewardClaim.Part part = claim.parts().get(index);
                // Parts not PENDING are skipped, so a partly handed claim only gets its remaining
                // parts.
                if (part.phase() != RewardClaim.Phase.PENDING) continue;
                // Stacks are built before the REVIEW mark, so an unreadable item or a bad loot
                // table leaves the part PENDING.
                List<ItemStack> stacks = stacks(player, part);
                // Written before the items move: if give or the DELIVERED write fails, the part
                // stays in REVIEW instead of being handed over again.
                journal.phase(claimId, index, RewardClaim.Phase.REVIEW, "Entrega en curso");
                give(player, stacks, claimId);
                journal.phase(claimId, index, RewardClaim.Phase.DELIVERED, "");
            }
        }
    }

    private Item chestKey(String trainer) {
        // The trainer has the form chest.<uuid>; substring(6) drops the six characters of chest.,
        // and an invalid UUID throws.
        if (!trainer.startsWith("chest.")) return null;
        Definitions.ChestSpec spec = ManagerRuntime.get().store().data().chests().get(UUID.fromString(trainer.substring(6)));
        // A chest no longer defined, or a dimension the server has no level for, asks for no key.
        ServerLevel level = spec == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spec.dimension())));
        // The key comes from the block now at the chest's position, not from the spec's block
        // field.
        return level == null ? null : requiredKey(level, new BlockPos(spec.x(), spec.y(), spec.z()));
    }

    private List<ItemStack> stacks(ServerPlayer player, RewardClaim.Part part) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        // Any kind other than item is rolled as a loot table id.
        if (part.kind().equals("item")) {
            ItemStack base = item(player, part.data());
            // Splits the amount into stacks of the item's maximum size: 100 of a 64-stack item
            // gives 64 and 36, and an amount of 0 gives nothing.
            for (int left = part.amount(); left > 0; left -= base.getMaxStackSize())
                stacks.add(base.copyWithCount(Math.min(left, base.getMaxStackSize())));
        } else {
            var table = server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(part.data())));
            // Each roll draws the table anew at the player's position with the chest parameter
            // set, so amount 3 rolls it three times.
            for (int roll = 0; roll < part.amount(); roll++)
                stacks.addAll(table.getRandomItems(new LootParams.Builder(player.serverLevel())
                        .withParameter(LootContextParams.ORIGIN, player.position()).create(LootContextParamSets.CHEST)));
        }
        return stacks;
    }

    /** Fills the inventory; what does not fit drops at the player's feet, tagged with the claim. */
    private static void give(ServerPlayer player, List<ItemStack> stacks, UUID claim) {
        var inventory = player.getInventory();
        for (ItemStack stack : stacks) {
            while (!stack.isEmpty()) {
                // Stacks with room are filled first, then empty slots; when neither is left, the
                // rest drops.
                int slot = inventory.getSlotWithRemainingSpace(stack);
                if (slot < 0) slot = inventory.getFreeSlot();
                if (slot < 0) break;
                ItemStack held = inventory.getItem(slot);
                // An empty slot takes at most one full stack through split, and the loop goes on
                // with what remains.
                if (held.isEmpty()) { inventory.setItem(slot, stack.split(stack.getMaxStackSize())); continue; }
                // Moves no more than the held stack's free room: with 40 of 64 held and 30 coming,
                // 24 move and 6 wait for the next slot.
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
            if (stack.isEmpty()) continue;
            Vec3 at = player.position();
            ItemEntity drop = new ItemEntity(player.serverLevel(), at.x, at.y, at.z, stack);
            // Tags the drop with the claim id, tying items left on the ground to their claim.
            drop.getPersistentData().putString("ZianManagerClaim", claim.toString());
            // No pickup delay, so the player can collect it at once.
            drop.setNoPickUpDelay();
            player.serverLevel().addFreshEntity(drop);
        }
        // Marks the inventory changed once, after every stack is placed or dropped.
        inventory.setChanged();
    }

    /** Milliseconds before the source rewards the player again. */
    public synchronized long remaining(ServerPlayer player, String trainer, int cooldownMinutes) {
        try (RewardJournal.OwnerLease ignored = journal.usePlayer(player.getUUID())) {
            // A minimal definition holding the given cooldown lets the journal compute this
            // source's wait without a loot table.
            return journal.remaining(player.getUUID(), trainer, new RewardDefinition("cooldown", 1, false, List.of(), cooldownMinutes),
                    System.currentTimeMillis());
        }
    }

    /** The player's claims not yet complete, those in review included. */
    public synchronized List<RewardClaim> pending(UUID player) {
        // Claims in review count as pending; only complete claims are left out.
        return journal.forPlayer(player).stream().filter(claim -> !claim.complete()).toList();
    }

    public synchronized String reference(UUID player, UUID claim) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        // The player's name is passed only when they are online; otherwise null.
        return references.reference(claim, player, online == null ? null : online.getGameProfile().getName());
    }

    /** Claims in review of the players online, for the admin page. */
    public synchronized List<RewardClaim> reviews() {
        // Claims of offline players are left out.
        return server.getPlayerList().getPlayers().stream().flatMap(p -> pending(p.getUUID()).stream()).filter(RewardClaim::review).toList();
    }

    /** Records that the player was on the server, for the offline retention. */
    public void seen(UUID player) {
        // A failed write is logged and does not interrupt the caller.
        try { StorageFiles.recordActivity(world, player, System.currentTimeMillis()); }
        catch (IOException failure) { ZianManager.LOGGER.warn("Player activity not recorded", failure); }
    }

    /** The loot page's actions; returns the id the page shows next. */
    public synchronized String edit(ServerPlayer admin, String operation, JsonObject fields) throws IOException {
        String id = string(fields, "id");
        // resolve still needs an id field and returns it unchecked; every other operation needs a
        // valid reward id.
        if (!operation.equals("resolve")) RewardIds.validId(id);
        RewardDefinition old = tables.rewards().get(id);
        // entries starts as a copy of the stored entries, or empty for a new id; the cases below
        // change it, and the save after the switch writes it.
        ArrayList<RewardDefinition.Entry> entries = new ArrayList<>(old == null ? List.of() : old.entries());
        boolean independent = old != null && old.independent();
        switch (operation) {
            case "resolve" -> {
                // The typed reference is turned back into the claim's UUID, and the lease is taken
                // on the claim's owner rather than the admin.
                UUID claim = references.resolve(string(fields, "claim"), null);
                HumanReferences.Entry entry = references.entry(claim);
                if (entry == null) throw new IllegalArgumentException("Referencia inexistente");
                try (RewardJournal.OwnerLease ignored = journal.usePlayer(entry.owner())) {
                    journal.resolve(entry.owner(), claim, Integer.parseInt(string(fields, "index")), admin.getUUID(),
                            string(fields, "decision"), string(fields, "evidence"));
                }
                return id;
            }
            case "remove" -> {
                LinkedHashMap<String, RewardDefinition> next = new LinkedHashMap<>(tables.rewards());
                next.remove(id);
                save(next);
                // An empty id makes the page show no reward next.
                return "";
            }
            case "save" -> {
                // old becomes a definition carrying the form's rolls and independent flag, which
                // the save after the switch reads from it; the entries are then taken from that
                // definition.
                old = new RewardDefinition(id, Integer.parseInt(string(fields, "rolls")),
                        Boolean.parseBoolean(string(fields, "independent")), entries, 0);
                entries.clear();
                entries.addAll(old.entries());
            }
            case "add_hand" -> {
                ItemStack hand = admin.getMainHandItem();
                if (hand.isEmpty()) throw new IllegalArgumentException("Sostén el objeto en la mano");
                // The held item is saved with count 1, and the held count becomes both min and
                // max; the weight is 100 for independent tables and 1 otherwise.
                entries.add(new RewardDefinition.Entry("item", hand.copyWithCount(1).save(admin.registryAccess()).toString(),
                        hand.getCount(), hand.getCount(), independent ? 100 : 1));
            }
            // A table entry has min and max 1, with the same weight rule as add_hand.
            case "add_table" -> entries.add(new RewardDefinition.Entry("table", Definitions.resource(string(fields, "table")), 1, 1,
                    independent ? 100 : 1));
            case "entry", "remove_entry" -> {
                // The index counts from zero; a non-numeric value throws NumberFormatException,
                // itself an IllegalArgumentException.
                int index = Integer.parseInt(string(fields, "index"));
                if (index < 0 || index >= entries.size()) throw new IllegalArgumentException("Entrada inexistente");
                RewardDefinition.Entry entry = entries.remove(index);
                // entry keeps the kind and rebuilds min, max and weight at the same index,
                // changing the table only when a table field is sent; remove_entry stops after the
                // removal.
                if (operation.equals("entry")) entries.add(index, new RewardDefinition.Entry(entry.kind(),
                        fields.has("table") ? Definitions.resource(string(fields, "table")) : entry.data(),
                        Integer.parseInt(string(fields, "min")), Integer.parseInt(string(fields, "max")),
                        Double.parseDouble(string(fields, "weight"))));
            }
            default -> throw new IllegalArgumentException("Acción inválida");
        }
        LinkedHashMap<String, RewardDefinition> next = new LinkedHashMap<>(tables.rewards());
        // Every case that did not return ends here: a new id gets one roll and a non-independent
        // table, and the cooldown is stored as 0.
        next.put(id, new RewardDefinition(id, old == null ? 1 : old.rolls(), old != null && old.independent(), entries, 0));
        save(next);
        return id;
    }

    private static String string(JsonObject fields, String key) {
        if (!fields.has(key)) throw new IllegalArgumentException("Falta " + key);
        // Values are trimmed; a missing key throws an error naming it.
        return fields.get(key).getAsString().trim();
    }

    private void save(Map<String, RewardDefinition> rewards) throws IOException {
        // Building Tables runs its checks, then the file is written, then memory is swapped; a
        // failure at either step leaves tables unchanged.
        Tables next = new Tables(1, rewards);
        AtomicJson.write(tablesFile, next);
        tables = next;
    }
}
