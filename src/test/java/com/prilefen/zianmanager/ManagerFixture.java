/*
 * Gives each test a fresh server started by ExampleHost on a temporary world, with its overworld,
 * the ManagerRuntime and a fixed clock. Players are built and placed through the player list. What
 * their clients would do is imitated by reading custom payloads from the connection's sent packets
 * and by delivering payloads straight to the server-side handler. Pages arrive as JSON with a
 * token, and act sends the last page's token, so it must follow a step that sent a page.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.fml.ExampleHost;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A stand-in server started as ExampleHost starts it; players join it and act as their clients would. */
abstract class ManagerFixture {
    @TempDir Path dir;
    MinecraftServer server;
    ServerLevel level;
    ManagerRuntime runtime;
    /**
     * The fixed instant; clock advances it, and start applies it through clock(0), so time already
     * advanced carries over a restart rather than resetting.
     */
    Instant now = Instant.parse("2026-03-04T15:00:00Z");

    @BeforeEach
    void start() throws IOException {
        server = ExampleHost.startServer(dir.resolve("world"));
        level = server.overworld();
        // Read again on every start, so after a restart the field holds what get() returns for the
        // new server.
        runtime = ManagerRuntime.get();
        clock(0);
    }

    @AfterEach
    void stop() { ExampleHost.stopServer(server); }

    void restart() throws IOException { stop(); start(); }

    /**
     * data("") resolves to the folder itself, which one test lists for backup files.
     */
    Path data(String file) { return dir.resolve("world/data/zianmanager").resolve(file); }

    void clock(long seconds) {
        now = now.plusSeconds(seconds);
        runtime.testClock(Clock.fixed(now, ZoneOffset.UTC));
    }

    /** The clock moves on by the given seconds, then the server runs one second of ticks. */
    void second(long seconds) {
        clock(seconds);
        ticks(20);
    }

    void ticks(int count) { for (int i = 0; i < count; i++) server.tickServer(); }

    /**
     * Each call draws a random UUID, so joining the same name twice makes two players; a rejoin
     * that must keep its UUID uses the profile overload.
     */
    ServerPlayer join(String name, boolean admin) { return join(new GameProfile(UUID.randomUUID(), name), admin); }

    ServerPlayer join(GameProfile profile, boolean admin) {
        ServerPlayer player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(player.getGameProfile(), false));
        // Op is granted after placing, so the player already exists in the list.
        if (admin) server.getPlayerList().op(player.getGameProfile());
        return player;
    }

    void command(ServerPlayer player, String line) { server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line); }

    List<CustomPacketPayload> payloads(ServerPlayer player) {
        return player.connection.sent.stream().filter(p -> p instanceof ClientboundCustomPayloadPacket)
                .map(p -> ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    /** The last page the player's client was sent. */
    JsonObject page(ServerPlayer player) {
        // Reversed so the newest Page wins; null means no page was ever sent, which tests assert
        // for refused openings.
        return payloads(player).reversed().stream().filter(p -> p instanceof ManagerNetwork.Page).findFirst()
                .map(p -> JsonParser.parseString(((ManagerNetwork.Page) p).json()).getAsJsonObject()).orElse(null);
    }

    /**
     * Returns, as text, the value of the first field whose id matches, or null if none does.
     */
    static String field(JsonObject page, String id) {
        for (JsonElement field : page.getAsJsonArray("fields"))
            if (field.getAsJsonObject().get("id").getAsString().equals(id)) return field.getAsJsonObject().get("value").getAsString();
        return null;
    }

    /** A page's button, sent with the page's token and field values the way the client sends it. */
    void act(ServerPlayer player, String operation, Object... fields) {
        JsonObject json = new JsonObject();
        // Arguments alternate name and value. Every value goes through String.valueOf, so numbers,
        // booleans and UUIDs arrive as strings, and an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) json.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
        send(player, new ManagerNetwork.Action(UUID.fromString(page(player).get("token").getAsString()), operation, json.toString()));
    }

    void send(ServerPlayer player, CustomPacketPayload payload) { PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, payload, player); }

    /**
     * The player's received chat components flattened to plain text, oldest first.
     */
    List<String> told(ServerPlayer player) { return player.received.stream().map(c -> c.getString()).toList(); }
}
