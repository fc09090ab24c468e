/*
 * Runs a one-shot, server-side smoke test of multi-item NPC trading when an environment variable
 * enables it. After enough ticks it checks that the world is a disposable localhost one, spawns a
 * test NPC and fake players, and rewrites the trade file with a fresh NpcTrading load between
 * scenarios. It then drives editor actions and NpcTradeMenu clicks, asserting inventory outcomes
 * through check, where the first failure aborts the run. A marker file written on success lets a
 * second run detect a restart and verify that the saved offer persisted. Whatever the outcome, the
 * server is halted once the run ends.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.NpcTradeData;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * State survives across ticks: done makes the test run once, ticks delays it, and checks counts
 * the assertions that passed, for the pass log and marker file.
 */
public final class NpcTradeSmoke {
  private boolean done;
  private int ticks;
  private int checks;

  public NpcTradeSmoke() {
    // The listener is registered only when the variable equals exactly "true"; otherwise
    // constructing this does nothing.
    if ("true".equals(System.getenv("ZIAN_NPC_TRADE_SMOKE"))) NeoForge.EVENT_BUS.addListener(this::tick);
  }

  /**
   * A failed check throws rather than returning, so the rest of tick is skipped. Only passing
   * checks are counted.
   */
  private void check(boolean valid, String message) {
    if (!valid) throw new IllegalStateException(message);
    checks++;
  }

  /**
   * A fixed id, so a rerun finds and discards the previous NPC entity, and the stored spec and
   * trade rows key onto the same UUID.
   */
  private static final UUID NPC = UUID.fromString("00000000-0000-0000-0000-000000000521");

  private void tick(ServerTickEvent.Post event) {
    // Short-circuiting stops ticks from growing once done is set, and the body first runs on the
    // 25th post-tick. Setting done before any work means a throwing run is never retried.
    if (done || ++ticks < 25) return;
    done = true;
    MinecraftServer server = event.getServer();
    try {
      Path world = server.getWorldPath(LevelResource.ROOT);
      // The test overwrites npc_trades.json and grants op, so it refuses to run unless the world
      // path carries the marker and the server binds to loopback.
      if (!world.toAbsolutePath().toString().contains("npc-trade-smoke")
          || !"127.0.0.1".equals(server.getLocalIp())) throw new IllegalStateException("Disposable localhost npc-trade-smoke world required");
      Path base = world.resolve("data/zianmanager");
      Path file = base.resolve("npc_trades.json");
      boolean restart = Files.exists(base.resolve("multi-trade-passed.json"));
      // On a restart this reads the rows before anything rewrites the file. The three payments
      // expected here match the saved offer written at the end of a passing run.
      if (restart) check(NpcTrading.get().rows(fake(server.overworld(), 520), NPC).getFirst().payments().size() == 3,
          "Multi-item offer lost after restart");

      ManagerRuntime runtime = ManagerRuntime.get();
      ServerLevel level = server.overworld();
      ServerPlayer p = fake(level, 520);
      BlockPos pos = level.getSharedSpawnPos();
      p.moveTo(pos.getX(), pos.getY() + 3, pos.getZ(), 0, 0);
      // Removing any leftover entity with this UUID lets the newly created NPC take the same id.
      Entity old = level.getEntity(NPC);
      if (old != null) old.discard();
      runtime.store().put(new Definitions.NpcSpec(NPC, "minecraft:overworld",
          new Definitions.Point(p.getX(), p.getY(), p.getZ(), 0), "Herrero de pruebas", "Prueba de conjuntos",
          "alaric_zafiro", "Hablar", "", 0));
      ManagerNpcs.DialogueNpc npc = ManagerNpcs.NPC.get().create(level);
      npc.setUUID(NPC);
      npc.moveTo(p.position());
      level.addFreshEntity(npc);

      // Three payments (4 raw iron, 2 diamonds, 3 keys) and two rewards (2 gold, and a hammer with
      // a name, lore and Unbreaking III) whose components later checks compare exactly.
      ItemStack iron = new ItemStack(Items.RAW_IRON, 4);
      ItemStack diamond = new ItemStack(Items.DIAMOND, 2);
      ItemStack key = new ItemStack(ManagerEquipment.item("common_key"), 3);
      ItemStack gold = new ItemStack(Items.GOLD_INGOT, 2);
      ItemStack hammer = new ItemStack(ManagerEquipment.item("blue_hammer"));
      hammer.set(DataComponents.CUSTOM_NAME, Component.literal("Martillo del trueque"));
      hammer.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Recompensa del mercader"))));
      hammer.enchant(server.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
          .getHolderOrThrow(Enchantments.UNBREAKING), 3);

      // Builds a schema-1 file with payment, extra and result keys. Loading it must yield 2
      // payments and 1 result, rewrite the schema to 2, and leave a backup whose name starts with
      // the checked prefix.
      JsonObject legacy = new JsonObject(); legacy.addProperty("schema", 1);
      JsonObject legacyNpcs = new JsonObject(); JsonArray legacyRows = new JsonArray(); JsonObject legacyRow = new JsonObject();
      legacyRow.addProperty("payment", save(p, iron)); legacyRow.addProperty("extra", save(p, diamond));
      legacyRow.addProperty("result", save(p, gold)); legacyRows.add(legacyRow); legacyNpcs.add(NPC.toString(), legacyRows);
      legacy.add("npcs", legacyNpcs); Path legacyFile = base.resolve("legacy-multi-test.json");
      // The constructed instance is not kept; the calls that follow go through NpcTrading.get(),
      // so each reload in this method relies on get() returning the newest instance.
      AtomicJson.write(legacyFile, legacy); new NpcTrading(legacyFile);
      NpcTrading.Stacks migrated = NpcTrading.get().rows(p, NPC).getFirst();
      check(migrated.payments().size() == 2 && migrated.results().size() == 1, "Legacy offer changed");
      check(AtomicJson.read(legacyFile, JsonObject.class, null).get("schema").getAsInt() == 2, "Legacy schema not upgraded");
      try (Stream<Path> files = Files.list(base)) {
        check(files.anyMatch(f -> f.getFileName().toString().startsWith("npc_trades-v1-backup-")), "Migration backup missing");
      }

      // Empty schema-2 data, so the editor tests start with no offers for the NPC.
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of()));
      new NpcTrading(file);
      boolean denied = false;
      // Only IllegalArgumentException counts as the expected denial. Any other exception
      // propagates and fails the run.
      try { NpcTrading.get().edit(p, NPC); } catch (IllegalArgumentException expected) { denied = true; }
      check(denied, "Ordinary player can configure");
      server.getPlayerList().op(p.getGameProfile());

      // Layout for capture: slots 0-2 hold payments, slot 3 is empty, slot 4 holds a barrier stack
      // as separator, and slots 5-6 hold rewards. The check message numbers these slots from one.
      p.getInventory().clearContent();
      p.getInventory().setItem(0, iron.copy()); p.getInventory().setItem(1, diamond.copy());
      p.getInventory().setItem(2, key.copy());
      p.getInventory().setItem(4, new ItemStack(Items.BARRIER, 12));
      p.getInventory().setItem(5, gold.copy());
      p.getInventory().setItem(6, hammer.copy());
      NpcTrading.get().edit(p, NPC);
      // The editor token is read from private state, and it is read again after trade_prepare
      // because the next action needs the current value.
      UUID token = token(p);
      NpcTrading.get().action(p, new ManagerNetwork.Action(token, "trade_prepare", "{}"));
      token = token(p);
      NpcTrading.get().action(p, new ManagerNetwork.Action(token, "trade_add", "{}"));
      check(NpcTrading.get().rows(p, NPC).getFirst().payments().size() == 3
          && NpcTrading.get().rows(p, NPC).getFirst().results().size() == 2, "Slots 1-4 / 6-9 not captured correctly");
      // Capturing must copy rather than take: the 12 barriers and the hammer stay in place.
      check(p.getInventory().getItem(4).getCount() == 12 && p.getInventory().getItem(6).getCount() == 1,
          "Capture consumed items or separator");

      // Replays the token already used by trade_add. The row count must stay 1.
      NpcTrading.get().action(p, new ManagerNetwork.Action(token, "trade_add", "{}"));
      check(NpcTrading.get().rows(p, NPC).size() == 1, "Editor token replay duplicated offer");
      server.getPlayerList().deop(p.getGameProfile());
      new NpcTrading(file);

      // A plain ServerPlayer rather than a FakePlayer, sharing p's connection, so open() goes
      // through the normal menu path. The check expects 44 slots, with the hammer preview at slot
      // 5.
      ServerPlayer real = new ServerPlayer(server, level, new GameProfile(UUID.fromString(
          "00000000-0000-0000-0000-000000000523"), "MultiMenuOpen"), ClientInformation.createDefault());
      real.connection = p.connection; real.moveTo(npc.position());
      NpcTrading.get().open(real, NPC);
      check(real.containerMenu instanceof NpcTradeMenu, "Real player menu did not open");
      check(real.containerMenu.slots.size() == 44
          && real.containerMenu.getSlot(5).getItem().is(hammer.getItem()), "Opened menu did not synchronize all preview slots");
      try {
        // Found by reflection so this compiles without that API. NoSuchMethodException means the
        // method is absent and the check is skipped, while other reflection failures still fail
        // the run.
        Object view = real.containerMenu.getClass().getMethod("getBukkitView").invoke(real.containerMenu);
        check(view != null, "Opened Youer custom view missing");
        ZianManager.LOGGER.info("NPC_MULTI_TRADE_YOUER_VIEW {}", view.getClass().getName());
      } catch (NoSuchMethodException ignored) {
        // Plain servers have no Bukkit view to check.
      }
      real.closeContainer();
      // Built directly with container id 7 and the current revision, then set as p's open menu so
      // the menu's ownership and validity checks see it.
      NpcTradeMenu menu = menu(p, npc);
      p.containerMenu = menu;
      // Payment previews fill slots 0-3 and reward previews fill slots 4-7. Here slot 0 shows 4
      // iron, slot 2 shows 3 keys, and the unused fourth payment slot is empty.
      check(menu.getSlot(0).getItem().getCount() == 4 && menu.getSlot(2).getItem().getCount() == 3
          && menu.getSlot(3).getItem().isEmpty(), "Payment previews wrong");
      check(ItemStack.isSameItemSameComponents(menu.getSlot(5).getItem(), hammer), "Output preview lost components");
      inputs(p, iron, diamond, key);
      List<ItemStack> before = snapshot(p);
      // Pickup, swap and shift-click on all eight preview slots must neither move items nor leave
      // anything on the cursor.
      for (int i = 0; i < 8; i++) {
        menu.clicked(i, 0, ClickType.PICKUP, p);
        menu.clicked(i, 0, ClickType.SWAP, p);
        check(menu.quickMoveStack(p, i).isEmpty(), "Preview moved by shift-click");
      }
      check(same(p, before) && menu.getCarried().isEmpty(), "Preview extraction changed inventory");
      // Button 64 executes the selected trade, and true means it succeeded. Buttons -1 and 65 are
      // rejected further down.
      check(menu.clickMenuButton(p, 64), "3-to-2 trade rejected");
      check(count(p, Items.RAW_IRON) == 0 && count(p, Items.DIAMOND) == 0
          && count(p, key.getItem()) == 0, "Not all payments charged");
      check(count(p, Items.GOLD_INGOT) == 2 && count(p, hammer.getItem()) == 1, "Not all rewards delivered");
      check(find(p, hammer.getItem()).isPresent()
          && ItemStack.isSameItemSameComponents(find(p, hammer.getItem()).orElseThrow(), hammer), "Reward data changed");

      // Two keys where three are required. The trade must fail with status 2 and change nothing,
      // even though the other payments are present.
      inputs(p, iron, diamond, key.copyWithCount(2));
      before = snapshot(p);
      check(!menu.clickMenuButton(p, 64) && menu.status() == 2 && same(p, before), "Missing last payment partially executed");

      p.getInventory().clearContent();
      // All 36 slots are full and each payment slot holds 64, so paying frees no slot. The trade
      // must fail with status 3 without taking any payment.
      for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
      p.getInventory().setItem(0, iron.copyWithCount(64));
      p.getInventory().setItem(1, diamond.copyWithCount(64));
      p.getInventory().setItem(2, key.copyWithCount(64));
      before = snapshot(p);
      check(!menu.clickMenuButton(p, 64) && menu.status() == 3 && same(p, before), "Full inventory consumed a payment");
      // One free slot cannot hold both rewards, so the trade must refuse before inserting the
      // first one.
      p.getInventory().setItem(35, ItemStack.EMPTY);
      before = snapshot(p);
      check(!menu.clickMenuButton(p, 64) && same(p, before),
          "First reward inserted before discovering second reward cannot fit");
      p.getInventory().setItem(35, new ItemStack(Items.COBBLESTONE, 64));
      // Exact payments empty slots 0-2, which then receive the rewards. Cobblestone stays at 33
      // slots × 64 = 2112.
      p.getInventory().setItem(0, iron.copy()); p.getInventory().setItem(1, diamond.copy());
      p.getInventory().setItem(2, key.copy());
      check(menu.clickMenuButton(p, 64) && count(p, hammer.getItem()) == 1
          && count(p, Items.COBBLESTONE) == 2112, "Freed payment slots not used safely");

      // Six hundred repeats show there is no use limit. inputs clears the inventory each time, so
      // the counts are per trade.
      for (int i = 0; i < 600; i++) {
        inputs(p, iron, diamond, key);
        check(menu.clickMenuButton(p, 64) && count(p, Items.GOLD_INGOT) == 2
            && count(p, hammer.getItem()) == 1, "Unlimited bundled trade failed at " + i);
      }
      inputs(p, iron, diamond, key); before = snapshot(p);
      // Twenty blocks away, stillValid must be false and the trade refused. The player is moved
      // back afterwards.
      p.moveTo(p.getX() + 20, p.getY(), p.getZ());
      check(!menu.stillValid(p) && !menu.clickMenuButton(p, 64) && same(p, before), "Remote trade executed");
      p.moveTo(npc.position());

      ServerPlayer other = fake(level, 522);
      // The menu belongs to p, so another player pressing its button must not trade from p's
      // inventory.
      check(!menu.clickMenuButton(other, 64) && same(p, before), "Another player used owner's menu");
      check(!menu.clickMenuButton(p, -1) && !menu.clickMenuButton(p, 65) && same(p, before),
          "Invalid button executed a trade");
      // Closing must neither return nor destroy the unspent payments left in the inventory.
      menu.removed(p);
      check(same(p, before), "Closing changed unspent materials");

      // Payments iron, iron, diamond, key; rewards 1 gold, 2 gold and two hammers. Below, 3 iron
      // in slot 0 plus 5 in slot 10 make the 8 required, so iron ends at 0, gold at 3, and the
      // hammers land in separate slots.
      NpcTradeData.Offer four = new NpcTradeData.Offer(List.of(save(p, iron), save(p, iron), save(p, diamond), save(p, key)),
          List.of(save(p, gold.copyWithCount(1)), save(p, gold), save(p, hammer), save(p, hammer)));
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(four))));
      new NpcTrading(file);
      menu = menu(p, npc); p.containerMenu = menu;
      inputs(p, iron.copyWithCount(3), diamond, key);
      p.getInventory().setItem(10, iron.copyWithCount(5));
      check(menu.clickMenuButton(p, 64) && count(p, Items.RAW_IRON) == 0
          && count(p, Items.GOLD_INGOT) == 3 && count(p, hammer.getItem()) == 2,
          "4-to-4 aggregation or nonstackable delivery failed");

      NpcTradeData.Offer reverse = new NpcTradeData.Offer(List.of(save(p, iron), save(p, diamond)),
          List.of(save(p, gold), save(p, key), save(p, hammer)));
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(reverse))));
      new NpcTrading(file);
      menu = menu(p, npc); p.containerMenu = menu;
      inputs(p, iron, diamond);
      check(menu.clickMenuButton(p, 64) && count(p, key.getItem()) == 3
          && count(p, hammer.getItem()) == 1, "2-to-3 trade failed");

      // A payment carrying a custom name must reject a plain key and accept the named one.
      ItemStack named = key.copy();
      named.set(DataComponents.CUSTOM_NAME, Component.literal("Llave de misión"));
      NpcTradeData.Offer restricted = new NpcTradeData.Offer(List.of(save(p, named)), List.of(save(p, gold)));
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(restricted))));
      new NpcTrading(file);
      menu = menu(p, npc); p.containerMenu = menu;
      inputs(p, key); before = snapshot(p);
      check(!menu.clickMenuButton(p, 64) && same(p, before), "Named payment accepted generic key");
      inputs(p, named);
      check(menu.clickMenuButton(p, 64) && count(p, Items.GOLD_INGOT) == 2, "Correct named payment rejected");

      // One requirement carries only a name and the other only lore, and the player holds a key
      // with both plus a name-only key. Success needs the key with both to fill the lore
      // requirement, so a greedy match of the name first would fail.
      ItemStack nameOnly = key.copyWithCount(1);
      nameOnly.set(DataComponents.CUSTOM_NAME, Component.literal("Llave especial"));
      ItemStack loreOnly = key.copyWithCount(1);
      loreOnly.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Marca de misión"))));
      ItemStack both = nameOnly.copy();
      both.set(DataComponents.LORE, loreOnly.get(DataComponents.LORE));
      NpcTradeData.Offer overlap = new NpcTradeData.Offer(List.of(save(p, nameOnly), save(p, loreOnly)), List.of(save(p, gold)));
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(overlap))));
      new NpcTrading(file);
      menu = menu(p, npc); p.containerMenu = menu;
      inputs(p, both, nameOnly);
      check(menu.clickMenuButton(p, 64) && count(p, key.getItem()) == 0
          && count(p, Items.GOLD_INGOT) == 2, "Overlapping component predicates allocated the same item incorrectly");

      // The four-payment offer needs 8 iron, but only 4 are present. Refusing shows that one stack
      // is not counted for both iron prices.
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(four))));
      new NpcTrading(file);
      menu = menu(p, npc); p.containerMenu = menu;
      inputs(p, iron, diamond, key); before = snapshot(p);
      check(!menu.clickMenuButton(p, 64) && same(p, before), "Duplicate prices counted same stack twice");

      server.getPlayerList().op(p.getGameProfile());
      NpcTrading.get().edit(p, NPC);
      // Removing offer 0 changes the NPC's trades, so the menu built with the older revision must
      // stop being valid.
      NpcTrading.get().action(p, new ManagerNetwork.Action(token(p), "trade_remove", "{\"index\":0}"));
      check(!menu.stillValid(p) && !menu.clickMenuButton(p, 64) && same(p, before), "Stale edited offer executed");
      server.getPlayerList().deop(p.getGameProfile());

      // A 3-to-2 offer left on disk. The restart check at the top of tick reads it.
      NpcTradeData.Offer saved = new NpcTradeData.Offer(List.of(save(p, iron), save(p, diamond), save(p, key)),
          List.of(save(p, gold), save(p, hammer)));
      AtomicJson.write(file, new NpcTradeData.Data(2, Map.of(NPC, List.of(saved))));
      new NpcTrading(file);
      // Written only after every check passes, so its presence marks a complete run and triggers
      // the restart branch next time.
      AtomicJson.write(base.resolve("multi-trade-passed.json"), Map.of("checks", checks, "restart", restart,
          "unlimitedTrades", 600, "maxPayments", 4, "maxRewards", 4, "schema", 2,
          "version", ModList.get().getModContainerById("zianmanager").orElseThrow().getModInfo().getVersion().toString()));
      ZianManager.LOGGER.info("NPC_MULTI_TRADE_SMOKE_PASS checks={} restart={} unlimited=600", checks, restart);
    } catch (Throwable error) {
      ZianManager.LOGGER.error("NPC_MULTI_TRADE_SMOKE_FAILED", error);
      try { Files.writeString(server.getWorldPath(LevelResource.ROOT).resolve("multi-trade-failed.txt"), error.toString()); }
      catch (Exception ignored) {}
    } finally { server.halt(false); }
  }

  /**
   * A three-digit n fills the UUID's last group to twelve digits. The connection's private channel
   * field is set to a netty EmbeddedChannel, giving packets sent to the fake player an in-memory
   * channel.
   */
  private static ServerPlayer fake(ServerLevel level, int n) throws Exception {
    FakePlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(
        "00000000-0000-0000-0000-000000000" + n), "MultiTrade" + n));
    Field f = Connection.class.getDeclaredField("channel"); f.setAccessible(true);
    f.set(p.connection.getConnection(), new EmbeddedChannel());
    return p;
  }

  /**
   * Serializes with the player's registry access into a tag string, the form the offers and the
   * legacy rows store.
   */
  private static String save(ServerPlayer p, ItemStack s) { return s.save(p.registryAccess()).toString(); }

  /**
   * Takes rows and revision from the current NpcTrading, with one label for each row.
   */
  private static NpcTradeMenu menu(ServerPlayer p, ManagerNpcs.DialogueNpc npc) {
    List<NpcTrading.Stacks> rows = NpcTrading.get().rows(p, NPC);
    return new NpcTradeMenu(7, p.getInventory(), npc, NpcTrading.get().revision(NPC),
        rows, Collections.nCopies(rows.size(), "Oferta de prueba"));
  }

  /**
   * Clears the whole inventory, then places copies from slot 0 on, so the caller's template stacks
   * are never changed.
   */
  private static void inputs(ServerPlayer p, ItemStack... stacks) {
    p.getInventory().clearContent();
    for (int i = 0; i < stacks.length; i++) p.getInventory().setItem(i, stacks[i].copy());
  }

  /**
   * Copies only the INVENTORY_SIZE main slots, so later changes to the inventory cannot alter the
   * snapshot.
   */
  private static List<ItemStack> snapshot(ServerPlayer p) {
    ArrayList<ItemStack> result = new ArrayList<>();
    for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) result.add(p.getInventory().getItem(i).copy());
    return result;
  }

  private static boolean same(ServerPlayer p, List<ItemStack> before) {
    // ItemStack.matches compares item, count and components, so any change to a stack fails the
    // comparison.
    for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (!ItemStack.matches(before.get(i), p.getInventory().getItem(i))) return false;
    return true;
  }

  private static Optional<ItemStack> find(ServerPlayer p, Item item) {
    // Returns the first main-inventory stack of the item, in slot order.
    return IntStream.range(0, Inventory.INVENTORY_SIZE).mapToObj(i -> p.getInventory().getItem(i))
        .filter(stack -> stack.is(item)).findFirst();
  }

  private static int count(ServerPlayer p, Item item) {
    // Sums counts over the main slots only.
    return IntStream.range(0, Inventory.INVENTORY_SIZE).map(i -> p.getInventory().getItem(i).is(item)
        ? p.getInventory().getItem(i).getCount() : 0).sum();
  }

  /**
   * Reads the private edits map, keyed by player UUID, and calls the session's token(). With no
   * open edit session, edit is null and getClass throws, so edit must be called first.
   */
  private static UUID token(ServerPlayer p) throws Exception {
    Field f = NpcTrading.class.getDeclaredField("edits"); f.setAccessible(true);
    Object edit = ((Map<?, ?>) f.get(NpcTrading.get())).get(p.getUUID());
    Method m = edit.getClass().getDeclaredMethod("token"); m.setAccessible(true);
    return (UUID) m.invoke(edit);
  }
}
