/*
 * Tests the mod's equipment as a player uses it. Powers buff or strike once and then wait out a
 * cooldown stored in the player's persistent data. A hammer breaks a 3x3 plane but respects other
 * listeners' break refusals. Imported hats and tools match the stats of their vanilla
 * counterparts, and custom tooltips get a bold gold title and a flavor line. A static listener
 * registered at the highest priority cancels breaking the one position held in guarded, which
 * tests set before mining.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** Equipment used the way a player uses it on the stand-in server: powers, hammers, imported gear, tooltips. */
class EquipmentTest extends ManagerFixture {
    /**
     * Static because the listener is registered once for the class; while it is null, no break is
     * refused.
     */
    static BlockPos guarded;

    static {
        // A protection plugin stands here: it refuses the break of one guarded block.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, BlockEvent.BreakEvent.class, event -> {
            if (event.getPos().equals(guarded)) event.setCanceled(true);
        });
    }

    /**
     * Puts a fresh stack of the named item in the main hand and calls its use, returning the stack
     * so a test can read its damage.
     */
    ItemStack use(ServerPlayer player, String id) {
        ItemStack stack = new ItemStack(ManagerEquipment.item(id));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        return stack;
    }

    @Test
    void aPowerBuffsOnceThenWaitsOutItsCooldownKeptByThePlayer() {
        ServerPlayer player = join("ana", false);
        long before = System.currentTimeMillis();
        ItemStack sword = use(player, "gladiator_sword");
        for (var effect : List.of(MobEffects.REGENERATION, MobEffects.ABSORPTION, MobEffects.DAMAGE_BOOST)) {
            MobEffectInstance given = player.getEffect(effect);
            // Each effect lasts 600 ticks at amplifier 0, the lowest level.
            assertEquals(600, given.getDuration());
            assertEquals(0, given.getAmplifier());
        }
        assertTrue(player.getCooldowns().isOnCooldown(sword.getItem()));
        long ready = player.getPersistentData().getCompound("ZianManagerPowers").getLong("GLADIATOR");
        // The ready time stored under GLADIATOR falls about 60,000 ms after the moment of use,
        // bounded on both sides because the exact time of use is unknown.
        assertTrue(ready >= before + 60_000 && ready <= System.currentTimeMillis() + 60_000, "cooldown " + (ready - before));
        // One use costs one point of durability.
        assertEquals(1, sword.getDamageValue());

        // Within the cooldown a second sword fires nothing either: the wait belongs to the player.
        player.removeAllEffects();
        ItemStack second = use(player, "gladiator_sword");
        assertTrue(player.getActiveEffects().isEmpty());
        // The second sword is a new stack and takes no damage, which shows the cooldown is read
        // from the player and not from the item.
        assertEquals(0, second.getDamageValue());
        assertTrue(told(player).getLast().startsWith("Poder en recarga: "), told(player).toString());
    }

    @Test
    void theStaffAndTheSpearStrikeOncePerCooldown() {
        ServerPlayer player = join("bea", false);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        Zombie target = EntityType.ZOMBIE.create(level);
        target.moveTo(0.5, 64, 6.5, 0, 0);
        level.addFreshEntity(target);
        use(player, "void_staff");
        use(player, "void_staff");
        // The zombie stands six blocks ahead. A zombie starts at 20 health, so 10 left means
        // exactly one staff hit landed out of two uses.
        assertEquals(10.0F, target.getHealth());
        use(player, "flame_spear");
        use(player, "flame_spear");
        // Two spear uses create only one flaming projectile.
        assertEquals(1, level.getAllEntities().stream().filter(e -> e instanceof ManagerEquipment.FlameBolt).count());
    }

    @Test
    void aHammerBreaksItsPlaneButNotAGuardedBlockNorDeeper() {
        ServerPlayer player = join("caro", false);
        BlockPos centre = new BlockPos(0, 66, 5);
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) level.setBlockAndUpdate(centre.offset(dx, dy, 0), Blocks.STONE.defaultBlockState());
        // A block one step deeper in z checks that the hammer stays within the plane it hits.
        level.setBlockAndUpdate(centre.offset(0, 0, 1), Blocks.STONE.defaultBlockState());
        // The guarded corner must survive while the other eight blocks of the 3x3 plane break.
        guarded = centre.offset(-1, -1, 0);
        player.moveTo(0.5, 64, 3, 0, 0);
        ItemStack hammer = new ItemStack(ManagerEquipment.item("blue_hammer"));
        player.setItemInHand(InteractionHand.MAIN_HAND, hammer);

        assertTrue(player.gameMode.destroyBlock(centre));
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            BlockPos pos = centre.offset(dx, dy, 0);
            // A stone block must remain exactly at the guarded position and nowhere else in the
            // plane.
            assertEquals(pos.equals(guarded), level.getBlockState(pos).is(Blocks.STONE), pos.toString());
        }
        assertTrue(level.getBlockState(centre.offset(0, 0, 1)).is(Blocks.STONE));
        // Durability drops by 8, one point per block actually broken; the guarded block costs
        // nothing.
        assertEquals(8, hammer.getDamageValue());

        // A refused centre breaks nothing around it.
        level.setBlockAndUpdate(centre.above(), Blocks.STONE.defaultBlockState());
        guarded = centre;
        level.setBlockAndUpdate(centre, Blocks.STONE.defaultBlockState());
        // When the centre itself is refused, destroyBlock returns false and none of the
        // surrounding plane is broken.
        assertFalse(player.gameMode.destroyBlock(centre));
        assertTrue(level.getBlockState(centre.above()).is(Blocks.STONE));
        // Durability stays at 8, so a refused centre costs no damage.
        assertEquals(8, hammer.getDamageValue());
    }

    /**
     * Adds up every attribute modifier on the stack for one attribute, so several modifiers count
     * as their total.
     */
    static double stat(ItemStack stack, Holder<Attribute> attribute) {
        return stack.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers().stream().filter(e -> e.attribute().equals(attribute))
                .mapToDouble(e -> e.modifier().amount()).sum();
    }

    @Test
    void importedHatsAndToolsKeepTheirCounterpartsStats() {
        // Thirty imported hats are expected.
        assertEquals(30, ImportedGear.HATS.size());
        for (String id : ImportedGear.HATS) {
            ItemStack hat = new ItemStack(ManagerEquipment.item(id));
            assertEquals(EquipmentSlot.HEAD, ((ArmorItem) hat.getItem()).getEquipmentSlot(), id);
            assertEquals(new ItemStack(Items.NETHERITE_HELMET).getMaxDamage(), hat.getMaxDamage(), id);
            // Each hat must give 4 armor, 3 toughness and 0.1 knockback resistance, with a
            // netherite helmet's durability.
            assertEquals(List.of(4.0, 3.0, 0.1), List.of(stat(hat, Attributes.ARMOR), stat(hat, Attributes.ARMOR_TOUGHNESS),
                    stat(hat, Attributes.KNOCKBACK_RESISTANCE)), id);
        }
        assertEquals(20, ImportedGear.TOOLS.size());
        List<BlockState> blocks = List.of(Blocks.STONE.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.DIRT.defaultBlockState());
        for (String id : ImportedGear.TOOLS) {
            ItemStack tool = new ItemStack(ManagerEquipment.item(id)), vanilla = new ItemStack(ImportedGear.VANILLA.get(id));
            // Each imported tool has 75 more durability than its vanilla counterpart. Its damage,
            // speed, enchantability and mining speed on stone, logs and dirt must match exactly.
            assertEquals(vanilla.getMaxDamage() + 75, tool.getMaxDamage(), id);
            assertEquals(stat(vanilla, Attributes.ATTACK_DAMAGE), stat(tool, Attributes.ATTACK_DAMAGE), id);
            assertEquals(stat(vanilla, Attributes.ATTACK_SPEED), stat(tool, Attributes.ATTACK_SPEED), id);
            assertEquals(vanilla.getItem().getEnchantmentValue(), tool.getItem().getEnchantmentValue(), id);
            for (BlockState block : blocks) assertEquals(vanilla.getDestroySpeed(block), tool.getDestroySpeed(block), id);
            // Only ids ending in pickaxe may mine obsidian for drops.
            assertEquals(id.endsWith("pickaxe"), tool.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), id);
        }
    }

    /**
     * Reads tooltip lines with an empty context, no player and the normal flag.
     */
    List<Component> tooltip(Item item) { return new ItemStack(item).getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL); }

    @Test
    void tooltipsGetABoldTitleAndTheFlavorLine() {
        List<Component> hat = tooltip(ManagerEquipment.item("hat_wizard"));
        assertTrue(hat.getFirst().getStyle().bold());
        // The first line, the item name, is bold and gold.
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GOLD), hat.getFirst().getStyle().getColor());
        assertEquals("Una promesa de protección acompaña cada paso.", hat.get(1).getString());
        assertEquals("Forjado para escribir tu próxima aventura.", tooltip(ManagerEquipment.item("reimagined_frost_axe")).get(1).getString());
        // A key has its own line and no flavor line; vanilla items are left alone.
        assertEquals(List.of("zianmanager:rare_key", "Abre los cofres cerrados raros."), tooltip(ManagerEquipment.item("rare_key")).stream().map(Component::getString).toList());
        // Vanilla items are untouched, so the diamond's name is not bold.
        assertFalse(tooltip(Items.DIAMOND).getFirst().getStyle().bold());
    }
}
