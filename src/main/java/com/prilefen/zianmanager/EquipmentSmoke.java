/*
 * Runs staged in-game checks of the mod's weapons, tools and keyed crates against a live server
 * player, throwing IllegalStateException at the first mismatch. setup checks weapon damage,
 * abilities, effects, cooldowns and enchantment support, breaks the centre of a stone wall with a
 * hammer, and drives the loot runtime through keyed crates, zero-wait crates and a rapid-click
 * opening gate. The positions and ids it creates live in static fields. verify, verifyRestart and
 * verifyDelayedEnd therefore inspect results only after setup has run, and verifyDelayedEnd ends
 * by clearing the protected block. directOverflow stands alone: it fills the inventory, checks
 * that one crate reward spills to the floor exactly once, and restores the inventory and game
 * mode.
 */
package com.prilefen.zianmanager;

import com.prilefen.zianmanager.core.Definitions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EquipmentSmoke {
    /**
     * Fixed id for the keyed crate spec. verifyRestart looks the spec up again by this id, so it
     * must not change between setup and later stages.
     */
    public static final UUID KEY_CHEST = UUID.fromString("00000000-0000-0000-0000-000000000115");
    /**
     * Written only by setup and read by the later stages. wall is the centre of the 3x3 stone
     * plane and behind is the block one step south of it. protectedBlock is the corner the break
     * listener guards. keyChest and gatePos hold the keyed crate and the zero-wait crate used as
     * the opening gate.
     */
    private static BlockPos wall, protectedBlock, behind, keyChest, gatePos;
    private static UUID gateId;
    private static UUID player;
    /**
     * Guards against registering PROTECT more than once when setup runs repeatedly, since every
     * registration would add another listener to the event bus.
     */
    private static boolean listening;

    /**
     * Cancels block breaks only for the smoke player at protectedBlock. After verifyDelayedEnd
     * sets protectedBlock to null, the position comparison can no longer match, so the listener
     * stays registered but does nothing.
     */
    private static final Consumer<BlockEvent.BreakEvent> PROTECT = evt -> {
        if (evt.getPlayer().getUUID().equals(player) && evt.getPos().equals(protectedBlock)) {
            evt.setCanceled(true);
        }
    };

    /**
     * Each step throws on the first deviation, so a passing run leaves the world in the state that
     * verify and verifyRestart later inspect: the hammer still in the main hand, the wall partly
     * mined, and one gate reservation pending.
     */
    public static void setup(ManagerRuntime runtime, ServerPlayer p) throws Exception {
        ImportedGearSmoke.verify(p);
        player = p.getUUID();
        ServerLevel level = p.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        int x = spawn.getX(), y = spawn.getY() + 2, z = spawn.getZ();
        // Base damage per weapon is checked as the player's 1.0 plus the item's attack-damage
        // modifiers. A modifier of 10 must give 11. Map.of gives no iteration order, and no step
        // depends on the order.
        for (var entry : Map.of("warrior_reskin", 11, "necromancer_reskin", 9,
                "ninja_reskin", 10, "chainsaw", 11).entrySet()) {
            ItemStack stack = new ItemStack(ManagerEquipment.item(entry.getKey()));
            checkDamage(stack, entry.getValue());
            // Clearing effects before each use ensures the count below includes only effects
            // granted by this weapon.
            p.removeAllEffects();
            p.setItemInHand(InteractionHand.MAIN_HAND, stack);
            stack.getItem().use(level, p, InteractionHand.MAIN_HAND);
            int effectCount = 0;
            for (MobEffectInstance effect : p.getActiveEffects()) {
                // 600 ticks is 30 seconds at 20 ticks per second. An amplifier of 1 is level II,
                // so 0 and 1 pass and anything higher fails.
                if (effect.getDuration() != 600 || effect.getAmplifier() > 1) {
                    throw new IllegalStateException("Imported weapon exceeds 30 seconds or level II");
                }
                effectCount++;
            }
            if (effectCount != 2 || !p.getCooldowns().isOnCooldown(stack.getItem())) {
                throw new IllegalStateException("Imported weapon ability/cooldown missing");
            }
            var ability = ((ManagerEquipment.AbilitySword) stack.getItem()).power;
            // The power's cooldown is stored under the power's name as an absolute expiry time in
            // milliseconds. Subtracting the current time gives the time left.
            long remaining = p.getPersistentData().getCompound("ZianManagerPowers")
                    .getLong(ability.name()) - System.currentTimeMillis();
            // A 90-second cooldown just set should leave 90,000 ms, minus a little for elapsed
            // time. The window 87,000–90,000 allows for three seconds of drift.
            if (remaining < 87_000 || remaining > 90_000) throw new IllegalStateException("Imported weapon cooldown is not 90s");
            int durability = stack.getDamageValue();
            // A second activation during the cooldown must not wear the item. An unchanged damage
            // value shows the ability did not run again.
            stack.getItem().use(level, p, InteractionHand.MAIN_HAND);
            if (stack.getDamageValue() != durability) throw new IllegalStateException("Repeated weapon activation bypassed cooldown");
        }
        p.removeAllEffects();
        ZianManager.LOGGER.info("Zian Manager extra weapons smoke passed: base damage 9-11, two buffs <=II for 30 seconds, 90s cooldown and no repeated activation");
        for (var crate : ManagerBlocks.CRATES.values()) {
            if (crate.get().asItem() instanceof ManagerBlocks.FlavorCrate == false) {
                throw new IllegalStateException("Decorated crate item lost its block mapping");
            }
        }
        for (String key : List.of("common_key", "rare_key", "epic_key", "legendary_key")) {
            if (!(ManagerEquipment.item(key) instanceof ManagerEquipment.FlavorKey)) {
                throw new IllegalStateException("Decorated key missing from registry");
            }
        }
        // An empty stack here means the registered item resolved to nothing usable.
        for (var item : ManagerEquipment.ALL.values()) {
            if (new ItemStack(item.get()).isEmpty()) {
                throw new IllegalStateException("Missing imported item");
            }
        }
        Item flameItem = ManagerEquipment.item("flame_spear");
        Item voidItem = ManagerEquipment.item("void_staff");
        Item gladiatorItem = ManagerEquipment.item("gladiator_sword");
        ItemStack flame = new ItemStack(flameItem);
        ItemStack voidStaff = new ItemStack(voidItem);
        ItemStack gladiator = new ItemStack(gladiatorItem);
        // Through checkDamage, these totals mean the flame, void and gladiator items carry attack
        // modifiers of 6, 7 and 9.
        checkDamage(flame, 7.0); checkDamage(voidStaff, 8.0); checkDamage(gladiator, 10.0);
        // With yaw 0 the player faces +Z. The zombie spawned at z+6 below is therefore straight
        // ahead on the same X.
        p.moveTo(x + 16.5, y, z, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, flame);
        long bolts = countBolts(level);
        flame.getItem().use(level, p, InteractionHand.MAIN_HAND);
        flame.getItem().use(level, p, InteractionHand.MAIN_HAND);
        // Two uses in a row must add exactly one bolt: the first fires, and the second is blocked
        // by the cooldown the first set.
        if (countBolts(level) != bolts + 1 || !p.getCooldowns().isOnCooldown(flameItem)) {
            throw new IllegalStateException("Flame ability/cooldown failed");
        }
        // No AI keeps the target still. 40 health makes the expected drop from one sonic hit
        // exact: 40 to 30.
        Zombie target = EntityType.ZOMBIE.create(level);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        target.setHealth(40.0F);
        target.moveTo(x + 16.5, y, z + 6, 0, 0);
        level.addFreshEntity(target);
        p.setItemInHand(InteractionHand.MAIN_HAND, voidStaff);
        voidStaff.getItem().use(level, p, InteractionHand.MAIN_HAND);
        float oneUse = target.getHealth();
        voidStaff.getItem().use(level, p, InteractionHand.MAIN_HAND);
        // The first use must remove exactly 10 health. The second, made under cooldown, must leave
        // health unchanged.
        if (oneUse != 30F || target.getHealth() != oneUse || !p.getCooldowns().isOnCooldown(voidItem)) {
            throw new IllegalStateException("Sonic attack/cooldown failed");
        }
        target.discard();
        p.setItemInHand(InteractionHand.MAIN_HAND, gladiator);
        gladiator.getItem().use(level, p, InteractionHand.MAIN_HAND);
        for (Holder<MobEffect> effect : List.of(MobEffects.REGENERATION, MobEffects.ABSORPTION, MobEffects.DAMAGE_BOOST)) {
            if (!p.hasEffect(effect) || p.getEffect(effect).getDuration() != 600 || p.getEffect(effect).getAmplifier() != 0) {
                throw new IllegalStateException("Gladiator effects must be level I for 30 seconds");
            }
        }
        if (!p.getCooldowns().isOnCooldown(gladiatorItem)) throw new IllegalStateException("Gladiator cooldown missing");
        // One timestamp is taken for all three powers. Each remaining cooldown must fall in
        // (seconds·1000 − 3000, seconds·1000]; for a 90-second power that is 87,000 exclusive to
        // 90,000 inclusive.
        long now = System.currentTimeMillis();
        var powers = p.getPersistentData().getCompound("ZianManagerPowers");
        for (ManagerEquipment.Power power : List.of(ManagerEquipment.Power.FLAME, ManagerEquipment.Power.SONIC, ManagerEquipment.Power.GLADIATOR)) {
            long cooldown = powers.getLong(power.name()) - now;
            if (cooldown <= power.seconds * 1000L - 3_000L || cooldown > power.seconds * 1000L) {
                throw new IllegalStateException("Ability cooldown duration incorrect");
            }
        }
        for (String weapon : List.of("altar_ancientblade", "altar_dragonrend", "altar_withersym")) checkDamage(new ItemStack(ManagerEquipment.item(weapon)), 9.0);
        checkDamage(new ItemStack(ManagerEquipment.item("altar_omen")), 10.0);
        checkDamage(new ItemStack(ManagerEquipment.item("altar_tide")), 9.0);
        HolderLookup.RegistryLookup<Enchantment> enchantments = p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> sharpness = enchantments.getOrThrow(Enchantments.SHARPNESS);
        Holder.Reference<Enchantment> fortune = enchantments.getOrThrow(Enchantments.FORTUNE);
        Holder.Reference<Enchantment> efficiency = enchantments.getOrThrow(Enchantments.EFFICIENCY);
        Holder.Reference<Enchantment> loyalty = enchantments.getOrThrow(Enchantments.LOYALTY);
        Holder.Reference<Enchantment> riptide = enchantments.getOrThrow(Enchantments.RIPTIDE);
        // Sword-class items must accept Sharpness. The tool loop below additionally requires
        // Fortune support and Efficiency as a primary enchantment.
        for (String weapon : List.of("flame_spear", "void_staff", "gladiator_sword", "altar_ancientblade",
                "altar_dragonrend", "altar_withersym", "altar_omen", "warrior_reskin", "necromancer_reskin",
                "ninja_reskin", "chainsaw")) {
            if (!new ItemStack(ManagerEquipment.item(weapon)).supportsEnchantment(sharpness)) {
                throw new IllegalStateException("Sword enchantment rejected: " + weapon);
            }
        }
        for (String tool : List.of("blue_hammer", "green_hammer", "grey_hammer", "red_hammer", "altar_ampick", "altar_amaxe")) {
            if (!new ItemStack(ManagerEquipment.item(tool)).supportsEnchantment(fortune)
                    || !new ItemStack(ManagerEquipment.item(tool)).isPrimaryItemFor(efficiency)) {
                throw new IllegalStateException("Mining enchantment rejected: " + tool);
            }
        }
        p.removeAllEffects();
        ItemStack ancient = new ItemStack(ManagerEquipment.item("altar_ancientblade"));
        p.setItemInHand(InteractionHand.MAIN_HAND, ancient);
        ancient.getItem().use(level, p, InteractionHand.MAIN_HAND);
        // Absorption amplifier 4 is level V. At four points per level that gives 20 absorption
        // points, the ten hearts checked on the next line.
        expectEffect(p, MobEffects.REGENERATION, 0); expectEffect(p, MobEffects.ABSORPTION, 4);
        if (p.getAbsorptionAmount() < 20F) throw new IllegalStateException("Ancestral sword did not grant ten temporary hearts");
        p.removeAllEffects();
        ItemStack dragon = new ItemStack(ManagerEquipment.item("altar_dragonrend"));
        p.setItemInHand(InteractionHand.MAIN_HAND, dragon);
        dragon.getItem().use(level, p, InteractionHand.MAIN_HAND);
        expectEffect(p, MobEffects.DAMAGE_BOOST, 0); expectEffect(p, MobEffects.ABSORPTION, 0);
        p.removeAllEffects();
        ItemStack wither = new ItemStack(ManagerEquipment.item("altar_withersym"));
        p.setItemInHand(InteractionHand.MAIN_HAND, wither);
        wither.getItem().use(level, p, InteractionHand.MAIN_HAND);
        expectEffect(p, MobEffects.DAMAGE_BOOST, 1);
        Zombie witherTarget = EntityType.ZOMBIE.create(level);
        // Calls the hit hook directly, without spawning the zombie. 100 ticks of Wither is five
        // seconds.
        wither.postHurtEnemy(witherTarget, p);
        if (!witherTarget.hasEffect(MobEffects.WITHER) || witherTarget.getEffect(MobEffects.WITHER).getDuration() != 100) {
            throw new IllegalStateException("Wither blade hit effect incorrect");
        }
        witherTarget.discard();
        p.removeAllEffects();
        ItemStack omen = new ItemStack(ManagerEquipment.item("altar_omen"));
        p.setItemInHand(InteractionHand.MAIN_HAND, omen);
        omen.getItem().use(level, p, InteractionHand.MAIN_HAND);
        expectEffect(p, MobEffects.REGENERATION, 0); expectEffect(p, MobEffects.ABSORPTION, 1);
        if (p.hasEffect(MobEffects.NIGHT_VISION)) throw new IllegalStateException("Omen spear still grants night vision");
        p.removeAllEffects();
        ItemStack tide = new ItemStack(ManagerEquipment.item("altar_tide"));
        // Tidebreaker must be a real trident so that Loyalty and Riptide apply and the vanilla
        // throw path is used.
        if (!(tide.getItem() instanceof TridentItem) || !tide.supportsEnchantment(loyalty) || !tide.supportsEnchantment(riptide)) {
            throw new IllegalStateException("Tidebreaker is not a compatible trident");
        }
        // Loyalty III gives the thrown projectile an enchantment set that must be copied onto its
        // pickup stack, which the check after the throw compares.
        tide.enchant(loyalty, 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, tide);
        tide.getItem().use(level, p, InteractionHand.MAIN_HAND);
        expectEffect(p, MobEffects.REGENERATION, 0); expectEffect(p, MobEffects.DAMAGE_BOOST, 0);
        // The buff ability must not put the trident item on cooldown, or the throw below would be
        // blocked.
        if (p.getCooldowns().isOnCooldown(tide.getItem())) throw new IllegalStateException("Ability cooldown blocks normal trident throwing");
        // Passing the use duration minus 15 as time left means the trident counts as charged for
        // 15 ticks when released.
        tide.getItem().releaseUsing(tide, level, p, tide.getItem().getUseDuration(tide, p) - 15);
        ManagerEquipment.TideProjectile tideProjectile = null;
        // Scans every loaded entity and keeps the last TideProjectile found.
        for (Entity entity : level.getAllEntities()) if (entity instanceof ManagerEquipment.TideProjectile projectile) tideProjectile = projectile;
        if (tideProjectile == null || !tideProjectile.getPickupItemStackOrigin().is(ManagerEquipment.item("altar_tide"))
                || !tideProjectile.getPickupItemStackOrigin().getEnchantments().equals(tide.getEnchantments())) {
            throw new IllegalStateException("Trident projectile lost item or enchantments");
        }
        tideProjectile.discard();
        // Ends the use state begun by use() above, so the hammer placed later is not affected by
        // an item still in use.
        p.stopUsingItem();
        // The wall plane lies at z+20 and behind sits at z+21. protectedBlock is the lower-west
        // corner of the 3x3 plane.
        wall = new BlockPos(x + 21, y + 2, z + 20); behind = wall.south();
        protectedBlock = wall.offset(-1, -1, 0);
        // HIGHEST priority lets the cancellation take effect before normal-priority listeners see
        // the event.
        if (!listening) { NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PROTECT); listening = true; }
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) level.setBlockAndUpdate(wall.offset(dx, dy, 0), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(behind, Blocks.STONE.defaultBlockState());
        // The player stands two blocks north of the wall, facing south into it. That direction
        // decides which plane the hammer mines.
        p.moveTo(x + 21.5, y, z + 18, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ManagerEquipment.item("blue_hammer")));
        // Only the centre is broken here. verify later expects eight air blocks, the protected
        // corner still stone, behind untouched, and damage 8.
        if (!p.gameMode.destroyBlock(wall)) throw new IllegalStateException("Hammer failed to break center");
        keyChest = new BlockPos(x + 14, y, z + 8);
        ManagerBlocks.DungeonChest lockedCrate = ManagerBlocks.CRATES.get("locked_common_crate").get();
        level.setBlockAndUpdate(keyChest, lockedCrate.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        // Stores the crate with a 10-second wait, its block id and an east facing. verifyRestart
        // later checks all of these against the saved spec and the world.
        runtime.store().put(new Definitions.ChestSpec(KEY_CHEST, "minecraft:overworld", keyChest.getX(), keyChest.getY(),
                keyChest.getZ(), "smoke_mob", 10, "zianmanager:locked_common_crate", "east"));
        // Reserving without any key must fail with IllegalArgumentException. A rare key is then
        // added so the next attempt tests a mismatched key.
        try { runtime.loot().reserve(p, "chest." + KEY_CHEST, "smoke_mob", 10, keyChest);
            throw new IllegalStateException("Locked crate opened without its key"); }
        catch (IllegalArgumentException expected) { p.getInventory().add(new ItemStack(ManagerEquipment.item("rare_key"))); }
        try { runtime.loot().reserve(p, "chest." + KEY_CHEST, "smoke_mob", 10, keyChest);
            throw new IllegalStateException("Wrong key accepted"); }
        catch (IllegalArgumentException expected) { p.getInventory().add(new ItemStack(ManagerEquipment.item("common_key"), 2)); }
        // With common keys present, reserving must succeed without taking a key; the count check
        // on the next line enforces this.
        var claim = runtime.loot().reserve(p, "chest." + KEY_CHEST, "smoke_mob", 10, keyChest);
        if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 2) {
            throw new IllegalStateException("Preview consumed key");
        }
        // Reserving again must return the same claim id rather than roll a new reward.
        if (!runtime.loot().reserve(p, "chest." + KEY_CHEST, "smoke_mob", 10, keyChest).id().equals(claim.id())) {
            throw new IllegalStateException("Preview rerolled reward");
        }
        // deliver is called twice with the same claim. The key counts afterwards must show exactly
        // one common key used and the rare key untouched.
        runtime.loot().deliver(p, claim.id());
        runtime.loot().deliver(p, claim.id());
        if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 1 || p.getInventory().countItem(ManagerEquipment.item("rare_key")) != 1) {
            throw new IllegalStateException("Key consumed incorrectly");
        }
        // Second crate with a wait of 0, placed two blocks east of the keyed crate and facing
        // north.
        UUID zeroId = UUID.randomUUID();
        BlockPos zeroPos = keyChest.east(2);
        level.setBlockAndUpdate(zeroPos, lockedCrate.defaultBlockState());
        runtime.store().put(new Definitions.ChestSpec(zeroId, "minecraft:overworld", zeroPos.getX(), zeroPos.getY(),
                zeroPos.getZ(), "smoke_mob", 0, "zianmanager:locked_common_crate", "north"));
        // One common key is left from the keyed crate, so adding one gives two, one for each
        // zero-wait cycle below.
        p.getInventory().add(new ItemStack(ManagerEquipment.item("common_key")));
        UUID previousZeroId = null;
        // Each cycle must yield a fresh claim id, leave no wait (remaining 0), and use one key.
        // That leaves 1 key after cycle 0 and 0 after cycle 1.
        for (int zeroCycle = 0; zeroCycle < 2; zeroCycle++) {
            var zeroClaim = runtime.loot().reserve(p, "chest." + zeroId, "smoke_mob", 0, zeroPos);
            if (zeroClaim.id().equals(previousZeroId)) throw new IllegalStateException("Zero-wait crate reused completed reward");
            runtime.loot().deliver(p, zeroClaim.id());
            if (runtime.loot().remaining(p, "chest." + zeroId, 0) != 0
                    || p.getInventory().countItem(ManagerEquipment.item("common_key")) != 1 - zeroCycle) {
                throw new IllegalStateException("Zero-wait key debit or cooldown incorrect");
            }
            previousZeroId = zeroClaim.id();
        }
        // With no keys left, reserving must throw. The empty catch records the expected failure.
        try { runtime.loot().reserve(p, "chest." + zeroId, "smoke_mob", 0, zeroPos);
            throw new IllegalStateException("Zero-wait crate opened without another key"); }
        catch (IllegalArgumentException expected) { }
        gateId = zeroId; gatePos = zeroPos;
        // Two fresh keys for the gate test. verify expects 1 left after the first delayed
        // delivery, and verifyDelayedEnd expects 0 after the second.
        p.getInventory().add(new ItemStack(ManagerEquipment.item("common_key"), 2));
        runtime.openChest(p, gatePos);
        // Twenty more openings must not add reservations or deliver early. The check expects both
        // keys kept and exactly one pending claim.
        for (int rapid = 0; rapid < 20; rapid++) runtime.openChest(p, gatePos);
        if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 2 || runtime.loot().pending(p.getUUID()).size() != 1) {
            throw new IllegalStateException("Chest delivered before its animation or duplicated a reservation");
        }
        ZianManager.LOGGER.info("Zian Manager zero-wait keyed crate smoke passed: two immediate openings, one key each, no opening without key");
        // verifyRestart later expects a locked crate facing east here. It can pass only if the
        // block is put back from the stored spec.
        level.setBlockAndUpdate(keyChest, Blocks.AIR.defaultBlockState());
    }

    /**
     * Fills all main inventory slots so a crate reward has nowhere to go. In either game mode it
     * must land as item entities exactly once, with no reward screen opened.
     */
    public static void directOverflow(ManagerRuntime runtime, ServerPlayer p, boolean creative) throws Exception {
        var backup = new ArrayList<ItemStack>();
        // Copies each slot before overwriting it with a full cobblestone stack. The finally block
        // puts these copies back.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) { backup.add(p.getInventory().getItem(i).copy());
            p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64)); }
        var old = p.gameMode.getGameModeForPlayer();
        p.gameMode.changeGameModeForPlayer(creative ? GameType.CREATIVE : GameType.SURVIVAL);
        UUID id = UUID.randomUUID();
        BlockPos pos = p.blockPosition().offset(2, 0, 2);
        try {
            p.serverLevel().setBlockAndUpdate(pos, ManagerBlocks.CRATES.get("loot_common_crate").get().defaultBlockState());
            // This spec is built without a block id or facing, so the crate is opened at the given
            // position with a 10-second wait.
            runtime.store().put(new Definitions.ChestSpec(id, "minecraft:overworld", pos.getX(), pos.getY(), pos.getZ(), "smoke_mob", 10));
            var claim = runtime.loot().reserve(p, "chest." + id, "smoke_mob", 10, pos);
            runtime.loot().deliver(p, claim.id());
            int floor = 0;
            for (Entity entity : p.serverLevel().getAllEntities()) {
                // Only item entities tagged with this claim's id are counted, so other drops in
                // the level do not affect the total.
                if (entity instanceof ItemEntity item && item.getPersistentData().getString("ZianManagerClaim").equals(claim.id().toString())) floor += item.getItem().getCount();
            }
            // Exactly two dropped items, the claim no longer pending, and a running wait together
            // show that the overflow was delivered once and recorded.
            if (floor != 2 || runtime.loot().pending(p.getUUID()).stream().anyMatch(c -> c.id().equals(claim.id())) || runtime.loot().remaining(p, "chest." + id, 10) <= 0) {
                throw new IllegalStateException("Full inventory overflow did not deliver exactly once");
            }
            // Opening again during the wait must not drop the reward a second time. The floor
            // count is taken again and compared.
            runtime.openChest(p, pos);
            int again = 0;
            for (Entity entity : p.serverLevel().getAllEntities()) if (entity instanceof ItemEntity item && item.getPersistentData().getString("ZianManagerClaim").equals(claim.id().toString())) again += item.getItem().getCount();
            if (again != floor) throw new IllegalStateException("Repeated opening duplicated floor loot");
            // Reads the runtime's private sessions map by reflection. An entry for this player
            // would mean a reward screen was opened.
            Field sessions = ManagerRuntime.class.getDeclaredField("sessions");
            sessions.setAccessible(true);
            if (((Map<?, ?>) sessions.get(runtime)).containsKey(p.getUUID())) throw new IllegalStateException("Chest opened a reward screen session");
        } finally {
            // Runs on success and on failure, so the player always gets the backed-up inventory
            // and the earlier game mode back.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) p.getInventory().setItem(i, backup.get(i));
            p.gameMode.changeGameModeForPlayer(old);
        }
        // Cleanup of the spec and block runs only after all checks passed, since a thrown check
        // skips these lines.
        runtime.store().remove("chest", id.toString());
        p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        ZianManager.LOGGER.info("Zian Manager direct chest smoke passed: no UI, inventory overflow, no duplicate; creative={}", creative);
    }

    /**
     * Second stage, which needs the fields written by setup. Runtime failures are rethrown as
     * IllegalStateException, so the method declares no checked exceptions.
     */
    public static void verify(ManagerRuntime runtime, ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        try {
            // One common key left and nothing pending means the first gate reservation was
            // delivered after its delay and used one of the two keys.
            if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 1 || !runtime.loot().pending(p.getUUID()).isEmpty()) {
                throw new IllegalStateException("First delayed key delivery did not finish");
            }
            // Opening the gate again must start a new delayed delivery, not deliver at once, so
            // the key count must still be 1 here.
            runtime.openChest(p, gatePos);
            if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 1) {
                throw new IllegalStateException("Second chest delivered before animation");
            }
        }
        catch (Exception failure) { throw new IllegalStateException(failure); }
        // Walks the 3x3 plane. The protected corner must still be stone and the other eight
        // positions must be air.
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            BlockPos pos = wall.offset(dx, dy, 0);
            if (pos.equals(protectedBlock)) {
                if (!level.getBlockState(pos).is(Blocks.STONE)) throw new IllegalStateException("Hammer bypassed block protection");
            } else if (!level.getBlockState(pos).isAir()) throw new IllegalStateException("Hammer did not mine its complete plane");
        }
        if (!level.getBlockState(behind).is(Blocks.STONE)) throw new IllegalStateException("Hammer mined deeper than one block");
        // Eight real breaks cost eight durability. The cancelled protected block must not add
        // wear. This assumes the hammer is still in the main hand from setup.
        if (p.getMainHandItem().getDamageValue() != 8) throw new IllegalStateException("Hammer durability must follow real block breaks");
        verifyRestart(runtime, p);
        ZianManager.LOGGER.info("Zian Manager equipment smoke passed: tier damage, abilities/cooldowns, protected 3x3x1, matching single-use key and preview preservation");
    }

    /**
     * Final stage: both gate keys must now be spent. It then removes the gate chest spec and
     * block, and releases the protected wall block.
     */
    public static void verifyDelayedEnd(ManagerRuntime runtime, ServerPlayer p) throws IOException {
        // Both gate keys used and nothing pending means the second delayed delivery also finished.
        if (p.getInventory().countItem(ManagerEquipment.item("common_key")) != 0 || !runtime.loot().pending(p.getUUID()).isEmpty()) {
            throw new IllegalStateException("Delayed second key delivery failed");
        }
        // Removes the chest spec by the stored id. The block itself is cleared on the next line.
        runtime.store().remove("chest", gateId.toString());
        p.serverLevel().setBlockAndUpdate(gatePos, Blocks.AIR.defaultBlockState());
        protectedBlock = null;
        ZianManager.LOGGER.info("Chest animation gate passed: no early delivery, 20 rapid clicks one reservation, two delayed key deliveries");
    }

    /**
     * Reads the saved spec for KEY_CHEST and compares the world block, its facing and the crate's
     * wait against what setup stored.
     */
    public static void verifyRestart(ManagerRuntime runtime, ServerPlayer p) {
        // A missing spec means the keyed crate was not saved in the configuration.
        Definitions.ChestSpec spec = runtime.store().data().chests().get(KEY_CHEST);
        if (spec == null || !spec.block().equals("zianmanager:locked_common_crate")) {
            throw new IllegalStateException("Crate kind missing from saved configuration");
        }
        BlockPos pos = new BlockPos(spec.x(), spec.y(), spec.z());
        var state = p.serverLevel().getBlockState(pos);
        if (!state.is(ManagerBlocks.CRATES.get("locked_common_crate").get())
                || state.getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.EAST) {
            throw new IllegalStateException("Crate restoration changed kind/orientation");
        }
        // A positive remaining wait shows that the delivery made in setup was recorded for this
        // player and crate.
        if (runtime.loot().remaining(p, "chest." + KEY_CHEST, 10) <= 0) {
            throw new IllegalStateException("Key chest receipt/cooldown missing");
        }
    }

    /**
     * Every weapon buff checked here must last 600 ticks (30 seconds) at exactly the given
     * amplifier, where 0 is level I.
     */
    private static void expectEffect(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        if (!player.hasEffect(effect) || player.getEffect(effect).getDuration() != 600
                || player.getEffect(effect).getAmplifier() != amplifier) {
            throw new IllegalStateException("Weapon buff incorrect");
        }
    }

    /**
     * Counts FlameBolt entities in the whole level. Comparing counts before and after use shows
     * how many bolts a use spawned.
     */
    private static long countBolts(ServerLevel level) {
        long count = 0;
        for (Entity entity : level.getAllEntities()) if (entity instanceof ManagerEquipment.FlameBolt) count++;
        return count;
    }

    /**
     * Starts from 1.0 for the player's own attack damage and adds every attack-damage modifier on
     * the stack. A single modifier of 8 gives 9.0.
     */
    private static void checkDamage(ItemStack stack, double expected) {
        double total = 1.0;
        for (var entry : stack.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers()) {
            if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)) total += entry.modifier().amount();
        }
        // Uses exact double equality, so the modifier amounts must sum to the expected value
        // without rounding.
        if (total != expected) {
            throw new IllegalStateException("Weapon base damage is " + total + ", expected " + expected);
        }
    }
}
