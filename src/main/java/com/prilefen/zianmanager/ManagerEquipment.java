/*
 * Collects the mod's items in ALL and the item register, registers the flame bolt and tide
 * projectile types, and adds a block-break listener for area tools. Keys, power weapons, the altar
 * trident and area tools are added from the static block, which ends by calling
 * ImportedGear.register; other classes such as ManagerBlocks also add their items through add. A
 * power weapon's use calls Power.activate, which checks and stores a per-player cooldown in
 * persistent data, applies buffs and may launch a FlameBolt or strike along a sonic ray. The
 * trident charges a throw that becomes a TideProjectile, and areaBreak widens each break made with
 * an AreaTool into a 3×3 plane.
 */
package com.prilefen.zianmanager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's items (keys, weapons with powers, area tools, imported gear, crate items) and the powers' projectiles. */
public final class ManagerEquipment {
    private ManagerEquipment() {}

    /**
     * Key of the compound in the player's persistent data that holds one ready-time per power
     * name.
     */
    private static final String POWERS = "ZianManagerPowers";
    /**
     * Tier of every power weapon; weapon subtracts its damage bonus so each listed damage stays
     * the total.
     */
    private static final Tier WEAPON_TIER = Tiers.NETHERITE;
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ZianManager.MODID);
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, ZianManager.MODID);
    /** Every item of the mod by id, in registration order. */
    public static final Map<String, DeferredHolder<Item, ? extends Item>> ALL = new LinkedHashMap<>();

    /**
     * The bolt uses a 0.25 box; the trident projectile below uses 0.5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlameBolt>> BOLT = ENTITIES.register("flame_bolt",
            () -> EntityType.Builder.<FlameBolt>of(FlameBolt::new, MobCategory.MISC).sized(0.25F, 0.25F).build("flame_bolt"));
    public static final DeferredHolder<EntityType<?>, EntityType<TideProjectile>> TIDE_PROJECTILE = ENTITIES.register("tide_projectile",
            () -> EntityType.Builder.<TideProjectile>of(TideProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tide_projectile"));

    static {
        // One key per rarity; each FlavorKey keeps its rarity for the tooltip.
        for (String rarity : List.of("common", "rare", "epic", "legendary")) add(rarity + "_key", () -> new FlavorKey(rarity));
        // Damage is what the tooltip shows: the player's 1 plus the item's modifier.
        weapon("warrior_reskin", 11, Power.WARRIOR);
        // Worked example for warrior_reskin above: 11 − 1 − 4 = 6, and createAttributes adds the
        // netherite bonus of 4 back, so the modifier is 10 and with the player's base 1 the
        // tooltip shows 11.
        weapon("necromancer_reskin", 9, Power.NECROMANCER);
        weapon("ninja_reskin", 10, Power.NINJA);
        weapon("chainsaw", 11, Power.CHAINSAW);
        weapon("flame_spear", 7, Power.FLAME);
        weapon("void_staff", 8, Power.SONIC);
        weapon("gladiator_sword", 10, Power.GLADIATOR);
        weapon("altar_ancientblade", 9, Power.ANCIENT);
        weapon("altar_dragonrend", 9, Power.DRAGON);
        weapon("altar_withersym", 9, Power.WITHER);
        weapon("altar_omen", 10, Power.OMEN);
        // The trident keeps the vanilla trident attributes and gets 500 uses.
        add("altar_tide", () -> new TideTrident(new Item.Properties().durability(500).attributes(TridentItem.createAttributes())));
        // Four diamond hammers, one per color, mining pickaxe blocks with a base damage of 5.
        for (String color : List.of("blue", "green", "grey", "red")) areaTool(color + "_hammer", Tiers.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE, 5.0F);
        areaTool("altar_ampick", Tiers.NETHERITE, BlockTags.MINEABLE_WITH_PICKAXE, 5.0F);
        areaTool("altar_amaxe", Tiers.NETHERITE, BlockTags.MINEABLE_WITH_AXE, 7.0F);
        ImportedGear.register();
    }

    /**
     * The holder from the item register is stored under the same id, so ALL and the item registry
     * share keys.
     */
    static void add(String id, Supplier<? extends Item> item) { ALL.put(id, ITEMS.register(id, item)); }

    private static void weapon(String id, int damage, Power power) {
        // Attack speed −2.4 against the player's base 4 leaves 1.6 attacks per second.
        add(id, () -> new AbilitySword(power, new Item.Properties()
                .attributes(SwordItem.createAttributes(WEAPON_TIER, damage - 1 - (int) WEAPON_TIER.getAttackDamageBonus(), -2.4F))));
    }

    private static void areaTool(String id, Tier tier, TagKey<Block> blocks, float damage) {
        // DiggerItem.createAttributes adds the tier's damage bonus to the given base, so the same
        // 5.0 gives a netherite tool more damage than a diamond one.
        add(id, () -> new AreaTool(tier, blocks, new Item.Properties().attributes(DiggerItem.createAttributes(tier, damage, -3.0F))));
    }

    public static Item item(String id) {
        DeferredHolder<Item, ? extends Item> holder = ALL.get(id);
        // Unknown ids throw instead of returning null; get also needs the item register to have
        // run.
        if (holder == null) throw new IllegalArgumentException("Objeto desconocido: " + id);
        return holder.get();
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        ENTITIES.register(bus);
        // Low priority: protections run first, and a cancelled centre breaks nothing around it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, ManagerEquipment::areaBreak);
    }

    /** A power: its cooldown and the buffs it gives, each for 30 seconds; FLAME and SONIC also strike. */
    public enum Power {
        WARRIOR(90, buff(MobEffects.DAMAGE_BOOST, 0), buff(MobEffects.DAMAGE_RESISTANCE, 1)),
        NECROMANCER(90, buff(MobEffects.REGENERATION, 1), buff(MobEffects.DAMAGE_BOOST, 0)),
        NINJA(90, buff(MobEffects.MOVEMENT_SPEED, 1), buff(MobEffects.JUMP, 1)),
        CHAINSAW(90, buff(MobEffects.DIG_SPEED, 1), buff(MobEffects.DAMAGE_BOOST, 0)),
        /**
         * FLAME and SONIC carry no buffs; their effect is the strike in activate.
         */
        FLAME(20),
        SONIC(30),
        GLADIATOR(60, buff(MobEffects.REGENERATION, 0), buff(MobEffects.ABSORPTION, 0), buff(MobEffects.DAMAGE_BOOST, 0)),
        /**
         * Absorption amplifier 4 is level V.
         */
        ANCIENT(60, buff(MobEffects.REGENERATION, 0), buff(MobEffects.ABSORPTION, 4)),
        DRAGON(60, buff(MobEffects.DAMAGE_BOOST, 0), buff(MobEffects.ABSORPTION, 0)),
        WITHER(60, buff(MobEffects.DAMAGE_BOOST, 1)),
        OMEN(60, buff(MobEffects.REGENERATION, 0), buff(MobEffects.ABSORPTION, 1)),
        TIDE(60, buff(MobEffects.REGENERATION, 0), buff(MobEffects.DAMAGE_BOOST, 0));

        public final int seconds;
        private final List<MobEffectInstance> buffs;

        /**
         * List.of copies the varargs into an unmodifiable list; a power with no buffs gets an
         * empty list.
         */
        Power(int seconds, MobEffectInstance... buffs) { this.seconds = seconds; this.buffs = List.of(buffs); }

        private static MobEffectInstance buff(Holder<MobEffect> effect, int amplifier) { return new MobEffectInstance(effect, 600, amplifier); }

        /**
         * Fires the power unless its cooldown (epoch ms under the power's name in the player's
         * persistent data) is still running: buffs, strike, one point of wear, item cooldown.
         */
        boolean activate(ServerPlayer player, InteractionHand hand, ItemStack stack) {
            // getCompound gives a fresh empty tag when the key is missing, which is why the tag is
            // put back below; getLong gives 0 for an unused power, so a first use is always ready.
            CompoundTag powers = player.getPersistentData().getCompound(POWERS);
            long now = System.currentTimeMillis(), ready = powers.getLong(name());
            if (now < ready) {
                // The remaining time is rounded up to whole seconds: 1500 ms left shows 2 s, 1000
                // ms shows 1 s.
                player.displayClientMessage(Component.literal("Poder en recarga: " + (ready - now + 999) / 1000 + " s").withStyle(ChatFormatting.RED), true);
                return false;
            }
            // The ready-time is wall-clock epoch milliseconds, so the cooldown keeps running while
            // the player is offline.
            powers.putLong(name(), now + seconds * 1000L);
            player.getPersistentData().put(POWERS, powers);
            // The trident keeps no item cooldown, so that it can still be thrown.
            if (this != TIDE) player.getCooldowns().addCooldown(stack.getItem(), seconds * 20);
            // Each buff is copied because the player ticks the added instance down, and the enum's
            // shared instances must keep their full 600 ticks.
            for (MobEffectInstance buff : buffs) player.addEffect(new MobEffectInstance(buff));
            if (this == FLAME) {
                FlameBolt bolt = new FlameBolt(player.level(), player);
                // Aimed along the player's pitch and yaw at speed 1.6 with 0.5 inaccuracy.
                bolt.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.6F, 0.5F);
                player.level().addFreshEntity(bolt);
            } else if (this == SONIC) {
                // The ray runs 16 blocks from the eyes along the look vector.
                Vec3 eye = player.getEyePosition(), reach = player.getLookAngle().scale(16.0D);
                // The search box covers the ray, inflated by one block; 256 is the squared reach,
                // 16 × 16, and only living entities that are alive qualify.
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, eye.add(reach),
                        player.getBoundingBox().expandTowards(reach).inflate(1.0D), target -> target instanceof LivingEntity && target.isAlive(), 256.0D);
                // A miss still spends the cooldown and the wear.
                if (hit != null) hit.getEntity().hurt(player.damageSources().sonicBoom(player), 10.0F);
            }
            // Each successful activation wears one point off the stack in the given hand.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            return true;
        }
    }

    /** A sword whose use fires its power; the wither blade also withers what it hits. */
    public static final class AbilitySword extends SwordItem {
        public final Power power;

        AbilitySword(Power power, Item.Properties properties) { super(WEAPON_TIER, properties); this.power = power; }

        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // On the client the player is not a ServerPlayer, so the result there is pass; on the
            // server a fired power gives consume and a refused one pass.
            return player instanceof ServerPlayer server && power.activate(server, hand, stack)
                    ? InteractionResultHolder.consume(stack) : InteractionResultHolder.pass(stack);
        }

        @Override public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            super.postHurtEnemy(stack, target, attacker);
            if (power == Power.WITHER) target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
        }
    }

    /** The altar trident: its use buffs and charges a throw; the throw is a TideProjectile. */
    public static final class TideTrident extends TridentItem {
        TideTrident(Item.Properties properties) { super(properties); }

        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // The power's result is ignored: buffs fire when ready, and the vanilla use below
            // starts the charge either way, even during the cooldown.
            if (player instanceof ServerPlayer server) Power.TIDE.activate(server, hand, player.getItemInHand(hand));
            return super.use(level, player, hand);
        }

        @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
            // Short charges and riptide stay vanilla.
            if (!(user instanceof Player player) || level.isClientSide || getUseDuration(stack, user) - timeLeft < 10
                    || EnchantmentHelper.getTridentSpinAttackStrength(stack, player) > 0.0F) {
                super.releaseUsing(stack, level, user, timeLeft);
                return;
            }
            // The stack wears before it is copied into the projectile, so the thrown trident
            // carries the new damage.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            TideProjectile tide = new TideProjectile(level, player, stack);
            // Thrown at speed 2.5 with 1.0 inaccuracy.
            tide.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.5F, 1.0F);
            // In creative the stack stays in the inventory and only creative players can pick the
            // projectile up.
            if (player.hasInfiniteMaterials()) tide.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            level.addFreshEntity(tide);
            // Otherwise the held stack leaves the inventory; the projectile holds its copy for
            // pickup.
            if (!player.hasInfiniteMaterials()) player.getInventory().removeItem(stack);
        }
    }

    /** The thrown altar trident, carrying the thrown stack (enchantments included) for its pickup. */
    public static final class TideProjectile extends ThrownTrident {
        /**
         * Constructor the entity type uses for spawning and loading.
         */
        public TideProjectile(EntityType<? extends TideProjectile> type, Level level) { super(type, level); }

        TideProjectile(Level level, LivingEntity owner, ItemStack stack) {
            this(TIDE_PROJECTILE.get(), level);
            setOwner(owner);
            setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
            // A copy, so the projectile's stack is separate from the inventory stack removed after
            // the throw.
            setPickupItemStack(stack.copy());
            // ThrownTrident reads loyalty from its stack only in its own constructor and on load.
            CompoundTag saved = new CompoundTag();
            addAdditionalSaveData(saved);
            readAdditionalSaveData(saved);
        }
    }

    /** The flame spear's bolt: sets what it hits on fire. */
    public static final class FlameBolt extends ThrowableItemProjectile {
        public FlameBolt(EntityType<? extends FlameBolt> type, Level level) { super(type, level); }

        FlameBolt(Level level, LivingEntity owner) { super(BOLT.get(), owner, level); }

        /**
         * The fire charge is the item drawn for the bolt.
         */
        @Override protected Item getDefaultItem() { return Items.FIRE_CHARGE; }

        @Override protected void onHitEntity(EntityHitResult hit) {
            Entity target = hit.getEntity();
            // Burns the target for 5 s and deals 6 thrown damage credited to the bolt's owner.
            target.igniteForSeconds(5.0F);
            target.hurt(damageSources().thrown(this, getOwner()), 6.0F);
        }

        @Override protected void onHit(HitResult hit) {
            // super.onHit dispatches to onHitEntity or the block hook first; the bolt is then
            // removed on the server, so it ends at its first hit of either kind.
            super.onHit(hit);
            if (!level().isClientSide) discard();
        }
    }

    /** A key of one rarity; it opens the locked crates of that rarity. */
    public static final class FlavorKey extends Item {
        private final String rarity;

        /**
         * Keys stack to 16.
         */
        FlavorKey(String rarity) { super(new Item.Properties().stacksTo(16)); this.rarity = rarity; }

        @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // Any rarity other than rare, epic or legendary reads as comunes.
            String kind = switch (rarity) { case "rare" -> "raros"; case "epic" -> "épicos"; case "legendary" -> "legendarios"; default -> "comunes"; };
            lines.add(Component.literal("Abre los cofres cerrados " + kind + ".").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Hammers and altar tools: a real break also breaks the rest of the 3×3 plane facing the player. */
    public static final class AreaTool extends DiggerItem {
        /**
         * No behaviour of its own; areaBreak recognises area tools by this type.
         */
        AreaTool(Tier tier, TagKey<Block> blocks, Item.Properties properties) { super(tier, blocks, properties); }
    }

    /**
     * Players whose area break is running; the breaks made inside it fire BreakEvent again, and
     * this set keeps them from spreading further.
     */
    private static final Set<UUID> BREAKING = new HashSet<>();

    /**
     * Each block of the plane is broken through the player's own break, so protections are asked
     * for each one and the tool wears one point per block really broken.
     */
    private static void areaBreak(BlockEvent.BreakEvent event) {
        // Leaves unless a server player breaks with an AreaTool in the main hand and is not
        // already inside an area break; add returns false for a UUID already present.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.getMainHandItem().getItem() instanceof AreaTool tool)
                || !BREAKING.add(player.getUUID())) return;
        try {
            // A pitch beyond 45° up or down picks the horizontal plane; otherwise the plane is
            // across the facing axis, so a player facing north (Z axis) gets offsets (a, b, 0), a
            // vertical 3×3 in x and y.
            Direction.Axis axis = Math.abs(player.getXRot()) > 45.0F ? Direction.Axis.Y : player.getDirection().getAxis();
            BlockPos centre = event.getPos();
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                BlockPos pos = switch (axis) { case X -> centre.offset(0, a, b); case Y -> centre.offset(a, 0, b); case Z -> centre.offset(a, b, 0); };
                // The hand is re-read for each block: once the tool breaks or is swapped,
                // held.is(tool) fails and the rest is skipped.
                ItemStack held = player.getMainHandItem();
                // The centre is left to the original break, and blocks the tool cannot harvest,
                // such as stone for the axe, are skipped.
                if (!pos.equals(centre) && held.is(tool) && held.isCorrectToolForDrops(player.serverLevel().getBlockState(pos)))
                    player.gameMode.destroyBlock(pos);
            }
        } finally {
            // Removed in finally, so an exception never leaves the player shut out of later area
            // breaks.
            BREAKING.remove(player.getUUID());
        }
    }
}
