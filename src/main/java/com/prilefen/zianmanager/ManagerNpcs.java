/*
 * Registers the dialogue NPC entity type and its attributes, and defines the NPC itself. The NPC
 * stands still and cannot be hurt; refresh sets its name and skin from an NpcSpec, and the skin is
 * synced to clients through entity data and saved under "Skin". A main-hand interaction passes the
 * player and the NPC to the runtime's openDialogue.
 */
package com.prilefen.zianmanager;

import com.prilefen.zianmanager.core.Definitions;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The dialogue NPC entity. */
public final class ManagerNpcs {
    private ManagerNpcs() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "zianmanager");
    /**
     * A player-sized box, 0.6 by 1.8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DialogueNpc>> NPC = ENTITIES.register("dialogue_npc",
            () -> EntityType.Builder.of(DialogueNpc::new, MobCategory.MISC).sized(0.6F, 1.8F).build("dialogue_npc"));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        // Living entities need an attribute set; the generic mob attributes are given unchanged.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(NPC.get(), Mob.createMobAttributes().build()));
    }

    /** A still, invulnerable NPC keyed by its NpcSpec's UUID; using it opens the dialogue. */
    public static final class DialogueNpc extends PathfinderMob {
        /**
         * Synced so clients know which skin to draw.
         */
        private static final EntityDataAccessor<String> SKIN = SynchedEntityData.defineId(DialogueNpc.class, EntityDataSerializers.STRING);

        public DialogueNpc(EntityType<? extends DialogueNpc> type, Level level) {
            super(type, level);
            setInvulnerable(true);
            // No AI means it never moves; with persistence required and removeWhenFarAway false it
            // never despawns.
            setNoAi(true);
            setPersistenceRequired();
        }

        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            // Default skin until refresh or a loaded save sets another.
            builder.define(SKIN, "heraldo_real");
        }

        public String skin() { return entityData.get(SKIN); }

        public void refresh(Definitions.NpcSpec spec) {
            // The name shows at all times, not only when looked at.
            setCustomName(Component.literal(spec.name()));
            setCustomNameVisible(true);
            entityData.set(SKIN, spec.skin());
        }

        @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
            // Interaction can arrive once per hand; only the main hand opens the dialogue, and
            // only on the server.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) ManagerRuntime.get().openDialogue(server, this);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        @Override public boolean isPushable() { return false; }

        @Override public boolean removeWhenFarAway(double distance) { return false; }

        @Override public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putString("Skin", skin());
        }

        @Override public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // Saves without the key keep the default skin.
            if (tag.contains("Skin")) entityData.set(SKIN, tag.getString("Skin"));
        }
    }
}
