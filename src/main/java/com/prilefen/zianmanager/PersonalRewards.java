/*
 * Lists a player's pending reward claims through a token-guarded session and lets the player claim
 * one at a time. show checks permission, throttles fetches to one per 150 ms, pages up to 128
 * incomplete claims oldest first, and stores a session of the shown claim ids that are not under
 * review. claim consumes that session, accepts only ids from it, delivers through the loot
 * service, then clears the throttle and reshows the list with a notice. Sessions and throttle
 * times are static maps keyed by player UUID, emptied per player by forget and entirely by clear.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.permission.ManagerPermissions;
import com.prilefen.zianmanager.reward.RewardClaim;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Player-side surface for personal rewards. */
public final class PersonalRewards {
	/**
	 * ids holds only claims not marked for review, so review entries are listed but cannot be
	 * claimed.
	 */
	private record Session(UUID token,long expires,Set<UUID>ids){}
	private static final Map<UUID,Session>sessions=new HashMap<>();
	/**
	 * Earliest epoch-millis time at which each player may fetch the list again.
	 */
	private static final Map<UUID,Long>requests=new HashMap<>();
	private PersonalRewards(){}
	public static boolean handles(ServerPlayer player,UUID token){Session session=sessions.get(player.getUUID());return session!=null&&session.token().equals(token);}
	public static void forget(UUID player){sessions.remove(player);requests.remove(player);}
	public static void clear(){sessions.clear();requests.clear();}
	public static void open(ServerPlayer player){show(player,"");}
	private static boolean allowed(ServerPlayer player){return ManagerPermissions.allows(player.createCommandSourceStack(),"loot",false);}

	private static void show(ServerPlayer player,String notice){
		try{
			if(!allowed(player)) throw new IllegalArgumentException("No tienes acceso a las recompensas");
			long now=System.currentTimeMillis();
			// A fetch within 150 ms of the last one returns without sending anything, leaving the
			// earlier session in place.
			if(now<requests.getOrDefault(player.getUUID(),0L)) return;
			requests.put(player.getUUID(),now+150L);
			List<RewardClaim> pending=ManagerRuntime.get().loot().pending(player.getUUID());
			LinkedHashSet<UUID>ids=new LinkedHashSet<>(); JsonArray entries=new JsonArray();
			// A bounded page keeps the packet size bounded.
			for(RewardClaim claim:pending.stream().filter(value->!value.complete()).sorted(Comparator.comparingLong(RewardClaim::created)).limit(128).toList()){
				JsonObject entry=new JsonObject(); entry.addProperty("id",claim.id().toString());
				entry.addProperty("reference",ManagerRuntime.get().loot().reference(player.getUUID(),claim.id())); entry.addProperty("origin",claim.trainer()); entry.addProperty("review",claim.review()); entries.add(entry);
				if(!claim.review()) ids.add(claim.id());
			}
			// The session lasts 120 seconds and keeps an immutable copy of the claimable ids.
			UUID token=UUID.randomUUID(); sessions.put(player.getUUID(),new Session(token,now+120_000L,Set.copyOf(ids)));
			JsonObject payload=new JsonObject(); payload.addProperty("type","personal_rewards"); payload.addProperty("token",token.toString());
			payload.addProperty("notice",notice); payload.add("entries",entries); ManagerNetwork.send(player,payload.toString());
		}catch(Exception error){player.sendSystemMessage(Messages.format(Component.literal(error.getMessage()==null?"No se pudieron consultar tus premios":error.getMessage())));}
	}

	public static void claim(ServerPlayer player,UUID token,String operation,String body){
		// Removed up front, so a token is spent whether the claim succeeds or fails.
		Session session=sessions.remove(player.getUUID());
		if(session==null||!session.token().equals(token)||session.expires()<System.currentTimeMillis()) return;
		String notice="";
		try{
			if(!allowed(player)||!operation.equals("claim")) throw new IllegalArgumentException("Acción no permitida");
			UUID id=UUID.fromString(JsonParser.parseString(body).getAsJsonObject().get("id").getAsString());
			if(!session.ids().contains(id)) throw new IllegalArgumentException("Este premio no pertenece a esta sesión o requiere revisión");
			ManagerRuntime.get().loot().deliver(player,id); notice="Estado actualizado. Las entregas en revisión no se repiten.";
		}catch(Exception error){notice=error.getMessage()==null?"No se pudo completar la entrega":error.getMessage();}
		// Clearing the throttle lets the refreshed list go out at once even if the last fetch was
		// under 150 ms ago.
		requests.remove(player.getUUID()); show(player,notice);
	}
}
