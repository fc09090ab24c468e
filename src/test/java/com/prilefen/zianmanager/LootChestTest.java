/*
 * Drives the loot-chest flow through ManagerFixture's server. Before each test an admin builds the
 * loot table "cofre" from the emeralds in hand, and chest() places a crate and saves a chest page
 * that points at that table. Tests then call runtime.openChest, advance ticks and read pages and
 * inventories. They check keys, the 30-tick wait before delivery, one claim per burst of openings,
 * drops when the inventory is full, and the claims page with its review step.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.reward.RewardClaim;
import com.prilefen.zianmanager.reward.RewardJournal;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 5: loot chests with keys, the delivery delay, overflow drops, the rewards page, loot tables. */
class LootChestTest extends ManagerFixture {
    /**
     * Made an op in the setup below; chest() and the table edits act through this player's pages.
     */
    ServerPlayer admin;

    /**
     * One roll, not independent, and add_hand turns the held stack of three emeralds into the
     * table's entry, which is why each unedited delivery in these tests adds exactly three
     * emeralds.
     */
    @BeforeEach
    void table() {
        admin = join("Admin", true);
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 3));
        command(admin, "zianmanager open loot cofre");
        act(admin, "save", "id", "cofre", "rolls", 1, "independent", false);
        act(admin, "add_hand", "id", "cofre");
    }

    /**
     * The block comes from ManagerBlocks.CRATES by id and faces east; the first test checks the
     * stored facing and the block state restored after a restart against this same value.
     */
    BlockState crate(String id) {
        return ManagerBlocks.CRATES.get(id).get().defaultBlockState().setValue(ManagerBlocks.DungeonChest.FACING, Direction.EAST);
    }

    /** The admin looks at the crate and saves it on the chest page. */
    UUID chest(String crate, int x, int minutes) {
        level.setBlockAndUpdate(new BlockPos(x, 65, 2), crate(crate));
        admin.moveTo(x + 0.5, 64, 0.5, 0, 0);
        command(admin, "zianmanager open chest");
        // The id is sent empty, and the page sent back after the save carries the chest's id in
        // its "id" field; the tests pass 0 minutes for the chest that may be reopened at once.
        act(admin, "save", "id", "", "reward", "cofre", "cooldownMinutes", minutes);
        return UUID.fromString(field(page(admin), "id"));
    }

    static int count(ServerPlayer player, String equipment) { return player.getInventory().countItem(ManagerEquipment.item(equipment)); }

    static int emeralds(ServerPlayer player) { return player.getInventory().countItem(Items.EMERALD); }

    @Test
    void aLockedCrateAsksForItsKeyAndTakesItOnceWhenTheLidHasOpened() throws Exception {
        UUID id = chest("locked_common_crate", 0, 10);
        BlockPos pos = new BlockPos(0, 65, 2);
        assertEquals("east", runtime.store().data().chests().get(id).facing());
        ServerPlayer bob = join("Bob", false);
        // With no key, and then with only a rare key, Bob gets a "Necesitas" message each time and
        // no claim. With two common keys one claim is made, and reserving again for "chest." plus
        // the id returns that same claim rather than a second one.
        runtime.openChest(bob, pos);
        bob.getInventory().add(new ItemStack(ManagerEquipment.item("rare_key")));
        runtime.openChest(bob, pos);
        assertEquals(2, told(bob).stream().filter(m -> m.contains("Necesitas")).count());
        assertTrue(runtime.loot().pending(bob.getUUID()).isEmpty());

        bob.getInventory().add(new ItemStack(ManagerEquipment.item("common_key"), 2));
        runtime.openChest(bob, pos);
        RewardClaim claim = runtime.loot().pending(bob.getUUID()).getFirst();
        assertEquals(claim.id(), runtime.loot().reserve(bob, "chest." + id, "cofre", 10, pos).id());
        // Only one block event is recorded, so the repeated reserve did not open the lid again.
        assertEquals(List.of(pos + " 1 1"), level.blockEvents, "the lid opens");
        // Nothing is taken during the first 29 ticks. After the 30th, an explicit deliver still
        // leaves one common key taken, the rare key untouched and three emeralds, so the claim
        // pays once.
        ticks(29);
        assertEquals(2, count(bob, "common_key"), "the preview keeps the key");
        ticks(1);
        runtime.loot().deliver(bob, claim.id());
        assertEquals(1, count(bob, "common_key"));
        assertEquals(1, count(bob, "rare_key"));
        assertEquals(3, emeralds(bob));

        restart();
        assertEquals(crate("locked_common_crate"), level.getBlockState(pos), "the crate is put back with its facing");
    }

    @Test
    void fastOpeningsMakeOneClaimAndAZeroWaitChestCostsAKeyEachTime() {
        chest("locked_common_crate", 0, 0);
        BlockPos pos = new BlockPos(0, 65, 2);
        ServerPlayer bob = join("Bob", false);
        ItemStack renamed = new ItemStack(ManagerEquipment.item("common_key"));
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Mi llave"));
        bob.getInventory().add(new ItemStack(ManagerEquipment.item("common_key")));
        bob.getInventory().add(renamed);
        // Twenty openings one tick apart span 20 ticks, under the 30-tick wait, so they share one
        // claim; ten more ticks reach 30 and pay its three emeralds.
        for (int i = 0; i < 20; i++) {
            runtime.openChest(bob, pos);
            ticks(1);
        }
        assertEquals(1, runtime.loot().pending(bob.getUUID()).size());
        ticks(10);
        assertEquals(3, emeralds(bob));

        command(admin, "zianmanager open loot cofre");
        // Entry 0 is edited to a fixed count of 5 with weight 1, so the next opening pays five: 3
        // + 5 = 8 emeralds, using Bob's second, renamed key.
        act(admin, "entry", "id", "cofre", "index", 0, "min", 5, "max", 5, "weight", 1);
        runtime.openChest(bob, pos);
        ticks(30);
        assertEquals(0, count(bob, "common_key"), "a renamed key opens and is taken too");
        assertEquals(8, emeralds(bob), "the edited table rolls five");
        runtime.openChest(bob, pos);
        assertTrue(runtime.loot().pending(bob.getUUID()).isEmpty(), "no key, no claim");
    }

    @Test
    void aFullInventoryGetsTheLootDroppedAndTaggedOnceWithoutAScreen() {
        chest("loot_common_crate", 0, 10);
        ServerPlayer bob = join("Bob", false);
        // Every main inventory slot holds 64 cobblestone, so the emeralds cannot be added to the
        // inventory.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) bob.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        // With a ten-minute cooldown and only 60 ticks run, the test expects a single stack of
        // three within two blocks of Bob, tagged with a non-empty ZianManagerClaim, and no page
        // sent to him.
        for (int i = 0; i < 2; i++) {
            runtime.openChest(bob, new BlockPos(0, 65, 2));
            ticks(30);
        }
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(bob.blockPosition()).inflate(2));
        assertEquals(1, drops.size());
        assertEquals(3, drops.getFirst().getItem().getCount());
        assertFalse(drops.getFirst().getPersistentData().getString("ZianManagerClaim").isEmpty());
        assertNull(page(bob));
    }

    @Test
    void aClaimLeftPendingIsClaimedOnceAndOneInReviewWaitsForAnAdmin() throws IOException {
        chest("loot_common_crate", 0, 10);
        chest("loot_common_crate", 4, 10);
        ServerPlayer bob = join("Bob", false), eve = join("Eve", false);
        // Eve's claim on the first chest is kept to show that Bob cannot claim it.
        runtime.openChest(bob, new BlockPos(0, 65, 2));
        runtime.openChest(bob, new BlockPos(4, 65, 2));
        runtime.openChest(eve, new BlockPos(0, 65, 2));
        UUID foreign = runtime.loot().pending(eve.getUUID()).getFirst().id();
        List<UUID> claims = runtime.loot().pending(bob.getUUID()).stream().map(RewardClaim::id).toList();
        // Bob leaves before the 30 ticks run, and his two claims are still pending when he
        // returns.
        server.getPlayerList().remove(bob);
        ticks(30);
        stop();
        // While the server is stopped, the journal in claims.json is edited directly to put Bob's
        // second claim in REVIEW with the reason "corte".
        RewardJournal.open(data("claims.json")).phase(claims.get(1), 0, RewardClaim.Phase.REVIEW, "corte");
        start();
        bob = join(bob.getGameProfile(), false);
        command(bob, "zianmanager premios");
        assertEquals(2, page(bob).getAsJsonArray("entries").size());
        act(bob, "claim", "id", foreign);
        act(bob, "claim", "id", claims.get(1));
        assertTrue(page(bob).get("notice").getAsString().contains("revisión"));
        assertEquals(0, emeralds(bob));

        command(admin, "zianmanager open loot cofre");
        // The admin's retry decision, with its evidence, takes the claim out of review, so it can
        // be claimed at the end.
        act(admin, "resolve", "id", "cofre", "claim", claims.get(1), "index", 0, "decision", "retry", "evidence", "revisado");
        // This is the token of the page Bob holds before claiming. Each act sends the newest
        // page's token, so after the claim this one is stale and replaying it must pay nothing.
        UUID used = UUID.fromString(page(bob).get("token").getAsString());
        act(bob, "claim", "id", claims.get(0));
        JsonObject refreshed = page(bob);
        assertEquals(1, refreshed.getAsJsonArray("entries").size());
        assertFalse(refreshed.getAsJsonArray("entries").get(0).getAsJsonObject().get("review").getAsBoolean());
        send(bob, new ManagerNetwork.Action(used, "claim", "{\"id\":\"" + claims.get(0) + "\"}"));
        act(bob, "claim", "id", claims.get(1));
        // Two claims of three emeralds make 6; the replayed token and the foreign claim added
        // nothing.
        assertEquals(6, emeralds(bob), "each claim once");
        assertTrue(runtime.loot().pending(bob.getUUID()).isEmpty());
    }
}
