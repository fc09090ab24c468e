/*
 * Loads per-NPC trade offers from a JSON file, opens a trader menu for permitted players standing
 * near the NPC, and runs an admin editing flow over the network. Offers are stored as encoded item
 * strings, which rows decodes into stacks and the label methods turn into display text. Admin
 * editing is a token session: show records an Edit holding the NPC's current revision and sends a
 * payload, then action consumes that session, checks the revision, rebuilds the offer list, writes
 * the whole file and bumps the revision. The constructor sets the static instance that get and
 * handles read, so it must run before them.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.NpcTradeData;
import com.prilefen.zianmanager.permission.ManagerPermissions;
import com.prilefen.zianmanager.reward.LootService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Administration of NPC trade offers used by the Manager trader menu. */
public final class NpcTrading {
	/**
	 * Set only after a successful load in the constructor; until then get throws and handles
	 * returns false.
	 */
	private static NpcTrading instance;

	private final Path file;
	/**
	 * Replaced as a whole on each saved edit, after the file write, so a failed write leaves the
	 * in-memory offers as they were.
	 */
	private NpcTradeData.Data data;
	/**
	 * Decoded stacks for one offer row; the compact constructor copies every stack, so later
	 * changes to the passed stacks do not reach the row.
	 */
	public record Stacks(List<ItemStack> payments, List<ItemStack> results) {
		public Stacks {
			payments = payments.stream().map(ItemStack::copy).toList();
			results = results.stream().map(ItemStack::copy).toList();
		}
	}

	/**
	 * One admin's pending editor session: the token the client must echo, the NPC, an expiry in
	 * epoch millis, the NPC revision when the editor was shown, and an optional prepared offer.
	 */
	private record Edit(UUID token, UUID npc, long until, long revision, NpcTradeData.Offer draft) {}
	/**
	 * Keyed by admin UUID, so showing the editor again replaces that admin's earlier session and
	 * its token.
	 */
	private final Map<UUID, Edit> edits = new HashMap<>();
	/**
	 * Per-NPC counter bumped after each saved change; it lives only in memory, so every NPC reads
	 * 0 after a restart. Menus and sessions compare against it to notice changes made since they
	 * opened.
	 */
	private final Map<UUID, Long> revisions = new HashMap<>();

	public NpcTrading(Path file) throws IOException {
		this.file = file;
		try {
			// A null result is treated as no file yet and yields an empty schema-2 store.
			JsonObject raw = AtomicJson.read(file, JsonObject.class, null);
			data = raw == null ? new NpcTradeData.Data(2, Map.of()) : NpcTradeData.decode(raw);
			// Schema 1 content is first copied to a timestamped backup beside the file, then the
			// decoded data is rewritten in place.
			if (raw != null && raw.get("schema").getAsInt() == 1) {
				AtomicJson.write(file.resolveSibling("npc_trades-v1-backup-" + System.currentTimeMillis() + ".json"), raw);
				AtomicJson.write(file, data);
			}
			instance = this;
		} catch (RuntimeException failure) {
			throw new IOException("Comercios ilegibles; archivo conservado", failure);
		}
	}

	public static NpcTrading get() { return Objects.requireNonNull(instance, "Comercios no disponibles"); }
	public boolean has(UUID npc) { return !data.npcs().getOrDefault(npc, List.of()).isEmpty(); }
	public long revision(UUID npc) { return revisions.getOrDefault(npc, 0L); }

	/**
	 * Trading needs both the npc and the trade permission; the false argument is passed to
	 * ManagerPermissions unchanged.
	 */
	public static boolean allowed(ServerPlayer player) {
		return ManagerPermissions.allows(player.createCommandSourceStack(), "npc", false)
				&& ManagerPermissions.allows(player.createCommandSourceStack(), "trade", false);
	}

	/**
	 * Throws rather than returning a flag, so callers fold the check into their existing error
	 * handling.
	 */
	private static void admin(ServerPlayer player) {
		if (!ManagerPermissions.allows(player.createCommandSourceStack(), "admin", true)) {
			throw new IllegalArgumentException("Necesitas zianmanager.admin");
		}
	}

	/**
	 * Accepts the NPC only if it has a spec in the runtime store, is a live DialogueNpc in the
	 * player's level and lies within 6 blocks; 36.0 is the squared distance, 6 × 6.
	 */
	private static ManagerNpcs.DialogueNpc entity(ServerPlayer player, UUID npc) {
		Definitions.NpcSpec spec = ManagerRuntime.get().store().data().npcs().get(npc);
		Entity entity = player.serverLevel().getEntity(npc);
		if (spec == null || !(entity instanceof ManagerNpcs.DialogueNpc manager) || !manager.isAlive()
				|| manager.distanceToSqr(player) > 36.0D) {
			throw new IllegalArgumentException("Acércate al NPC para configurar o comerciar");
		}
		return manager;
	}

	public void open(ServerPlayer player, UUID npc) {
		if (!allowed(player) || player.isSpectator()) throw new IllegalArgumentException("No tienes permiso para comerciar");
		ManagerNpcs.DialogueNpc manager = entity(player, npc);
		if (!has(npc)) throw new IllegalArgumentException("Este NPC no tiene ofertas");
		List<Stacks> rows = rows(player, npc);
		// One short label per stored offer in the same order as rows, so summary i describes row
		// i.
		List<String> summaries = data.npcs().getOrDefault(npc, List.of()).stream().map(row -> shortLabel(player,row)).toList();
		player.closeContainer();
		// The menu receives the revision current at opening; the extra buffer carries the summary
		// count and each summary with a 96-character limit, which shortLabel's output never
		// exceeds.
		player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new NpcTradeMenu(id, inventory, manager, revision(npc), rows, summaries), manager.getDisplayName()), buffer -> {
			buffer.writeVarInt(summaries.size());
			for (String summary : summaries) buffer.writeUtf(summary, 96);
		});
	}

	/**
	 * Decodes every stored offer; read throws on any invalid stack, so one bad entry fails the
	 * whole list.
	 */
	public List<Stacks> rows(ServerPlayer player, UUID npc) {
		return data.npcs().getOrDefault(npc, List.of()).stream().map(row ->
				new Stacks(row.payments().stream().map(text -> read(player, text)).toList(),
				row.results().stream().map(text -> read(player, text)).toList())).toList();
	}

	/**
	 * Shows only the first payment and first result plus a count of the rest, e.g. two payments
	 * and one result gives "3 × Emerald +1 → 1 × Sword"; text over 96 characters is cut to 95 plus
	 * an ellipsis, giving at most 96.
	 */
	public String shortLabel(ServerPlayer player, NpcTradeData.Offer row) {
		String text = label(player, row.payments().getFirst()) + (row.payments().size() > 1 ? " +" + (row.payments().size() - 1) : "")
				+ " → " + label(player, row.results().getFirst()) + (row.results().size() > 1 ? " +" + (row.results().size() - 1) : "");
		return text.length() > 96 ? text.substring(0, 95) + "…" : text;
	}

	private static ItemStack read(ServerPlayer player, String encoded) {
		ItemStack stack = LootService.item(player, encoded);
		check(stack); return stack;
	}

	/**
	 * Rejects empty stacks and counts outside 1 to the item's maximum stack size.
	 */
	private static void check(ItemStack stack) {
		if (stack.isEmpty() || stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize()) {
			throw new IllegalArgumentException("Usa una pila válida, entre 1 y el máximo del objeto");
		}
	}

	/**
	 * Encodes a validated stack through its registry-aware saved form and rejects encodings longer
	 * than 32768 characters.
	 */
	private static String snapshot(ServerPlayer player, ItemStack stack) {
		check(stack); String encoded = stack.save(player.registryAccess()).toString();
		if (encoded.length() > 32768) throw new IllegalArgumentException("Objeto demasiado grande");
		return encoded;
	}

	/**
	 * An empty string gives a placeholder; control characters in the hover name become spaces and
	 * names over 96 characters are cut with an ellipsis.
	 */
	private static String label(ServerPlayer player, String encoded) {
		if (encoded.isEmpty()) return "ninguno";
		ItemStack stack = read(player, encoded);
		String name = stack.getHoverName().getString().replaceAll("[\\p{Cntrl}]", " ");
		if (name.length() > 96) name = name.substring(0, 96) + "…";
		return stack.getCount() + " × " + name;
	}

	/**
	 * Full label listing every payment and result joined with " + ", used by the editor payload
	 * rather than the menu.
	 */
	private String label(ServerPlayer player, NpcTradeData.Offer row) {
		return row.payments().stream().map(stack -> label(player, stack)).collect(Collectors.joining(" + "))
				+ " → " + row.results().stream().map(stack -> label(player, stack)).collect(Collectors.joining(" + "));
	}

	public void edit(ServerPlayer admin, UUID npc) { admin(admin); entity(admin, npc); show(admin, npc, null, ""); }

	/**
	 * Prunes expired sessions, issues a fresh token valid for 300 seconds and sends the editor
	 * payload; the stored revision is the one the next action must still match.
	 */
	private void show(ServerPlayer admin, UUID npc, NpcTradeData.Offer draft, String notice) {
		edits.entrySet().removeIf(entry -> entry.getValue().until() < System.currentTimeMillis());
		UUID token = UUID.randomUUID();
		edits.put(admin.getUUID(), new Edit(token, npc, System.currentTimeMillis() + 300_000, revision(npc), draft));
		JsonObject payload = new JsonObject();
		payload.addProperty("type", "npc_trades"); payload.addProperty("token", token.toString());
		// entity runs again here, so the admin must still be near the NPC or show throws.
		payload.addProperty("title", "Comercio · " + entity(admin, npc).getDisplayName().getString());
		payload.addProperty("notice", notice); payload.addProperty("draft", draft == null ? "" : label(admin, draft));
		JsonArray offers = new JsonArray();
		for (NpcTradeData.Offer row : data.npcs().getOrDefault(npc, List.of())) offers.add(label(admin, row));
		payload.add("offers", offers);
		JsonArray slots = new JsonArray();
		// Eight slot entries: 0-3 map to draft payments and 4-7 to draft results; slots with no
		// stack stay empty objects so the array length stays 8.
		for (int slot = 0; slot < 8; slot++) {
			JsonObject item = new JsonObject();
			String encoded = draft == null ? "" : slot < 4 ? (slot < draft.payments().size() ? draft.payments().get(slot) : "")
					: (slot - 4 < draft.results().size() ? draft.results().get(slot - 4) : "");
			if (!encoded.isEmpty()) {
				ItemStack stack = read(admin, encoded);
				item.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
				item.addProperty("count", stack.getCount()); item.addProperty("name", label(admin, encoded));
			}
			slots.add(item);
		}
		payload.add("draftSlots", slots);
		ManagerNetwork.send(admin, payload.toString());
	}

	/**
	 * True only when this player's stored token matches; expiry is left to action.
	 */
	public static boolean handles(ServerPlayer player, UUID token) { return instance != null && instance.edits.containsKey(player.getUUID()) && instance.edits.get(player.getUUID()).token().equals(token); }

	public void action(ServerPlayer admin, ManagerNetwork.Action action) {
		Edit session = edits.get(admin.getUUID());
		// Unknown tokens, mismatched tokens and expired sessions are dropped without any reply.
		if (session == null || !session.token().equals(action.token()) || session.until() < System.currentTimeMillis()) return;
		// The session is removed before any work, so each token works once; paths that continue
		// call show, which issues a new one.
		edits.remove(admin.getUUID());
		try {
			admin(admin); entity(admin, session.npc());
			// A revision change since the editor opened means another save happened, so the action
			// is refused rather than applied to a list the admin did not see.
			if (session.revision() != revision(session.npc())) throw new IllegalArgumentException("Otro administrador cambió las ofertas; revisa la lista actualizada");
			ArrayList<NpcTradeData.Offer> offers = new ArrayList<>(data.npcs().getOrDefault(session.npc(), List.of()));
			if (action.operation().equals("trade_prepare")) {
				ArrayList<String> payments = new ArrayList<>(), results = new ArrayList<>();
				// Hotbar slots 1-4 hold payments and 6-9 hold results; slot 5 is skipped.
				for (int slot = 0; slot < 4; slot++) {
					// Inventory indices 0-3 and 5-8 are read; index 4, the fifth hotbar slot, is
					// never used.
					ItemStack payment = admin.getInventory().getItem(slot), result = admin.getInventory().getItem(slot + 5);
					if (!payment.isEmpty()) payments.add(snapshot(admin, payment));
					if (!result.isEmpty()) results.add(snapshot(admin, result));
				}
				NpcTradeData.Offer draft = new NpcTradeData.Offer(payments, results);
				show(admin, session.npc(), draft, "Revisa las pilas antes de guardar; la ranura 5 se ignora");
				return;
			}
			if (action.operation().equals("trade_add")) {
				// Adding needs a draft made by trade_prepare in this session and is capped at 64
				// offers per NPC.
				if (session.draft() == null || offers.size() >= 64) throw new IllegalArgumentException("Prepara una oferta; máximo 64 por NPC");
				offers.add(session.draft());
			} else if (action.operation().equals("trade_remove")) {
				// action.json must be an object with an integer index into the current offer list.
				int index = JsonParser.parseString(action.json()).getAsJsonObject().get("index").getAsInt();
				if (index < 0 || index >= offers.size()) throw new IllegalArgumentException("Oferta inexistente");
				offers.remove(index);
			} else if (action.operation().equals("trade_refresh")) { show(admin, session.npc(), session.draft(), ""); return; }
			else throw new IllegalArgumentException("Acción inválida");
			// LinkedHashMap keeps the existing NPC order; an empty list drops the NPC's entry, so
			// has then returns false.
			LinkedHashMap<UUID, List<NpcTradeData.Offer>> updated = new LinkedHashMap<>(data.npcs());
			if (offers.isEmpty()) updated.remove(session.npc()); else updated.put(session.npc(), offers);
			NpcTradeData.Data next = new NpcTradeData.Data(2, updated);
			String json = AtomicJson.GSON.toJson(next);
			// The saved file is capped at 16 MiB.
			if (json.getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024) {
				throw new IllegalArgumentException("Archivo de comercios demasiado grande; reduce los datos de las ofertas");
			}
			// The file is written before data and the revision change, so a failed write leaves
			// both untouched. Open menus for this NPC are then closed because their rows and
			// revision are out of date.
			AtomicJson.writeEncoded(file, json); data = next; revisions.merge(session.npc(), 1L, Long::sum);
			for (ServerPlayer player : admin.getServer().getPlayerList().getPlayers()) {
				if (player.containerMenu instanceof NpcTradeMenu menu && session.npc().equals(menu.npcId())) player.closeContainer();
			}
			show(admin, session.npc(), null, "Ofertas guardadas · intercambios ilimitados");
		} catch (Exception error) {
			admin.sendSystemMessage(Messages.format(Component.literal(error.getMessage() == null ? "No se pudo guardar" : error.getMessage())));
			try { show(admin, session.npc(), session.draft(), error.getMessage()); } catch (Exception ignored) {}
		}
	}
}
