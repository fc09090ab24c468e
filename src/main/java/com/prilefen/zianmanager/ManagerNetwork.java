/*
 * Defines the four payloads between client and server and routes each to its handler. The client
 * sends Request to ask for a page and Action when a page button is pressed; the server answers
 * with Page JSON and sends Timer for the dungeon HUD. Every handler queues its work onto the main
 * thread, and Actions are routed by token: NpcTrading is asked first, then PersonalRewards, and
 * anything else goes to ManagerRuntime. Each codec reads fields in the order it writes them, with
 * string caps that apply on both sides.
 */
package com.prilefen.zianmanager;

import com.prilefen.zianmanager.client.DungeonTimerHud;
import com.prilefen.zianmanager.client.ManagerClient;
import com.prilefen.zianmanager.core.DailyDungeonTime;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The mod's packets: pages and the dungeon timer to the client, requests and actions back. */
public final class ManagerNetwork {
    private ManagerNetwork() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // Every payload id sits in the zianmanager namespace, for example zianmanager:action.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zianmanager", path));
    }

    /** A button pressed on a page: the page's token, the operation and its fields as JSON. */
    public record Action(UUID token, String operation, String json) implements CustomPacketPayload {
        public static final Type<Action> TYPE = ManagerNetwork.type("action");
        /**
         * The operation is capped at 64 characters and the JSON at 65,536; a longer string fails
         * to encode or decode.
         */
        static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer, action) -> { buffer.writeUUID(action.token()); buffer.writeUtf(action.operation(), 64); buffer.writeUtf(action.json(), 65_536); },
                buffer -> new Action(buffer.readUUID(), buffer.readUtf(64), buffer.readUtf(65_536)));
        @Override public Type<Action> type() { return TYPE; }
    }

    /** Asks the server for a page. */
    public record Request(String kind, String id) implements CustomPacketPayload {
        public static final Type<Request> TYPE = ManagerNetwork.type("request");
        /**
         * Kind up to 32 characters, id up to 128.
         */
        static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, request) -> { buffer.writeUtf(request.kind(), 32); buffer.writeUtf(request.id(), 128); },
                buffer -> new Request(buffer.readUtf(32), buffer.readUtf(128)));
        @Override public Type<Request> type() { return TYPE; }
    }

    /** A page for the client, as JSON. */
    public record Page(String json) implements CustomPacketPayload {
        public static final Type<Page> TYPE = ManagerNetwork.type("page");
        /**
         * Pages allow up to 1,048,576 characters, far more than actions.
         */
        static final StreamCodec<FriendlyByteBuf, Page> CODEC = StreamCodec.of(
                (buffer, page) -> buffer.writeUtf(page.json(), 1_048_576), buffer -> new Page(buffer.readUtf(1_048_576)));
        @Override public Type<Page> type() { return TYPE; }
    }

    /** The dungeon timer's HUD data; show false hides it. */
    public record Timer(String title, long remaining, int x, int y, boolean show) implements CustomPacketPayload {
        public static final Type<Timer> TYPE = ManagerNetwork.type("timer");
        /**
         * remaining, x and y use variable-length encoding, so small values take few bytes;
         * negative values still round-trip.
         */
        static final StreamCodec<FriendlyByteBuf, Timer> CODEC = StreamCodec.of(
                (buffer, timer) -> { buffer.writeUtf(timer.title(), 64); buffer.writeVarLong(timer.remaining()); buffer.writeVarInt(timer.x());
                    buffer.writeVarInt(timer.y()); buffer.writeBoolean(timer.show()); },
                buffer -> new Timer(buffer.readUtf(64), buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean()));
        @Override public Type<Timer> type() { return TYPE; }
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterPayloadHandlersEvent event) -> {
            // Version "1": client and server must register the same version string for these
            // payloads.
            PayloadRegistrar registrar = event.registrar("1");
            // Handlers start on the network thread, so the work is queued onto the main thread
            // before touching game state.
            registrar.playToServer(Action.TYPE, Action.CODEC, (action, context) -> context.enqueueWork(() -> {
                // The cast holds because playToServer payloads come from a server-side player.
                ServerPlayer player = (ServerPlayer) context.player();
                // The token decides the owner: a token NpcTrading claims never reaches
                // PersonalRewards, and only tokens neither claims reach the runtime.
                if (NpcTrading.handles(player, action.token())) NpcTrading.get().action(player, action);
                else if (PersonalRewards.handles(player, action.token()))
                    PersonalRewards.claim(player, action.token(), action.operation(), action.json());
                else ManagerRuntime.get().action(player, action);
            }));
            registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() ->
                    ManagerRuntime.get().request((ServerPlayer) context.player(), request.kind(), request.id())));
            registrar.playToClient(Page.TYPE, Page.CODEC, (page, context) -> context.enqueueWork(() -> ManagerClient.accept(page.json())));
            registrar.playToClient(Timer.TYPE, Timer.CODEC, (timer, context) -> context.enqueueWork(() -> DungeonTimerHud.accept(timer)));
        });
    }

    public static void send(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new Page(json));
    }

    static void timer(ServerPlayer player, String title, long remaining, DailyDungeonTime.Settings settings, boolean show) {
        // show is combined with hudEnabled, so a disabled HUD always receives a hide; the position
        // always comes from the settings.
        PacketDistributor.sendToPlayer(player, new Timer(title, remaining, settings.hudX(), settings.hudY(), show && settings.hudEnabled()));
    }
}
